/*
 * Shows received likes one at a time as a card and lets the user decline or accept the card on
 * top. onResume and callReceiveFavorite do a full fetch when myList is empty and a difference
 * fetch otherwise. Each fetch is a Fuel POST to a FavoriteClient path, with the JSON reply parsed
 * back into FavoriteReceive entries that update myList; index 0 of myList is always the card on
 * screen. Decline and accept post the head and the following target, store any returned photo on
 * the following entry, then chain animations that rotate or remove the head and reveal the next
 * card. isAnimating blocks clicks for the whole chain, and each request is wrapped in showLoading
 * and loading.dismiss.
 */
package xyz.melranor.app.pparo.ui.fragment

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.model.entity.FavoriteReceive
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.net.FavoriteClient
import xyz.melranor.app.pparo.open
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.ui.activity.AppealActivity
import xyz.melranor.app.pparo.ui.base.FragmentBase

/**
 * myList works as a queue: declining moves the head to the tail, accepting removes it, and every
 * load rewrites or edits it before the head is bound to the views.
 */
class FavoriteReceiveFragment : FragmentBase() {

    // View
    private lateinit var clEmpty: ConstraintLayout
    private lateinit var clContent: ConstraintLayout
    private lateinit var clSorry: ConstraintLayout
    private lateinit var clNice: ConstraintLayout
    private lateinit var ivTarget: ImageView
    private lateinit var ivNew: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvPref: TextView
    private lateinit var tvAge: TextView
    private lateinit var tvSex: TextView
    private lateinit var btAppeal: Button

    // Property
    private val animDuration = 250L
    /**
     * These messages go to isResponseNormal and showServerError, one per request kind: full or
     * difference load, image, check and accept.
     */
    private val loadError = "受信いいねを取得できません"
    private val imageError = "受信いいね写真を取得できません"
    private val checkError = "いいねを確認できません"
    private val acceptError = "いいねを受け入れできません"

    /**
     * Set only after onResume has started a load, so it stays as it was when onResume returns
     * early while offline; onPause clears it.
     */
    var isActive = false; private set
    /**
     * Set by all three animation methods and cleared only when showNextAnimation ends or when
     * accepting empties the list; while set, onClick ignores every click, the appeal button
     * included.
     */
    private var isAnimating = false

    /**
     * The cast holds because onAttach assigns a FavoriteClient to clientBase before any view or
     * network method runs.
     */
    private fun getClient() = clientBase as FavoriteClient
    /**
     * Recreated empty in each onAttach, so a re-attached fragment starts again with a full fetch.
     */
    private lateinit var myList: ArrayList<FavoriteReceive>

    // 実装メソッド
    override fun onAttach(context: Context) {
        super.onAttach(context)
        clientBase = FavoriteClient(myApp)
        myList = arrayListOf()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_favorite_receive, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        clEmpty = view.findViewById(R.id.clEmptyFvRv)
        clContent = view.findViewById(R.id.clContentFvRv)
        clSorry = view.findViewById(R.id.clSorryFvRv)
        clNice = view.findViewById(R.id.clNiceFvRv)
        ivTarget = view.findViewById(R.id.ivTargetFvRv)
        ivNew = view.findViewById(R.id.ivNewFvRv)
        // The new-entry badge is decoded once and passed through roundBitmap with 8f;
        // setActiveData only toggles its visibility afterwards.
        ivNew.setImageBitmap(myApp.roundBitmap(
            BitmapFactory.decodeResource(
            myContext.resources, R.drawable.ic_kininaru_received_new), 8f))
        tvName = view.findViewById(R.id.tvNameFvRv)
        tvPref = view.findViewById(R.id.tvPrefFvRv)
        tvAge = view.findViewById(R.id.tvAgeFvRv)
        tvSex = view.findViewById(R.id.tvSexFvRv)
        // The appeal button sits on the empty panel and opens AppealActivity through onClick.
        btAppeal = view.findViewById(R.id.btEmptyFvRv)
        // The fragment is the single listener and tells views apart by id in onClick.
        btAppeal.setOnClickListener(this)
        clSorry.setOnClickListener(this)
        clNice.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()

        if (isOffline()) {
            return
        }

        // An empty list needs the full fetch; a non-empty one sends its known targets and merges
        // only the changes.
        if (myList.isEmpty()) {
            loadReceiveFavorite()
        }
        else {
            loadReceiveDifference()
        }

        isActive = true
    }

    override fun onPause() {
        super.onPause()
        isActive = false
    }

