package xyz.melranor.app.pparo.ui.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.model.entity.Chat
import xyz.melranor.app.pparo.model.net.ChatClient
import xyz.melranor.app.pparo.open
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.ui.activity.MessageActivity
import xyz.melranor.app.pparo.ui.base.FragmentBase
import xyz.melranor.app.pparo.ui.util.MessageListAdapter

/**
 * This class is for showing user's chat list
 *
 * @constructor Create empty Message list fragment
 */
class MessageListFragment: FragmentBase(), AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    /**
     * The cast assumes onAttach has set clientBase to a ChatClient. Any other client there would
     * throw on first use.
     */
    private val clientChat: ChatClient get() = clientBase as ChatClient

    private val loadError: String = "やり取りのあるユーザーを取得できません"
    private lateinit var srReload: SwipeRefreshLayout
    private lateinit var adapter: MessageListAdapter
    private lateinit var lvMsgList: ListView
    private lateinit var msgList: ArrayList<Chat>
    private lateinit var tvEmpty: TextView
    /**
     * Starts true and is only cleared in onResume, so scroll callbacks fired while laying out a
     * paused or not yet resumed list neither page nor mark the list as fully loaded.
     */
    private var isAvoidScroll: Boolean = true
    private var isActive: Boolean = false
    private var isMsgListUserLoading: Boolean = false
    private var isFullLoaded: Boolean = false

    // <editor-fold     defaultstate="collapsed" desc="override from Fragment">

    override fun onAttach(context: Context){
        super.onAttach(context)
        clientBase = ChatClient(myApp)
        // msgList is recreated on every attach, so a reattached fragment starts with a full load.
        msgList = ArrayList()
        // The adapter keeps its own list, refilled from msgList after each successful load.
        adapter = MessageListAdapter(myContext, ArrayList())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_chat_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvEmpty = view.findViewById(R.id.tvEmptyMsgList)

        srReload = view.findViewById(R.id.srReloadMsgList)
        srReload.setOnRefreshListener(this)
        srReload.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)

        lvMsgList = view.findViewById(R.id.lvBodyMsgList)
        lvMsgList.adapter = adapter
        lvMsgList.onItemClickListener = this
        lvMsgList.setOnScrollListener(this)
    }

    override fun onResume() {
        super.onResume()
        if(isOffline()){
            showOffline()
            return
        }

        // The first resume does a full load. Later resumes fetch only changes to the targets
        // already held.
        if(msgList.isEmpty()){
            loadMsgListUser(true)
        }else{
            loadDifference()
        }
        isAvoidScroll = false
        isActive = true
    }

    override fun onPause() {
        super.onPause()
        isAvoidScroll = true
        isActive = false
    }

    // </editor-fold>

    // <editor-fold     defaultstate="collapsed" desc="override from OnItemClick and SwipeRefresh and OnScroll">

    override fun onRefresh() {
        loadMsgListUser(true)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        if(isOffline()){
            showOffline()
            return
        }

        // Position indexes the adapter's copy, not msgList.
        val chat = adapter.myList[position]

        // The unread count is cleared locally only, before the chat screen opens.
        if(chat.unread > 0){
            chat.unread = 0
        }

        activity?.apply {
            val intent = Intent(myContext, MessageActivity::class.java).apply {
                putExtra(getString(R.string.intent_is_info), chat.isInfo)
                putExtra(getString(R.string.intent_target_id), chat.target)
            }
            // open the chat screen
            open(intent, true, false)
        }
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        if(isAvoidScroll) return
        val last = adapter.myList.size - 1
        if((lvMsgList.lastVisiblePosition == last) && (!isMsgListUserLoading) && (!isFullLoaded)) {
            loadMsgListUser(false)
        }
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if(isAvoidScroll) return
        // When every row fits on screen there is nothing further to scroll to, so paging is
        // switched off until a new load resets isFullLoaded.
        if (firstVisibleItem == 0 && visibleItemCount == totalItemCount) {
            isFullLoaded = true
        }
    }

    // </editor-fold>

    // <editor-fold     defaultstate="collapsed" desc="Custom">

    fun isActive(): Boolean {
        return isActive
    }

    fun reloadMsgListUser(){
        if(isMsgListUserLoading){
            return
        }
        if(msgList.isEmpty()){
            loadMsgListUser(true)
        }else{
            loadDifference()
        }
    }

    /**
     * With no rows the swipe layout is hidden as well, so pull-to-refresh is unavailable until a
     * load adds rows.
     */
    private fun optimizeContentsVisibility(){

        if(adapter.myList.isNotEmpty()){
            tvEmpty.visibility = View.GONE
            srReload.visibility = View.VISIBLE
        }else{
            srReload.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
        }
    }

    private fun loadMsgListUser(isNew: Boolean){

        if(isOffline()){
            // Stop the pull spinner here, because the finish block that normally stops it is never
            // reached on this path.
            if(srReload.isRefreshing){
                srReload.isRefreshing = false
            }
            showOffline()
            return
        }

        // Blocks reloadMsgListUser and scroll paging while a request is in flight. The callback
        // clears it on both success and failure. onRefresh does not check it.
        isMsgListUserLoading = true

        // The dialog is shown only when the spinner is not already running, which is why the
        // finish block either stops the spinner or dismisses the dialog.
        if(!srReload.isRefreshing){
            showLoading()
        }

        // A new load sends no targets. Paging sends every target already held.
        var targets = arrayListOf<Long>()
        if(!isNew){
            msgList.forEach {
                targets.add(it.target)
            }
        }

        val params = clientChat.getDefaultParams(targets)
        clientChat.pathDefault.httpPost(params).responseJson { _, _, result ->
            when(result){
                is Result.Success -> {

                    val response = result.value.obj()

                    if(isResponseNormal(response, loadError)){

                        // Cleared only after a normal response, so a failed refresh keeps the old
                        // rows on screen.
                        if(isNew){
                            msgList.clear()
                            isFullLoaded = false
                        }

                        val (chats, changeTargets, unRead) = clientChat.parseChat(response)

                        // remove dropped targets, then reorder by the server's order
                        if(changeTargets.first.isNotEmpty()){
                            if(msgList.isNotEmpty()){
                                msgList.removeAll { changeTargets.first.contains(it.target) }
                            }
                        }
                        if(chats.isNotEmpty()){
                            msgList.addAll(chats)
                            if(changeTargets.second.isNotEmpty()){
                                // associateBy keeps the last entry for a repeated target. Targets
                                // missing from the server order are dropped, e.g. held [3, 1, 2]
                                // with order [2, 3] becomes [2, 3].
                                val targetMap = msgList.associateBy { it.target }
                                msgList.clear()
                                changeTargets.second.forEach { target ->
                                    targetMap[target]?.also { msgList.add(it) }
                                }
                            }
                        }else{
                            // An empty page while paging means no more partners. An empty result
                            // on a new load just leaves the list empty.
                            if(!isNew){
                                myContext.showToast("これ以上のチャット相手はありません")
                                isFullLoaded = true
                            }
                        }
                        if(unRead.isNotEmpty()){
                            if(msgList.isNotEmpty()){
                                unRead.forEach { pair ->
                                    val index = msgList.indexOfFirst { it.target ==  pair.key }
                                    if(index != -1){
                                        msgList[index].unread = pair.value
                                    }
                                }
                            }
                        }

                        // update list
                        adapter.myList.clear()
                        adapter.myList.addAll(msgList)

                        if(isNew){
                            // Setting the adapter again rebuilds the ListView from the top. Paging
                            // only notifies, so the scroll position is kept.
                            lvMsgList.adapter = adapter
                        }else{
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
                is Result.Failure -> {
                    showServerError(loadError)
                }
            }

            // optimize visible contents
            optimizeContentsVisibility()

            // <editor-fold     defaultstate="collapsed" desc="finish">
            if(srReload.isRefreshing){
                srReload.isRefreshing = false
            }else{
                loading.dismiss()
            }
            isMsgListUserLoading = false
            // </editor-fold>
        }
    }

    private fun loadDifference(){

        if(isOffline()){
            showOffline()
            return
        }

        isMsgListUserLoading = true
        showLoading()

        val targets = arrayListOf<Long>()
        msgList.forEach { user ->
            targets.add(user.target)
        }

        val params = clientChat.getDifferenceParams(targets)
        clientChat.pathDiff.httpPost(params).responseJson { _, _, result ->
            when(result){
                is Result.Success -> {

                    val response = result.value.obj()

                    if(isResponseNormal(response, loadError)){

                        val (diffs, changeTargets, unRead) = clientChat.parseDifference(response)

                        // Each diff is inserted at its given index in turn, so later indices apply
                        // to the list as already shifted by earlier inserts. An index past the
                        // current size throws.
                        diffs.forEach { pair ->
                            msgList.add(pair.first, pair.second)
                        }

                        // remove dropped targets, then reorder by the server's order
                        if(changeTargets.first.isNotEmpty()){
                            msgList.removeAll { changeTargets.first.contains(it.target) }
                        }
                        if(changeTargets.second.isNotEmpty()){
                            val targetMap = msgList.associateBy { it.target }
                            msgList.clear()
                            changeTargets.second.forEach { target ->
                                targetMap[target]?.also { msgList.add(it) }
                            }
                        }
                        if(unRead.isNotEmpty()){
                            if(msgList.isNotEmpty()){
                                unRead.forEach { pair ->
                                    val index = msgList.indexOfFirst { it.target ==  pair.key }
                                    if(index != -1){
                                        msgList[index].unread = pair.value
                                    }
                                }
                            }
                        }

                        adapter.myList.clear()
                        adapter.myList.addAll(msgList)

                        adapter.notifyDataSetChanged()
                    }
                }
                is Result.Failure -> {
                    showServerError(loadError)
                }
            }

            // optimize visible contents
            optimizeContentsVisibility()

            // <editor-fold     defaultstate="collapsed" desc="finish">

            loading.dismiss()

            isMsgListUserLoading = false

            // </editor-fold>
        }
    }

    // </editor-fold>
}
