/*
 * Builds a detailed search form of dropdowns for age range, area, sex and photo, plus a list of
 * appeal entries, and moves values between that form and a SearchCondition. Every dropdown list
 * starts with a blank option at index 0, which the reset logic relies on. onViewCreated must run
 * before setCondition, createCondition or resetCondition, since all of them read lateinit views
 * and adapters set there. The clear and execute buttons hand their clicks to the parent
 * SearchFragment, so this fragment must be hosted as that fragment's child.
 */
package xyz.melranor.app.pparo.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.Spinner

import xyz.melranor.app.pparo.Constants
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.enumerate.UserSex
import xyz.melranor.app.pparo.model.behavior.SearchCondition
import xyz.melranor.app.pparo.model.entity.Appeal
import xyz.melranor.app.pparo.ui.base.FragmentBase
import xyz.melranor.app.pparo.ui.util.Option
import xyz.melranor.app.pparo.ui.util.SearchAppealAdapter
import xyz.melranor.app.pparo.ui.util.SelectAdapter
import xyz.melranor.app.pparo.ui.view.NoScrollListView

class SearchDetailFragment : FragmentBase() {

    private lateinit var svBody: ScrollView
    private lateinit var spAgeFrom: Spinner
    private lateinit var spAgeTo: Spinner
    private lateinit var spArea: Spinner
    private lateinit var spSex: Spinner
    private lateinit var spPhoto: Spinner
    private lateinit var btClear: Button
    private lateinit var btExec: Button

    private lateinit var nslvAppeal: NoScrollListView
    private lateinit var adapter: SearchAppealAdapter

    /**
     * Kept as a field so setCondition can replace its entries after the view is built; it starts
     * with only the blank option.
     */
    private lateinit var areaList: ArrayList<Option>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        svBody = view.findViewById(R.id.svBodySchDtl)

        // Two lists with the same content, one per spinner: index 0 is blank and index i above 0
        // holds age 17+i, so index 1 is 18 and index 82 is 99.
        val ageList: ArrayList<Option> = arrayListOf(Option(Constants.OPTION_BLANK, ""))
        val ageToList: ArrayList<Option> = arrayListOf(Option(Constants.OPTION_BLANK, ""))
        for (age in 18..99) {
            ageList.add(Option(age, "${age}歳"))
            ageToList.add(Option(age, "${age}歳"))
        }

        spAgeFrom = view.findViewById(R.id.spAgeFromSchDtl)
        val ageFromAdapter = SelectAdapter(myContext, R.layout.custom_spinner, ageList)
        ageFromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spAgeFrom.adapter = ageFromAdapter

        spAgeTo = view.findViewById(R.id.spAgeToSchDtl)
        val ageToAdapter = SelectAdapter(myContext, R.layout.custom_spinner, ageToList)
        ageToAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spAgeTo.adapter = ageToAdapter

        // Real areas are not known here; they arrive through setCondition.
        areaList = arrayListOf(Option(Constants.OPTION_BLANK, ""))
        spArea = view.findViewById(R.id.spAreaSchDtl)
        val areaAdapter = SelectAdapter(myContext, R.layout.custom_spinner, areaList)
        areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spArea.adapter = areaAdapter

        val sexList: ArrayList<Option> = arrayListOf(Option(Constants.OPTION_BLANK, ""))
        for (sex in UserSex.values()) {
            sexList.add(Option(sex.id, sex.text))
        }
        spSex = view.findViewById(R.id.spSexSchDtl)
        val sexAdapter = SelectAdapter(myContext, R.layout.custom_spinner, sexList)
        sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spSex.adapter = sexAdapter

        // Photo filter values are 1 for with photo and 0 for without, after the blank option.
        val photoList: ArrayList<Option> = arrayListOf(Option(Constants.OPTION_BLANK, ""), Option(1, "有り"), Option(0, "無し"))
        spPhoto = view.findViewById(R.id.spPhotoSchDtl)
        val photoAdapter = SelectAdapter(myContext, R.layout.custom_spinner, photoList)
        photoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spPhoto.adapter = photoAdapter

        btClear = view.findViewById(R.id.btClearSchDtl)
        // The cast fails unless the parent fragment is a SearchFragment, which then receives both
        // button clicks.
        btClear.setOnClickListener(parentFragment as SearchFragment)