    override fun onClick(v: View?) {
        if (isAnimating) {
            return
        }

        when (v?.id) {
            R.id.btEmptyFvRv -> {
                activity?.open(Intent(myContext, AppealActivity::class.java), true, false)
            }

            R.id.clSorryFvRv -> {
                // getOrNull makes a click on an empty list do nothing.
                myList.getOrNull(0)?.let { target ->
                    showLoading()
                    // The following entry's target is sent with the head's, or 0L when only one
                    // entry exists.
                    val nextTarget = myList.getOrNull(1)?.target ?: 0L
                    getClient().pathCheckFavorite
                        .httpPost(getClient().getCheckParams(target.target, nextTarget))
                        .responseJson { _, _, result ->
                            when (result) {
                                is Result.Success -> {
                                    val response = result.value.obj()
                                    if (isResponseNormal(response, checkError)) {
                                        getClient().parseCheck(response).run {
                                            if (this != null) {
                                                // The photo goes to index 1 because rotateData makes
                                                // that entry the new head; with a single entry
                                                // getOrNull(1) is null, and the rotation leaves the
                                                // same entry on top.
                                                myList.getOrNull(1)?.photo = this
                                            }
                                        }
                                        // Cleared before rotating, so when this entry comes back
                                        // to the head its badge stays hidden.
                                        target.isNew = false
                                        doSorryAnimation()
                                    }
                                }
                                is Result.Failure -> showServerError(checkError)
                            }
                            // Reached on success, failure and abnormal responses alike, so the
                            // loading indicator never stays up.
                            loading.dismiss()
                        }
                }
            }

            R.id.clNiceFvRv -> {
                myList.getOrNull(0)?.let { target ->
                    showLoading()
                    val nextTarget = myList.getOrNull(1)?.target ?: 0L
                    getClient().pathAcceptFavorite
                        .httpPost(getClient().getAcceptParams(target.target, nextTarget))
                        .responseJson { _, _, result ->
                            when (result) {
                                is Result.Success -> {
                                    val response = result.value.obj()
                                    if (isResponseNormal(response, acceptError)) {
                                        getClient().parseAccept(response).run {
                                            // third is an optional photo for the following entry
                                            // and is stored even when first is true.
                                            if (third != null) {
                                                myList.getOrNull(1)?.photo = third
                                            }

                                            // When first is true the head stays in place with
                                            // isNew unchanged; the dialog's positive button leads
                                            // to showPurchase.
                                            if (first) {
                                                // ポイント不足
                                                val header = getString(R.string.dlg_header_point_short)
                                                val mess = "いいね送信に必要なポイントが不足しています"
                                                val positive = getString(R.string.dlg_btn_ok)
                                                showGeneralDialog(
                                                    GeneralDialogData(
                                                        header,
                                                        mess,
                                                        R.color.text_caution,
                                                        positive
                                                    ),
                                                    false,
                                                    object : GeneralDialog.DialogCallbackListener {
                                                        override fun onPositiveClicked() {
                                                            showPurchase()
                                                        }
                                                    }
                                                )
                                            }
                                            else {
                                                // Only a completed accept clears the badge and
                                                // removes the head via doNiceAnimation; second only
                                                // chooses which toast text is shown.
                                                target.isNew = false
                                                myContext.showToast(
                                                    if (second)
                                                        "無料チケットを使用していいねを送信しました"
                                                    else
                                                        "いいねを送信しました"
                                                )
                                                doNiceAnimation()
                                            }
                                        }
                                    }
                                }
                                is Result.Failure -> showServerError(acceptError)
                            }
                            loading.dismiss()
                        }
                }
            }

            else -> super.onClick(v)
        }
    }

    // 外部向けメソッド
    fun callReceiveFavorite() {
        // Same branching as onResume but with no offline check here, because both load methods
        // show the offline message themselves.
        if (myList.isEmpty()) {
            loadReceiveFavorite()
        }
        else {
            loadReceiveDifference()
        }
    }

