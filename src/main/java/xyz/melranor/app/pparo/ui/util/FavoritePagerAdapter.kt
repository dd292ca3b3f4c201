/*
 * Backs a two-page ViewPager2 owned by FavoriteFragment. It returns the received and sent
 * favourite fragments it was given rather than new instances. The TAB constants map positions to
 * pages, and any other position falls back to the received list.
 */
package xyz.melranor.app.pparo.ui.util

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import xyz.melranor.app.pparo.ui.fragment.FavoriteFragment
import xyz.melranor.app.pparo.ui.fragment.FavoriteReceiveFragment
import xyz.melranor.app.pparo.ui.fragment.FavoriteSendFragment

/**
 * お気に入り画面のタブUI接続用
 *
 * @param[owner] 接続先のフラグメント (お気に入り一覧)
 * @param[receive] お気に入り受信リスト用フラグメント
 * @param[send] お気に入り送信リスト用フラグメント
 */
class FavoritePagerAdapter(
    owner: FavoriteFragment,
    receive: FavoriteReceiveFragment,
    send: FavoriteSendFragment
) : FragmentStateAdapter(owner) {
    private val fgmtReceive = receive
    private val fgmtSend = send

    /**
     * Must equal the number of TAB constants, or pages would be missing or would repeat the
     * fallback.
     */
    override fun getItemCount() = 2

    override fun createFragment(position: Int): Fragment = when(position) {
        TAB_RECEIVE -> fgmtReceive
        TAB_SEND -> fgmtSend
        else -> fgmtReceive
    }

    companion object {
        const val TAB_RECEIVE = 0
        const val TAB_SEND = 1
    }
}
