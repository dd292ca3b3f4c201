/*
 * Lets a user fill in and submit a profile: nickname, sex, birth year, month and day, prefecture
 * and city, and a self-introduction, with registration allowed only after the agreement box is
 * ticked. onCreate gives each spinner a backing list holding one blank hint option, then posts for
 * default data that appends years and prefectures and prefills the comment. The option lists are
 * shared state: handlers edit them in place and call notifyDataSetChanged, so picking a year
 * rebuilds the months, picking a month rebuilds the days, and picking a prefecture fetches cities
 * over the network. requestMakeProfile checks the inputs in a fixed order and posts them, then
 * opens MainActivity or shows a dialog with the returned error.
 */
package xyz.melranor.app.pparo.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import java.util.Calendar
import me.mattak.moment.Moment
import xyz.melranor.app.pparo.Constants
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.enumerate.UserSex
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.net.RegisterClient
import xyz.melranor.app.pparo.open
import xyz.melranor.app.pparo.ui.base.ActivityBase
import xyz.melranor.app.pparo.ui.fragment.GeneralDialog
import xyz.melranor.app.pparo.ui.util.Option
import xyz.melranor.app.pparo.ui.util.SelectAdapter

/**
 * Acts as its own item-selected listener for the year, month and prefecture spinners; click, touch
 * and focus events also come here, and ids not handled are passed to the base class.
 */
class MakeProfileActivity : ActivityBase(), AdapterView.OnItemSelectedListener {

