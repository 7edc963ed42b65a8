/*
 * Robolectric tests for the follow page of the community home. A logged-out user who taps the
 * follow tab is sent to one-key login. Only after that does the home pager move to the follow
 * page, which has a strip of followed users above per-user video lists. The tests cover a login
 * with paging and picks, an expired stored session that fails and recovers through retry, closing
 * the login page, a device with no number, and logout. The getters re-read the current fragment
 * and views on each use.
 */
package com.cytelix.piaoquanvideoplus.community.fragment.home

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.cytelix.module.http.http.requestMid
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.common.LogoutEvent
import com.cytelix.piaoquanvideoplus.community.activity.CommunityHorizonAllActivity
import com.cytelix.piaoquanvideoplus.community.activity.CommunityMainActivity
import com.cytelix.piaoquanvideoplus.community.fragment.CommunityHomeFragment
import com.cytelix.piaoquanvideoplus.community.widget.CommunityVideoListView
import com.cytelix.piaoquanvideoplus.community.widget.HorizonFollowUserView
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PnsLoginActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.cytelix.module.http.http.HttpClient
import com.cytelix.piaoquanvideoplus.community.widget.loading.SkeletonLoadingView
import com.cytelix.module.common.PrefUtils
import com.cytelix.piaoquanvideoplus.util.restoreLoginUser
import org.json.JSONObject
import java.net.URL
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CommunityHomeFollowFragmentTest : AppTest() {
    private lateinit var main: CommunityMainActivity

    private val home get() = main.homeFragment!!
    private val follow get() = home.getCurrentFragment() as CommunityHomeFollowFragment
    private val strip get() = follow.requireView().findViewById<HorizonFollowUserView>(R.id.follow_user_view)
    private val pages get() = follow.requireView().findViewById<ViewPager>(R.id.follow_view_pager)

    /**
     * The follow pager holds one list fragment per page. The resumed, user-visible one is the list
     * on screen.
     */
    private fun shownList(): CommunityVideoListView =
        (follow.childFragmentManager.fragments.first { it.isResumed && it.userVisibleHint } as CommunityHomeFollowListFragment)
            .requireView().findViewById(R.id.follow_video_list)

    private fun openFollowTab() {
        requestMid = "test-mid"
        main = launch(CommunityMainActivity::class.java)
        val tabs = main.findViewById<RecyclerView>(R.id.community_home_tab)
        // Idle so the tab bar has bound its holders before position 0, the follow tab, is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        tabs.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun logIn() {
        val page = follow(main, PnsLoginActivity::class.java)
        page.findViewById<Button>(android.R.id.button1).performClick()
        waitFor("the login") { currentUser != null }
        // The home pager reaches page 0, the follow page, only after the user is set.
        waitFor("the follow page") { main.findViewById<ViewPager>(R.id.view_pager).currentItem == 0 }
    }

    @Test
    fun loggedOutUserLogsInAndSeesFollowedUsersAndTheirVideos() {
        PhoneNumberAuthHelper.setDevicePhoneNumber("13800000000")
        openFollowTab()
        // The follow page opens only after the login.
        assertEquals(1, main.findViewById<ViewPager>(R.id.view_pager).currentItem)
        assertNull(currentUser)
        logIn()
        assertEquals(1, currentUser!!.uid)

        waitFor("the followed users") { strip.getData(3) != null }
        // The strip puts a -1 entry first, then followed users 4, 3 and 2 in the server's order.
        assertEquals(listOf(-1, 4, 3, 2), (0..3).map { strip.getData(it)!!.uid })
        assertEquals(View.VISIBLE, strip.visibility)
        // The strip laid out leaves the page's pull-to-refresh on.
        shadowOf(Looper.getMainLooper()).idle()
        // Pull-to-refresh must stay enabled once the strip is laid out.
        assertTrue(follow.requireView().findViewById<SwipeRefreshLayout>(R.id.follow_refresh_layout).isEnabled)
        waitFor("the videos of all followed users") { shownList().listData.size == 10 }
        // Their 15 videos, newest first, in pages of 10.
        shownList().recyclerView.let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
        // Scrolling to the last of the first ten loads the rest, 15 in all.
        waitFor("page 2") { shownList().listData.size == 15 }
        val shown = shownList().listData
        assertTrue(shown.all { it.uid in setOf(2, 3, 4) })
        // Ordered by lastTimestamp, newest first, across both pages.
        assertEquals(shown.sortedByDescending { it.lastTimestamp }, shown)

        // Picking a user shows that user's videos.
        strip.findViewById<RecyclerView>(R.id.recycler_view).let {
            shadowOf(Looper.getMainLooper()).idle()
            // Strip position 2 is uid 3. The wait checks that the pager moved to page 2 and that
            // the selection is uid 3.
            it.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        }
        waitFor("the picked user's page") { pages.currentItem == 2 && follow.currentSelectedUid == 3 }
        waitFor("the picked user's videos") { shownList().listData.isNotEmpty() }
        // The picked user's list matches the server's latelyVideos page from cursor 0.
        assertEquals(serverIds("user/latelyVideos?uid=3&cursor=0&pageSize=10"), shownList().listData.map { it.id })

        // 晓风 opened from the page of all followed users is seen: her badge on the strip goes.
        assertEquals(1, strip.getData(1)!!.hasUpdate)
        CommunityHorizonAllActivity.launchActivity(main, CommunityHorizonAllActivity.TYPE_FOLLOW)
        val all = follow(main, CommunityHorizonAllActivity::class.java)
        val users = all.findViewById<RecyclerView>(R.id.horizon_all_list)
        // The full list holds just the three followed users, without the -1 entry.
        waitFor("the followed users") { (users.adapter as CommunityHorizonAllActivity.FollowerAdapter).data.size == 3 }
        shadowOf(Looper.getMainLooper()).idle()
        users.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Clicking the full list's first user clears hasUpdate on strip position 1 at once, with
        // no idle in between.
        assertEquals(0, strip.getData(1)!!.hasUpdate)
    }

    @Test
    fun failedListRetriesThroughTheFollowPage() {
        // A session stored by an earlier run that the server no longer knows.
        PrefUtils.putString(app, "LOGIN_USER", """{"uid":1,"nickName":"小明","token":"expired"}""")
        restoreLoginUser(app)
        openFollowTab()
        // Three parents up from skeleton_state is the SkeletonLoadingView. The result is null
        // until the list has built one.
        val skeleton = { shownList().findViewById<View>(R.id.skeleton_state)?.parent?.parent?.parent as? SkeletonLoadingView }
        waitFor("the fail state") { skeleton()?.status == SkeletonLoadingView.Status.Fail }

        // A fresh token from the server's one-key login endpoint, set on HttpClient directly so
        // the retry is accepted.
        HttpClient.token = JSONObject(URL(server.baseUrl + "user/oneKeyLogin?loginToken=pns-13800000000").readText())
            .getJSONObject("data").getString("token")
        // The retry must reload both the list and the strip.
        skeleton()!!.findViewById<View>(R.id.skeleton_state).performClick()
        waitFor("the videos of all followed users") { shownList().listData.size == 10 }
        waitFor("the followed users") { strip.getData(3) != null }
    }

    @Test
    fun closingTheLoginPageStaysLoggedOutOnRecommend() {
        PhoneNumberAuthHelper.setDevicePhoneNumber("13800000000")
        openFollowTab()
        val page = follow(main, PnsLoginActivity::class.java)
        // Closing finishes the login page without a login, leaving the home pager on page 1,
        // recommend.
        page.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(page.isFinishing)
        assertNull(currentUser)
        assertEquals(1, main.findViewById<ViewPager>(R.id.view_pager).currentItem)
    }

    @Test
    fun loginFailsWhenTheDeviceHasNoNumber() {
        openFollowTab()
        // No device number was set, so the one-key login ends in a toast and no user.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast()?.startsWith("一键登录失败") == true }
        assertNull(currentUser)
    }

    @Test
    fun logoutGoesBackToRecommend() {
        PhoneNumberAuthHelper.setDevicePhoneNumber("13800000000")
        openFollowTab()
        logIn()
        EventBus.getDefault().post(LogoutEvent())
        shadowOf(Looper.getMainLooper()).idle()
        // Logout returns the home pager to page 1 and keeps the home fragment as the current one.
        assertEquals(1, main.findViewById<ViewPager>(R.id.view_pager).currentItem)
        assertTrue(main.currentFragment is CommunityHomeFragment)
    }
}
