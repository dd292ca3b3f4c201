/*
 * Serves the three search tabs to a ViewPager2 by handing back the fragment instances passed in,
 * instead of creating new ones. Positions 0, 1 and 2 are mapped through the TAB_ constants.
 */
package xyz.melranor.app.pparo.ui.util

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import xyz.melranor.app.pparo.ui.fragment.SearchDetailFragment
import xyz.melranor.app.pparo.ui.fragment.SearchFragment
import xyz.melranor.app.pparo.ui.fragment.SearchNormalFragment
import xyz.melranor.app.pparo.ui.fragment.SearchTileFragment

class SearchPagerAdapter(owner: SearchFragment, normal:SearchNormalFragment,
                         tile:SearchTileFragment, detail:SearchDetailFragment):FragmentStateAdapter(owner){
    private val fgmtNormal = normal
    private val fgmtTile = tile
    private val fgmtDetail = detail

    /**
     * Any position outside the three constants falls back to the normal list fragment.
     */
    override fun createFragment(position: Int): Fragment = when(position){
        TAB_NORMAL -> fgmtNormal
        TAB_TILE -> fgmtTile
        TAB_DETAIL -> fgmtDetail
        else -> fgmtNormal
    }

    override fun getItemCount() = 3

    companion object{
        const val TAB_NORMAL = 0
        const val TAB_TILE = 1
        const val TAB_DETAIL = 2
    }
}