        btExec = view.findViewById(R.id.btExecSchDtl)
        btExec.setOnClickListener(parentFragment as SearchFragment)

        // The appeal list starts empty and is filled by setCondition.
        adapter = SearchAppealAdapter(
            myContext,
            R.layout.custom_spinner,
            android.R.layout.simple_spinner_dropdown_item,
            ArrayList<Appeal>()
        )
        nslvAppeal = view.findViewById(R.id.nslvAppealSchDtl)
        nslvAppeal.adapter = adapter

    }

    /**
     * Each spinner is matched by a linear scan for the first Option whose value equals the
     * condition's value, e.g. sc.ageFrom = 20 selects index 3; if nothing matches, the current
     * selection is left as it is.
     */
    fun setCondition(area: ArrayList<Option>, appeal: ArrayList<Appeal>, sc: SearchCondition) {
        // 年齢
        spAgeFrom.adapter.let { ad ->
            for (i in 0 until ad.count) {
                val opt = ad.getItem(i) as Option
                if (opt.value == sc.ageFrom) {
                    spAgeFrom.setSelection(i)
                    break
                }
            }
        }
        spAgeTo.adapter.let { ad ->
            for (i in 0 until ad.count) {
                val opt = ad.getItem(i) as Option
                if (opt.value == sc.ageTo) {
                    spAgeTo.setSelection(i)
                    break
                }
            }
        }
        // 地域
        areaList.removeAll { o -> o.value != Constants.OPTION_BLANK }
        areaList.addAll(area)
        spArea.adapter.let { ad ->
            for (i in 0 until ad.count) {
                val opt = ad.getItem(i) as Option
                if (opt.value == sc.area) {
                    spArea.setSelection(i)
                    break
                }
            }
        }
        // 性別
        spSex.adapter.let { ad ->
            for (i in 0 until ad.count) {
                val opt = ad.getItem(i) as Option
                if (opt.value == sc.sex) {
                    spSex.setSelection(i)
                    break
                }
            }
        }
        // 写真
        spPhoto.adapter.let { ad ->
            for (i in 0 until ad.count) {
                val opt = ad.getItem(i) as Option
                if (opt.value == sc.photo) {
                    spPhoto.setSelection(i)
                    break
                }
            }
        }
        // アピール一覧
        for (a in appeal) {
            if (sc.appeal.containsKey(a.category)) {
                val appealId = sc.appeal[a.category]
                for (opt in a.items) {
                    val optId = opt.value
                    if (appealId == null) {
                        continue
                    }
                    if (optId == appealId) {
                        a.selected = appealId
                        break
                    }
                }
            }
        }
        // The adapter's list is refilled in place with the passed appeals and redrawn, so later
        // createCondition and resetCondition calls work on these objects.
        adapter.myList.clear()
        adapter.myList.addAll(appeal)
        adapter.notifyDataSetChanged()
    }

    /**
     * Fills and returns the same object it receives; a blank choice writes Constants.OPTION_BLANK
     * into that field.
     */
    fun createCondition(sc: SearchCondition): SearchCondition {
        // 年齢
        sc.ageFrom = (spAgeFrom.selectedItem as Option).value
        sc.ageTo = (spAgeTo.selectedItem as Option).value
        // 地域
        sc.area = (spArea.selectedItem as Option).value
        // 性別
        sc.sex = (spSex.selectedItem as Option).value
        // 写真
        sc.photo = (spPhoto.selectedItem as Option).value
        // アピール
        for (a in adapter.myList) {
            sc.appeal[a.category] = a.selected
        }
        return sc
    }

    /**
     * Selecting index 0 chooses the blank option in every spinner; the area options loaded by
     * setCondition stay in place.
     */
    fun resetCondition() {
        // 年齢
        spAgeFrom.setSelection(0)
        spAgeTo.setSelection(0)
        // 地域
        spArea.setSelection(0)
        // 性別
        spSex.setSelection(0)
        // 写真
        spPhoto.setSelection(0)
        // アピール一覧
        for (a in adapter.myList) {
            // Appeal selections go back to blank, and the notify below redraws the list so it
            // shows the change.
            a.selected = Constants.OPTION_BLANK
        }
        adapter.notifyDataSetChanged()
    }
}
