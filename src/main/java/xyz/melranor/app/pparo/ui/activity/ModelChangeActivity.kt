/*
 * Collects a nickname, an old user ID and an optional birthday, then submits a device-change
 * request. onCreate seeds the year, month and day spinners with a blank hint option at index 0. It
 * then posts to the client's default path to load the year options. Picking a year refills the
 * months with 1 to 12, and picking a month refills the days with that month's length. The request
 * button checks the input, posts it and shows either a confirmation dialog or the server's report.
 * Each network call shows the loading indicator first and dismisses it in its response callback.
 */
package xyz.melranor.app.pparo.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import java.util.Calendar
import xyz.melranor.app.pparo.Constants
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.net.ModelChangeClient
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.ui.base.ActivityBase
import xyz.melranor.app.pparo.ui.util.Option
import xyz.melranor.app.pparo.ui.util.SelectAdapter

class ModelChangeActivity : ActivityBase(), AdapterView.OnItemSelectedListener {

    // Widget references
    private val clRoot: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.clRootModChg) }
    private val ibBack: ImageButton by lazy { findViewById<ImageButton>(R.id.ibBackModChg) }
    private val etName: EditText by lazy { findViewById<EditText>(R.id.etNameModChg) }
    private val spYear: Spinner by lazy { findViewById<Spinner>(R.id.spYearModChg) }
    private val spMonth: Spinner by lazy { findViewById<Spinner>(R.id.spMonthModChg) }
    private val spDay: Spinner by lazy { findViewById<Spinner>(R.id.spDayModChg) }
    private val etOldId: EditText by lazy { findViewById<EditText>(R.id.etUserIdModChg) }
    private val btReq: Button by lazy { findViewById<Button>(R.id.btRequestModChg) }

    /**
     * Casts the base class's clientBase, so it is only usable after onCreate has assigned a
     * ModelChangeClient to clientBase.
     */
    private val client: ModelChangeClient
        get() = clientBase as ModelChangeClient

    /**
     * Passed to isResponseNormal and showServerError when loading the year options fails;
     * requestError plays the same role for the submit call.
     */
    private val dataError: String = "機種変更申請データを取得できません。"
    private val requestError: String = "機種変更申請に失敗しました。"

    /**
     * Each list is handed to its spinner's SelectAdapter. Mutating the list and then calling
     * notifyDataSetChanged is how the spinners are refreshed, and index 0 is always kept as the
     * blank hint.
     */
    private lateinit var yearList: ArrayList<Option>
    private lateinit var monthList: ArrayList<Option>
    private lateinit var dayList: ArrayList<Option>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_model_change)

        clientBase = ModelChangeClient(this.myApp)

        // 誕生日初期化
        yearList = arrayListOf(Option(Constants.OPTION_BLANK, getString(R.string.hint_year_make_profile)))
        spYear.adapter = SelectAdapter(this, R.layout.custom_spinner, yearList).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        spYear.onItemSelectedListener = this
        // Non-focusable works as a flag: the first onItemSelected for this spinner only makes it
        // focusable and returns, so the selection reported at setup does not trigger a refill.
        spYear.isFocusable = false

        monthList = arrayListOf(Option(Constants.OPTION_BLANK, getString(R.string.hint_month_make_profile)))
        spMonth.adapter = SelectAdapter(this, R.layout.custom_spinner, monthList).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        spMonth.onItemSelectedListener = this
        spMonth.isFocusable = false

        dayList = arrayListOf(Option(Constants.OPTION_BLANK, getString(R.string.hint_day_make_profile)))
        spDay.adapter = SelectAdapter(this, R.layout.custom_spinner, dayList).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        ibBack.setOnClickListener(this)
        btReq.setOnClickListener(this)
        clRoot.setOnTouchListener(this)
        arrKeyboards.addAll(listOf(R.id.etNameModChg, R.id.etUserIdModChg))
        etName.onFocusChangeListener = this
        etOldId.onFocusChangeListener = this

        // When offline, the year options are never requested, so the year spinner holds only the
        // hint.
        if (isOffline()) {
            showOffline()
            return
        }
        showLoading()
        // On a normal response, the parsed years are appended after the hint. An abnormal response
        // is handled inside isResponseNormal, and a transport failure shows dataError.
        client.pathDefault.httpPost(parameters = client.getDefaultParams()).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val obj = result.value.obj()
                    if (isResponseNormal(obj, dataError)) {
                        yearList.addAll(client.parseYear(obj))
                        (spYear.adapter as SelectAdapter).notifyDataSetChanged()
                    }
                }
                is Result.Failure -> {
                    showServerError(dataError)
                }
            }
            // Runs after both branches, so the loading indicator closes whether the request
            // succeeds or fails.
            loading.dismiss()
        }

    }

    override fun onResume() {
        super.onResume()
        // Records this screen as the app's top activity on every resume, and repeats the offline
        // notice, though the year options are not reloaded.
        myApp.topActivity = this
        if (isOffline()) {
            showOffline()
        }
    }

    /**
     * onClick
     *
     * @param v View?
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // 戻るボタン
            R.id.ibBackModChg -> close(true)
            // 機種変更申請
            R.id.btRequestModChg -> requestModelChange()
            else -> super.onClick(v)
        }
    }

    /**
     * onItemSelected
     *
     * @param parent AdapterView<*>?
     * @param view View?
     * @param position Int
     * @param id Long
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        parent?.let {
            // Consumes the first callback per spinner, as set up in onCreate.
            if (!it.isFocusable) {
                it.isFocusable = true
                return
            }
            when(it.id) {
                // 年
                R.id.spYearModChg -> {
                    // removeAll keeps only the blank hint, so a new year discards any earlier
                    // month and day choice before the months 1 to 12 are re-added.
                    monthList.removeAll { month -> month.value != Constants.OPTION_BLANK }
                    spMonth.setSelection(0)
                    dayList.removeAll { day -> day.value != Constants.OPTION_BLANK }
                    spDay.setSelection(0)
                    for (i in 1..12) {
                        monthList.add(Option(i, "${i}月"))
                    }
                    (spMonth.adapter as SelectAdapter).notifyDataSetChanged()
                    (spDay.adapter as SelectAdapter).notifyDataSetChanged()
                }
                // 月
                R.id.spMonthModChg -> {
                    // Any month change clears the days first. Choosing the blank month leaves the
                    // day list with only its hint.
                    dayList.removeAll { day -> day.value != Constants.OPTION_BLANK }
                    spDay.setSelection(0)
                    val year = spYear.selectedItem as Option
                    // position indexes monthList directly because that list backs this spinner's
                    // adapter.
                    val month = monthList[position]
                    if (month.value != Constants.OPTION_BLANK) {
                        // clear() drops the current time fields so that only year and month are
                        // set. MONTH is zero-based, so a month value of 4 becomes 3 (April) and
                        // getActualMaximum returns 30. February yields 29 or 28 depending on the
                        // selected year.
                        val c = Calendar.getInstance().also { calendar ->
                            calendar.clear()
                            calendar.set(Calendar.YEAR, year.value)
                            calendar.set(Calendar.MONTH, month.value - 1)
                        }
                        val dayMax = c.getActualMaximum(Calendar.DAY_OF_MONTH)
                        for (i in 1..dayMax) {
                            dayList.add(Option(i, "${i}日"))
                        }
                    }
                    (spDay.adapter as SelectAdapter).notifyDataSetChanged()
                }
                else -> super.unknownComponent()
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) { /* Do Nothing */ }

    /**
     * Validates the input and sends the request. The birthday is optional, but a nickname or an
     * old ID is required.
     */
    private fun requestModelChange() {
        if (isOffline()) {
            showOffline()
            return
        }

        val name = etName.text.toString()
        val oldId = etOldId.text.toString()
        val year = spYear.selectedItem as Option
        val month = spMonth.selectedItem as Option
        val day = spDay.selectedItem as Option

        // isBlank treats whitespace-only text as empty, so at least one field must contain visible
        // characters.
        if (name.isBlank() && oldId.isBlank()) {
            val str = getString(R.string.dlg_btn_ok)
            val dialogData = GeneralDialogData(
                "申請エラー",
                "ニックネームもしくは旧端末で利用のユーザーIDを入力してください",
                R.color.text_caution, str
            )
            showGeneralDialog(dialogData)
        } else {
            // The birthday is formatted only when all three spinners have a real choice, without
            // zero padding: month 3 and day 7 give "year/3/7". A partial choice sends an empty
            // birthday.
            val birthday = if (
                year.value != Constants.OPTION_BLANK && month.value != Constants.OPTION_BLANK && day.value != Constants.OPTION_BLANK
            ) {
                "${year.value}/${month.value}/${day.value}"
            } else {
                ""
            }
            showLoading()
            client.pathRequest.httpPost(parameters = client.getRequestParams(name, birthday, oldId)).responseJson { _, _, result ->
                when(result) {
                    is Result.Success -> {
                        val obj = result.value.obj()
                        if (isResponseNormal(obj, requestError)) {
                            // parseReport fills client.report. A blank report means acceptance and
                            // shows the confirmation dialog; otherwise the report text is shown as
                            // a toast.
                            client.parseReport(obj)
                            if (client.report.isBlank()) {
                                val str = getString(R.string.dlg_btn_ok)
                                val dialogData = GeneralDialogData(
                                    "申請を受け付けました",
                                    "手続き完了までしばらくお待ち下さいませ。",
                                    R.color.text_general, str
                                )
                                showGeneralDialog(dialogData)
                            } else {
                                showToast(client.report)
                            }
                        }
                    }
                    is Result.Failure -> showServerError(requestError)
                }
                // Dismissed on every path, including abnormal responses and transport failures.
                loading.dismiss()
            }
        }

    }

}