    private val clContainer: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.clContainerMakeProf) }
    private val etName: EditText by lazy { findViewById<EditText>(R.id.etNameMakeProf) }
    private val spSex: Spinner by lazy { findViewById<Spinner>(R.id.spSexMakeProf) }
    private val spYear: Spinner by lazy { findViewById<Spinner>(R.id.spYearMakePref) }
    private val spMonth: Spinner by lazy { findViewById<Spinner>(R.id.spMonthMakeProf) }
    private val spDay: Spinner by lazy { findViewById<Spinner>(R.id.spDayMakeProf) }
    private val spPref: Spinner by lazy { findViewById<Spinner>(R.id.spPrefectureMakeProf) }
    private val spCity: Spinner by lazy { findViewById<Spinner>(R.id.spCityMakeProf) }
    private val etComment: EditText by lazy { findViewById<EditText>(R.id.etCommentMakeProf) }
    private val tvMdlChg: TextView by lazy { findViewById<TextView>(R.id.tvModelChangeMakeProf) }
    private val tvRule: TextView by lazy { findViewById<TextView>(R.id.tvRuleMakeProf) }
    private val cbAgree: CheckBox by lazy { findViewById<CheckBox>(R.id.cbAgreeMakeProf) }
    private val btRegister: Button by lazy { findViewById<Button>(R.id.btRegisterMakeProf) }

    /**
     * Public read-only access to the agreement checkbox and the register button.
     */
    val rule get() = cbAgree
    val register get() = btRegister
    /**
     * Casts the base class client, which is only valid once onCreate has assigned a
     * RegisterClient; that happens before any request is made.
     */
    private val client get() = clientBase as RegisterClient

    /**
     * Each list is the backing data of its adapter, with the OPTION_BLANK hint at index 0;
     * handlers reset a spinner by removing every non-blank entry.
     */
    private lateinit var sexList: ArrayList<Option>
    private lateinit var yearList: ArrayList<Option>
    private lateinit var monthList: ArrayList<Option>
    private lateinit var dayList: ArrayList<Option>
    private lateinit var prefList: ArrayList<Option>
    private lateinit var cityList: ArrayList<Option>

    /**
     * Messages passed to isResponseNormal and showServerError for the default-data, city and
     * registration requests respectively.
     */
    private val dataError = "プロフィール作成データを取得できません。"
    private val cityError = "市区町村データを取得できません。"
    private val makeError = "プロフィールを作成できません"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_make_profile)

        // Must run before any use of client, because client casts this value.
        clientBase = RegisterClient(myApp)

        //性別スピナー作成
        val defSex = getString(R.string.hint_sex_make_profile)
        // The blank hint comes first, so an untouched spinner reads as OPTION_BLANK and fails
        // validation in requestMakeProfile.
        sexList = arrayListOf(
            Option(Constants.OPTION_BLANK, defSex)
            , Option(UserSex.MALE.id, UserSex.MALE.text)
            , Option(UserSex.FEMALE.id, UserSex.FEMALE.text)
        )

        val sexAdapter = SelectAdapter(this, R.layout.custom_spinner, sexList)
        sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spSex.adapter = sexAdapter

        //生年月日スピナー作成
        val defYear = getString(R.string.hint_year_make_profile)
        // Starts with only the hint; years are appended when the default-data response arrives.
        yearList = arrayListOf(Option(Constants.OPTION_BLANK, defYear))

        val yearAdapter = SelectAdapter(this, R.layout.custom_spinner, yearList)
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spYear.adapter = yearAdapter
        // Making the spinner non-focusable marks it for onItemSelected, which swallows the first
        // callback and then sets the flag back.
        spYear.onItemSelectedListener = this

        //強制的に初期位置に戻す対応
        spYear.isFocusable = false

        val defMonth = getString(R.string.hint_month_make_profile)
        monthList = arrayListOf(Option(Constants.OPTION_BLANK, defMonth))

        val monthAdapter = SelectAdapter(this, R.layout.custom_spinner, monthList)
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spMonth.adapter = monthAdapter
        spMonth.onItemSelectedListener = this

        //強制的に初期位置に戻す対応
        spMonth.isFocusable = false

        val defDay = getString(R.string.hint_day_make_profile)
        // The day spinner has no listener; only the month handler fills its list.
        dayList = arrayListOf(Option(Constants.OPTION_BLANK, defDay))

        val dayAdapter = SelectAdapter(this, R.layout.custom_spinner, dayList)
        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spDay.adapter = dayAdapter

        //居住地スピナー作成
        val defPref = getString(R.string.hint_prefecture_make_profile)
        prefList = arrayListOf(Option(Constants.OPTION_BLANK, defPref))

        val prefAdapter = SelectAdapter(this, R.layout.custom_spinner, prefList)
        prefAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spPref.adapter = prefAdapter
        // Choosing a prefecture triggers a city request, so this spinner gets the same
        // first-callback guard.
        spPref.onItemSelectedListener = this

        //強制的に初期位置に戻す対応
        spPref.isFocusable = false

        val defCity = getString(R.string.hint_city_make_profile)
        // City entries come only from the request made for each prefecture.
        cityList = arrayListOf(Option(Constants.OPTION_BLANK, defCity))

        val cityAdapter = SelectAdapter(this, R.layout.custom_spinner, cityList)
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spCity.adapter = cityAdapter

        tvMdlChg.setOnClickListener(this)
        tvRule.setOnClickListener(this)
        cbAgree.setOnClickListener(this)
        btRegister.setOnClickListener(this)

        //背景タッチでキーボードを非表示
        clContainer.setOnTouchListener(this)
        // Ids of the text fields that the base class treats as keyboard targets when the
        // background is touched.
        arrKeyboards.addAll(listOf(
            R.id.etNameMakeProf
            , R.id.etCommentMakeProf
        ))

        //フォーカスを失った際のキーボード非表示も設定
        etName.onFocusChangeListener = this
        etComment.onFocusChangeListener = this

        //プロフ作成同意チェックが外れた状態では登録ボタンは常に無効
        btRegister.isEnabled = false
        // Starts disabled and dimmed; the checkbox branch of onClick is the only place in this
        // class that changes it.
        btRegister.alpha = 0.5f

        //オフライン確認
        if(isOffline()) {
            // When offline, the data request is skipped, so the spinners keep only their hints and
            // nothing in this class fetches the data again.
            showOffline()

            return
        }

        //ローディングダイアログを表示
        showLoading()

        //プロフィール作成用のデータをリクエスト
        client.pathDefault.httpPost(client.getDefaultParams()).responseJson { _, _, result->
            when(result) {
                is Result.Success -> {
                    // obj() turns the JSON into the object that the parse helpers read.
                    val body = result.value.obj()

                    // If isResponseNormal rejects the body, none of the lists change.
                    if(isResponseNormal(body, dataError)) {
                        //年リストを作成・追加
                        client.parseYear(body).let { list->
                            yearList.addAll(list)
                        }
                        (spYear.adapter as SelectAdapter).notifyDataSetChanged()

                        //居住地リストを作成・追加
                        client.parsePrefecture(body).let { list->
                            prefList.addAll(list)
                        }
                        (spPref.adapter as SelectAdapter).notifyDataSetChanged()

                        //自己紹介文を表示
                        etComment.setText(client.parseComment(body))
                    }
                }
                is Result.Failure<*> -> {
                    showServerError(dataError)
                }
            }

            // Runs after both branches, so the loading dialog closes on success, on a rejected
            // body and on a network failure.
            loading.dismiss()
        }
    }

    override fun onResume() {
        // Runs each time the screen returns to the foreground: it records this screen as the app's
        // top activity and repeats the offline check without fetching data again.
        super.onResume()

        //トップアクティビティを保持
        myApp.topActivity = this

        //オフライン判定
        if(isOffline()) showOffline()
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.tvModelChangeMakeProf-> {
                val intent = Intent(this, ModelChangeActivity::class.java)
                open(intent, true, false)
            }
            R.id.tvRuleMakeProf-> {
                val intent = Intent(this, RuleConfirmActivity::class.java)
                open(intent, false, false)
            }
            R.id.cbAgreeMakeProf-> {
                //チェック時のみ登録可
                btRegister.isEnabled = cbAgree.isChecked
                // Enabled state and alpha follow the checkbox; alpha 0.5 matches the disabled look
                // set in onCreate.
                btRegister.alpha = if(cbAgree.isChecked) 1f else 0.5f
            }
            R.id.btRegisterMakeProf-> requestMakeProfile()
            else-> super.onClick(v)
        }
    }

    /**
     * スピナーの項目が選択されたら動作
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The guard below skips the callback fired when the spinner first settles on its hint;
        // spYear, spMonth and spPref start non-focusable, and that first event flips the flag and
        // returns.
        parent?.apply {
            //初期処理を避ける
            if(!isFocusable) {
                isFocusable = true

                return
            }

            // Dispatches on the spinner id; the day and city spinners never get here because they
            // have no listener, and any other id goes to unknownComponent.
            when(parent.id) {
                //年選択時の処理
                R.id.spYearMakePref-> {
                    //月リストを初期化
                    monthList.removeAll { it.value != Constants.OPTION_BLANK }

                    //スピナーの位置を戻す
                    spMonth.setSelection(0)
                    //日リストを初期化
                    dayList.removeAll { it.value != Constants.OPTION_BLANK }

                    //スピナーの位置を戻す
                    spDay.setSelection(0)

                    // Months and days were cut back to their hints above, so a blank year leaves
                    // both spinners with only the hint.
                    val selectedYear = yearList[position]

                    if(selectedYear.value != Constants.OPTION_BLANK) {
                        // Position 1 is the first real year; choosing it caps the months at
                        // Moment().month, so a value of 4 gives options 1月 to 4月, while any other
                        // year gives all 12.
                        val lastMonth = if(position == 1) Moment().month else 12

                        for(i in 1..lastMonth) {
                            // The option value is the month number, which the month handler later
                            // turns into a Calendar month.
                            monthList.add(Option(i, "${i}月"))
                        }
                    }
                    (spMonth.adapter as SelectAdapter).notifyDataSetChanged()
                    (spDay.adapter as SelectAdapter).notifyDataSetChanged()
                }
                //都道府県選択時の処理
                R.id.spPrefectureMakeProf-> {
                    //スピナーの位置を戻す
                    spCity.setSelection(0)

                    //市区町村リストを初期化
                    cityList.removeAll { it.value != Constants.OPTION_BLANK }
                    (spCity.adapter as SelectAdapter).notifyDataSetChanged()

                    //選択された都道府県に基づき市区町村をリクエスト
                    val prefId = prefList[position].value

                    // A blank prefecture just leaves the city list cleared.
                    if (prefId != Constants.OPTION_BLANK) {
                        //オフライン状態ではリクエストしない
                        if (isOffline()) {
                            //選択を戻す
                            spPref.setSelection(0)

                            // Position 0 is the blank hint, so a selection event fired by that
                            // reset only clears the cities.
                            showOffline()

                            return
                        }

                        //ローディング画面を表示
                        showLoading()

                        // The request is keyed by the prefecture's value; cities are appended
                        // after the hint, and an empty parse leaves only the hint.
                        client.pathCity.httpPost(client.getCityParams(prefId)).responseJson { _, _, result ->
                            when (result) {
                                is Result.Success -> {
                                    val body = result.value.obj()

                                    if (isResponseNormal(body, cityError)) {
                                        //取得したデータからスピナーのリストを作成
                                        //見つからない場合もリスト操作不要
                                        client.parseCity(body).let { list ->
                                            cityList.addAll(list)
                                        }
                                        (spCity.adapter as SelectAdapter).notifyDataSetChanged()
                                    }
                                }
                                is Result.Failure<*> -> {
                                    showServerError(cityError)
                                }
                            }

                            // Dismissed whatever the outcome, as in the default-data request.
                            loading.dismiss()
                        }
                    }
                }
                //月選択時の処理
                R.id.spMonthMakeProf-> {
                    //日リストを初期化
                    dayList.removeAll { it.value != Constants.OPTION_BLANK }

                    //スピナーの位置を戻す
                    spDay.setSelection(0)

                    // Months exist only after a real year was chosen, so yearList has index 1
                    // here; comparing with it tells whether the selected year is that first entry.
                    val first = yearList[1]
                    val year = spYear.selectedItem as Option
                    val selectedMonth = monthList[position]

                    if(selectedMonth.value != Constants.OPTION_BLANK) {
                        val now = Moment()
                        // If the first year is selected and the month equals Moment().month, the
                        // days stop at Moment().day; otherwise the month's actual length is used.
                        val lastDay = when {
                            first == year
                                    && now.month == selectedMonth.value -> now.day
                            else-> {
                                val cal = Calendar.getInstance()
                                // clear() drops the current date's fields so that only the year
                                // and month set below decide the maximum; month 2 of a leap year
                                // becomes MONTH 1 and gives 29.
                                cal.clear()

                                cal.set(Calendar.YEAR, year.value)
                                // Calendar months count from 0, hence the -1 on the option value,
                                // which counts from 1.
                                cal.set(Calendar.MONTH, selectedMonth.value-1)

                                cal.getActualMaximum(Calendar.DAY_OF_MONTH)
                            }
                        }

                        // Days are appended after the hint, with the day number as the value.
                        for(i in 1..lastDay) {
                            dayList.add(Option(i, "${i}日"))
                        }
                    }
                    (spDay.adapter as SelectAdapter).notifyDataSetChanged()
                }
                else-> unknownComponent()
            }
        }
    }

    /**
     * Nothing happens when a spinner reports no selection.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * プロフィール作成リクエスト
     */
    private fun requestMakeProfile() {
        //オフライン確認
        if(isOffline()) {
            // Checked before validation, so no input dialog appears while offline.
            showOffline()

            return
        }

        //入力データチェック
        val nickName = etName.text.toString()
        // Each adapter here is built over an Option list, so each selected item is cast to Option.
        val sex = spSex.selectedItem as Option
        val year = spYear.selectedItem as Option
        val month = spMonth.selectedItem as Option
        val day = spDay.selectedItem as Option
        val pref = spPref.selectedItem as Option
        val city = spCity.selectedItem as Option
        val comment = etComment.text.toString()

        // Checks run from top to bottom and only the first failure is shown; a blank nickname with
        // no sex chosen reports only the nickname message. Length limits come from client.system.
        when {
            nickName.isBlank()-> showInputError("ニックネームを入力してください")
            nickName.length > client.system.nicknameLength-> showInputError("ニックネームは${client.system.nicknameLength}文字以内で指定してください")
            sex.value == Constants.OPTION_BLANK-> showInputError("性別を選択してください")
            // One blank part of the birth date is enough to reject the whole date.
            year.value == Constants.OPTION_BLANK || month.value == Constants.OPTION_BLANK || day.value == Constants.OPTION_BLANK-> showInputError("生年月日を全て選択してください")
            pref.value == Constants.OPTION_BLANK-> showInputError("都道府県を選択してください")
            city.value == Constants.OPTION_BLANK-> showInputError("市区町村を選択してください")
            comment.isBlank()-> showInputError("自己紹介を入力してください")
            comment.length > client.system.commentLength-> showInputError("自己紹介は${client.system.commentLength}文字以内で指定してください")
            else-> {
                //ローディング画面を表示
                showLoading()

                // Sends the Option values, not their display text.
                client.pathRegister.httpPost(client.getRegisterParams(nickName, sex.value, year.value, month.value, day.value, pref.value, city.value, comment)).responseJson { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val body = result.value.obj()

                            if(isResponseNormal(body, makeError)) {
                                // parseRegister returns an error message; a blank one means the
                                // profile was created.
                                val err = client.parseRegister(body)

                                //ダイアログを表示またはメイン画面へ画面遷移
                                if(err.isBlank()) {
                                    //プロフィール作成のイベントを送信
                                    myApp.adjustSendRegisterEvent()

                                    // Only a successful registration sends the register event and
                                    // moves on to MainActivity.
                                    val intent = Intent(this, MainActivity::class.java)
                                    open(intent, true, true)
                                }
                                else {
                                    //「登録エラー」ダイアログを表示
                                    val btn = getString(R.string.dlg_btn_ok)
                                    // Errors returned by the server use the same caution colour
                                    // and OK button as input errors, but go through
                                    // showGeneralDialog.
                                    val dt = GeneralDialogData("登録エラー", err, R.color.text_caution, btn)
                                    showGeneralDialog(dt)
                                }
                            }
                        }
                        is Result.Failure<*> -> {
                            showServerError(makeError)
                        }
                    }

                    // Closes the loading dialog whatever the outcome.
                    loading.dismiss()
                }
            }
        }
    }

    /**
     * 入力エラー
     */
    private fun showInputError(err: String) {
        //「入力エラー」ダイアログを表示
        val btn = getString(R.string.dlg_btn_ok)
        // Builds the dialog and shows it directly under the general-dialog tag, with a title
        // marking it as an input error.
        val dt = GeneralDialogData("入力エラー", err, R.color.text_caution, btn)
        val gd = GeneralDialog()
        gd.setDialogParams(dt)
        gd.show(supportFragmentManager, getString(R.string.dlg_tag_general))
    }
}
