/*
 * Favorites screen shown as two swipeable pages, received and sent favorites, with icon-only tabs
 * linked by TabLayoutMediator. Both page fragments are created together with this fragment and
 * passed to FavoritePagerAdapter, which serves them to the pager. On each resume it marks itself
 * as the app's top fragment and redirects to the offline screen when there is no connection.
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
import xyz.melranor.app.pparo.ui.util.FavoritePagerAdapter

class FavoriteFragment : FragmentBase() {

    private val fgmtReceive = FavoriteReceiveFragment()
    private val fgmtSend = FavoriteSendFragment()

    private lateinit var vpBody: ViewPager2
    private lateinit var tlTab: TabLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_favorite, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        vpBody = view.findViewById(R.id.vpBodyFvrt)
        // A limit of 2 keeps both pages built while off screen, so moving between tabs does not
        // rebuild them.
        vpBody.offscreenPageLimit = 2
        vpBody.adapter = FavoritePagerAdapter(this, fgmtReceive, fgmtSend)

        tlTab = view.findViewById(R.id.tlContainerFvrt)
        // Icons follow FavoritePagerAdapter's position constants; any other position is left
        // without an icon.
        val tab = TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            when (position) {
                FavoritePagerAdapter.TAB_RECEIVE -> {
                    tab.setIcon(R.drawable.favorite_tab_receive_selector)
                }
                FavoritePagerAdapter.TAB_SEND -> {
                    tab.setIcon(R.drawable.favorite_tab_send_selector)
                }
            }
        }
        val mediator = TabLayoutMediator(tlTab, vpBody, tab)
        mediator.attach()
    }

    override fun onResume() {
        super.onResume()

        myApp.topFragment = this

        // isOffline needs an attached activity, which a fragment always has during onResume.
        if (isOffline()) showOffline()
    }
}
