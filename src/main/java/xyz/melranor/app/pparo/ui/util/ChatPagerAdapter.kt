/*
 * Backs a two-page ViewPager2 owned by ChatFragment. It returns the message-list and footprint
 * fragments it was given rather than creating new ones. The TAB constants map each position to a
 * page, and any other position falls back to the message list.
 */
package xyz.melranor.app.pparo.ui.util

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import xyz.melranor.app.pparo.ui.fragment.ChatFragment
import xyz.melranor.app.pparo.ui.fragment.FootprintFragment
import xyz.melranor.app.pparo.ui.fragment.MessageListFragment

/**
 * メッセージ画面のタブUI接続用
 *
 * @param[owner] 接続先のフラグメント
 * @param[msgList] メッセージリスト用フラグメント
 * @param[footprint] 足あと用フラグメント
 */
class ChatPagerAdapter(
    owner: ChatFragment,
    msgList: MessageListFragment,
    footprint: FootprintFragment,
) : FragmentStateAdapter(owner) {
    private val fgmtMsgList = msgList
    private val fgmtFootprint = footprint

    /**
     * Must equal the number of TAB constants, or pages would be missing or would repeat the
     * fallback.
     */
    override fun getItemCount() = 2

    override fun createFragment(position: Int): Fragment = when (position) {
        TAB_MSG_LIST -> fgmtMsgList
        TAB_FOOTPRINT -> fgmtFootprint
        else -> fgmtMsgList
    }

    companion object {
        const val TAB_MSG_LIST = 0
        const val TAB_FOOTPRINT = 1
    }
}