    // 内部向けメソッド
    private fun loadReceiveFavorite() {
        // Offline, the list and views are left untouched and only the offline notice is shown.
        if (isOffline()) {
            showOffline()
            return
        }

        showLoading()
        getClient().pathReceiveFavorite
            .httpPost(getClient().getReceiveParams())
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val response = result.value.obj()

                        if (isResponseNormal(response, loadError)) {
                            getClient().parseReceive(response).run {
                                // Built before clear so old entries can still be looked up by
                                // target; if a target appears twice, associate keeps the later
                                // entry.
                                val existMap = myList.associate { it.target to it }

                                myList.clear()
                                // Rebuilds the list in reply order and reuses an old entry only
                                // when the new one has no photo and the old one has one. Example:
                                // new A without a photo plus old A with a photo keeps the old A
                                // object, including its isNew; new A with a photo always wins.
                                forEach {
                                    myList.add(
                                        if (it.photo == null) {
                                            if (existMap.containsKey(it.target)) {
                                                existMap[it.target]!!.photo?.let { _ ->
                                                    existMap[it.target]!!
                                                } ?: it
                                            }
                                            else {
                                                it
                                            }
                                        }
                                        else {
                                            it
                                        }
                                    )
                                }
                            }

                            // An empty reply binds nothing; optimizeContentsVisibility below
                            // switches to the empty panel instead.
                            myList.getOrNull(0)?.let {
                                setActiveData(it)
                            }
                        }
                    }
                    is Result.Failure -> showServerError(loadError)
                }

                // Runs after failures too, so the panels always match the current list size.
                optimizeContentsVisibility()
                loading.dismiss()
            }
    }

    private fun loadReceiveDifference() {
        if (isOffline()) {
            showOffline()
            return
        }

        // Callers send an empty list to the full fetch, so this returns without showing loading.
        if (myList.isEmpty()) {
            return
        }

        // Cleared when loading is handed to loadTopImage, which shows its own indicator and sets
        // the panels, so the shared tail must not run.
        var stopFlag = true
        showLoading()
        val existTargetList = myList.map { it.target }
        getClient().pathReceiveDiff
            .httpPost(getClient().getReceiveDifferenceParams(existTargetList))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val response = result.value.obj()

                        if (isResponseNormal(response, loadError)) {
                            getClient().parseReceiveDifference(response).run {
                                if (first.isNotEmpty()) {
                                    // Pairs are inserted in order, and each index applies to the
                                    // list as already changed, so it must be at most the current
                                    // size. Example: [A,B] with (0,X),(2,Y) gives [X,A,B] and then
                                    // [X,A,Y,B].
                                    first.forEach { (index, item) ->
                                        myList.add(index, item)
                                    }
                                }

                                if (second.isNotEmpty()) {
                                    // Removal runs after insertion, so a target that is both added
                                    // and listed in second ends up removed.
                                    myList.removeAll {
                                        it.target in second
                                    }
                                }
                            }

                            if (myList.isEmpty()) {
                                // 全件削除された場合は表示の切り替えのみ
                            }
                            else if (myList[0].photo == null) {
                                // Dismissed here because loadTopImage calls showLoading again;
                                // dismissing at the end would close the new indicator.
                                stopFlag = false
                                loading.dismiss()
                                loadTopImage()
                            }
                            else {
                                setActiveData(myList[0])
                            }
                        }
                    }
                    is Result.Failure -> showServerError(loadError)
                }

                if (stopFlag) {
                    optimizeContentsVisibility()
                    loading.dismiss()
                }
            }
    }

    private fun loadTopImage() {
        if (isOffline()) {
            showOffline()
            return
        }

        if (myList.isEmpty()) {
            return
        }

        showLoading()
        // Remembered so the rotation below stops after one full cycle.
        val topTarget = myList[0].target
        getClient().pathReceiveImage
            .httpPost(getClient().getImageParams(topTarget))
            .responseJson { _, _, result ->
                when(result) {
                    is Result.Success -> {
                        val response = result.value.obj()

                        if (isResponseNormal(response, imageError)) {
                            getClient().parseReceiveImage(response).run {
                                if (this != null) {
                                    // The reply belongs to the target requested above, which is
                                    // still at index 0 because nothing has rotated yet.
                                    myList[0].photo = this
                                }
                            }

                            // 写真のある相手が先頭に来るまで回す（一周したら終了）
                            while (true) {
                                // Rotates until an entry with a photo is on top or the first head
                                // comes back. Example: [A,B,C] with only C having a photo gives
                                // [B,C,A], then [C,A,B], and stops at C. If no entry has a photo,
                                // the loop ends back at A.
                                if (myList[0].photo != null) {
                                    break
                                }
                                rotateData()

                                if (myList[0].target == topTarget) {
                                    break
                                }
                            }

                            // May bind a head whose photo is still null, which leaves the image
                            // view empty.
                            setActiveData(myList[0])
                        }
                    }
                    is Result.Failure -> showServerError(imageError)
                }

                optimizeContentsVisibility()
                loading.dismiss()
            }
    }

    private fun setActiveData(target: FavoriteReceive) {
        ivTarget.setImageBitmap(target.photo)
        ivNew.visibility = if (target.isNew) View.VISIBLE else View.INVISIBLE
        tvName.text = target.name
        // Shows the city or the prefecture depending on the user's own cityDisplay setting.
        tvPref.text = if (myApp.mySelf.cityDisplay) target.city else target.pref
        tvAge.text = "${target.age}歳"
        tvSex.text = target.sex.text
    }

    /**
     * The content panel is shown only when entries exist; otherwise the empty panel with the
     * appeal button is shown.
     */
    private fun optimizeContentsVisibility() {
        if (myList.isNotEmpty()) {
            clEmpty.visibility = View.GONE
            clContent.visibility = View.VISIBLE
        }
        else {
            clContent.visibility = View.GONE
            clEmpty.visibility = View.VISIBLE
        }
    }

    /**
     * Moves the head to the tail: [A,B,C] becomes [B,C,A], and a single entry stays where it is.
     */
    private fun rotateData() {
        if (myList.isNotEmpty()) {
            val member = myList[0]
            myList.removeAt(0)
            myList.add(member)
        }
    }

    private fun showNextAnimation() {
        // This is the last step of both the decline and accept chains, so it is what finally
        // re-enables clicks.
        isAnimating = true

        // アニメーション定義
        val alpha = AlphaAnimation(0f, 1f)
        alpha.duration = animDuration
        alpha.interpolator = LinearInterpolator()

        // Grows from nothing to full size around the view's centre while fading in.
        val scale = ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        scale.duration = animDuration
        scale.interpolator = AccelerateInterpolator()

        val animation = AnimationSet(false).apply {
            addAnimation(alpha)
            addAnimation(scale)
            duration = animDuration
            // fillAfter keeps the full-size, opaque end state once the animation stops.
            fillAfter = true
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    clContent.visibility = View.VISIBLE
                    isAnimating = false
                }

                // The new head is bound when the animation starts, so the card appears with its
                // data already filled in.
                override fun onAnimationStart(animation: Animation?) {
                    clContent.visibility = View.GONE
                    myList.getOrNull(0)?.let { target ->
                        setActiveData(target)
                    }
                }
            })
        }

        // アニメーション実行
        clContent.startAnimation(animation)
    }

    private fun doSorryAnimation() {
        // isAnimating stays true from here through showNextAnimation, so no second decline can
        // start mid-chain.
        isAnimating = true

        // アニメーション定義
        val alpha = AlphaAnimation(1f, 0f)
        alpha.duration = animDuration
        alpha.interpolator = LinearInterpolator()

        // Slides down by one view height while fading out; fillAfter false resets the view for the
        // next animation.
        val translate = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            1f
        )
        translate.duration = animDuration
        translate.interpolator = AccelerateInterpolator()

        val animation = AnimationSet(false).apply {
            addAnimation(alpha)
            addAnimation(translate)
            duration = animDuration
            fillAfter = false
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationStart(animation: Animation?) {
                    clContent.visibility = View.GONE
                }
                override fun onAnimationEnd(animation: Animation?) {
                    // The rotation happens only after the card has left, so the outgoing card
                    // keeps its data while it moves.
                    rotateData()
                    showNextAnimation()
                }
            })
        }

        // アニメーション実行
        clContent.startAnimation(animation)
    }

    private fun doNiceAnimation() {
        // The whole chain counts as one animation, like the decline chain.
        isAnimating = true

        // アニメーション定義
        val alpha = AlphaAnimation(1f, 0f)
        alpha.duration = animDuration
        alpha.interpolator = LinearInterpolator()

        // Slides up by one view height, the opposite direction to decline.
        val translate = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            -1f
        )
        translate.duration = animDuration
        translate.interpolator = AccelerateInterpolator()

        val animation = AnimationSet(false).apply {
            addAnimation(alpha)
            addAnimation(translate)
            duration = animDuration
            fillAfter = false
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationStart(animation: Animation?) {
                    clContent.visibility = View.GONE
                }
                override fun onAnimationEnd(animation: Animation?) {
                    // The accepted entry leaves the queue for good, unlike decline, which only
                    // rotates it.
                    myList.removeAt(0)

                    if (myList.isNotEmpty()) {
                        myList.getOrNull(0)?.let { item ->
                            setActiveData(item)
                        }
                        showNextAnimation()
                    }
                    else {
                        // With nothing left there is no next animation to clear isAnimating, so it
                        // is cleared here after switching to the empty panel.
                        optimizeContentsVisibility()
                        isAnimating = false
                    }
                }
            })
        }

        // アニメーション実行
        clContent.startAnimation(animation)
    }

}
