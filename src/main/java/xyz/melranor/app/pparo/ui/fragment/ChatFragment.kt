/*
 * Chat screen made of a ViewPager2 with two pages, a message list and a footprint list, and icon
 * tabs set by TabLayoutMediator. Both page fragments are created together with this fragment and
 * handed to ChatPagerAdapter, so callMsgListUser reaches the same message-list instance the pager
 * shows. On each resume it records itself as the app's top fragment and opens the offline screen
 * when there is no connection.
 */
package xyz.melranor.app.pparo.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.ui.base.FragmentBase
import xyz.melranor.app.pparo.ui.util.ChatPagerAdapter

class ChatFragment : FragmentBase() {

    private val fgmtMsgList = MessageListFragment()
    private val fgmtFootprint = FootprintFragment()

    private lateinit var vpBody: ViewPager2
    private lateinit var tlTab: TabLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        vpBody = view.findViewById(R.id.vpBodyChat)
        // A limit of 2 keeps both pages built while off screen, so switching tabs does not
        // recreate them.
        vpBody.offscreenPageLimit = 2
        vpBody.adapter = ChatPagerAdapter(this, fgmtMsgList, fgmtFootprint)

        tlTab = view.findViewById(R.id.tlContainerChat)
        // Positions are matched against ChatPagerAdapter's constants; a position matching neither
        // gets no icon.
        val tab = TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            when (position) {
                ChatPagerAdapter.TAB_MSG_LIST -> {
                    tab.setIcon(R.drawable.chat_tab_message_selector)
                }
                ChatPagerAdapter.TAB_FOOTPRINT -> {
                    tab.setIcon(R.drawable.chat_tab_footprint_selector)
                }
            }
        }
        val mediator = TabLayoutMediator(tlTab, vpBody, tab)
        // attach creates the tabs from the adapter's pages and keeps the selected tab and the
        // current page in step.
        mediator.attach()
    }

    override fun onResume() {
        super.onResume()

        myApp.topFragment = this

        if (isOffline()) showOffline()
    }

    /**
     * MessageListがアクティブな場合、リフレッシュ
     */
    fun callMsgListUser() {
        // Reloads only when the message list reports itself active; otherwise the call does
        // nothing.
        if (fgmtMsgList.isActive()) {
            fgmtMsgList.reloadMsgListUser()
        }
    }
}
