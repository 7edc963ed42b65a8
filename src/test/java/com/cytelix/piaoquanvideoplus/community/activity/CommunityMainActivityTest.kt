/*
 * Checks the tab bar of CommunityMainActivity: five tabs with the middle one unlabelled, and the
 * home fragment kept when a tab without its own screen is tapped. It also checks that a tap on the
 * selected home tab starts a refresh and that tab badge counts are summed per source. tab idles
 * the main looper first, so the tab RecyclerView has bound its holders.
 */
package com.cytelix.piaoquanvideoplus.community.activity

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cytelix.module.http.http.requestMid
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.community.fragment.CommunityHomeFragment
import com.cytelix.piaoquanvideoplus.community.widget.CommunityTabBar
import com.cytelix.piaoquanvideoplus.view.BubbleNumberView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.os.Looper

class CommunityMainActivityTest : AppTest() {

    private fun CommunityMainActivity.tab(index: Int): android.view.View {
        shadowOf(Looper.getMainLooper()).idle()
        return findViewById<RecyclerView>(R.id.tab_recycler_view).findViewHolderForAdapterPosition(index)!!.itemView
    }

    @Test
    fun tabBarOverTheHomeTabWhoseReClickRefreshes() {
        requestMid = "test-mid"
        val main = launch(CommunityMainActivity::class.java)
        assertTrue(main.currentFragment is CommunityHomeFragment)
        assertSame(main.homeFragment, main.currentFragment)
        assertEquals(listOf("首页", "话题", "", "消息", "我的"),
            (0 until 5).map { main.tab(it).findViewById<TextView>(R.id.tab_text).text.toString() })

        // Tabs without a screen leave the content as it is.
        main.tab(3).performClick()
        assertSame(main.homeFragment, main.currentFragment)

        main.goTab(CommunityTabBar.COMMUNITY_TAB_HOME)
        // The home list is filled with at least 10 items before the re-tap, so the refreshing
        // state seen next comes from the tap.
        waitFor("page 1") { main.findViewById<RecyclerView>(R.id.fragment_home_recycler_view).adapter!!.itemCount >= 10 }
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.fragment_home_refresh_layout)
        // Tapping the already selected home tab sets the refresh layout refreshing at once; the
        // state clears when the reload completes.
        main.tab(0).performClick()
        assertTrue(refresh.isRefreshing)
        waitFor("the refresh") { !refresh.isRefreshing }
    }

    @Test
    fun tabCountsAddUpPerSource() {
        // No requestMid is set here, because only the badge is exercised.
        val main = launch(CommunityMainActivity::class.java)
        // Counts are kept per source string: 3 + 120 = 123 shows as 99+, and setting other back to
        // 0 leaves 3 from home_follow.
        main.setTabCount(CommunityTabBar.COMMUNITY_TAB_HOME, 3, "home_follow")
        main.setTabCount(CommunityTabBar.COMMUNITY_TAB_HOME, 120, "other")
        val badge = main.tab(0).findViewById<BubbleNumberView>(R.id.bubble_number)
        assertEquals("99+", badge.text.toString())
        main.setTabCount(CommunityTabBar.COMMUNITY_TAB_HOME, 0, "other")
        assertEquals("3", main.tab(0).findViewById<BubbleNumberView>(R.id.bubble_number).text.toString())
    }
}
