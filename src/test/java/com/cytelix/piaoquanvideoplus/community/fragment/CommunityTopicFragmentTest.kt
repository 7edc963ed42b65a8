/*
 * Robolectric tests for the community topic tab: its two tabs, the hot topic list and the
 * joined-topic page. The joined page has a strip of topics above the video lists. The tests also
 * cover how login, logout, empty answers and failed answers move between these pages. Each test
 * launches CommunityMainActivity and reaches the tab through openTopicTab. openJoinedAs adds a
 * one-key login by tapping the joined tab while logged out. The getters below re-read the fragment
 * and view tree on each use, so after a page switch they point at what is shown now.
 */
package com.cytelix.piaoquanvideoplus.community.fragment

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.cytelix.module.common.PrefUtils
import com.cytelix.module.http.http.HttpClient
import com.cytelix.module.http.http.requestMid
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.common.HorizonAllSubscribeClickEvent
import com.cytelix.piaoquanvideoplus.common.LogoutEvent
import com.cytelix.piaoquanvideoplus.common.doTopSubscribeLogic
import com.cytelix.piaoquanvideoplus.community.activity.CommunityMainActivity
import com.cytelix.piaoquanvideoplus.community.activity.TopicDetailActivity
import com.cytelix.piaoquanvideoplus.community.fragment.topic.CommunityTopicHotFragment
import com.cytelix.piaoquanvideoplus.community.fragment.topic.CommunityTopicSubscribeFragment
import com.cytelix.piaoquanvideoplus.community.fragment.topic.CommunityTopicSubscribeListFragment
import com.cytelix.piaoquanvideoplus.community.widget.CommunityVideoListView
import com.cytelix.piaoquanvideoplus.community.widget.HorizonSubscribeTopicView
import com.cytelix.piaoquanvideoplus.community.widget.loading.SkeletonLoadingView
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.cytelix.piaoquanvideoplus.util.restoreLoginUser
import com.cytelix.piaoquanvideoplus.view.BubbleNumberView
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PnsLoginActivity
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URL

class CommunityTopicFragmentTest : AppTest() {
    private lateinit var main: CommunityMainActivity

    private val topic get() = main.topicFragment!!
    private val pages get() = topic.requireView().findViewById<ViewPager>(R.id.topic_view_pager)
    private val joined get() = topic.getCurrentFragment() as CommunityTopicSubscribeFragment
    private val strip get() = joined.requireView().findViewById<HorizonSubscribeTopicView>(R.id.subscribe_topic_view)

    /**
     * The joined page holds one list fragment per ViewPager page. The one that is both resumed and
     * user-visible is the page on screen, so this follows picks on the strip.
     */
    private fun shownList(): CommunityVideoListView =
        (joined.childFragmentManager.fragments.first { it.isResumed && it.userVisibleHint } as CommunityTopicSubscribeListFragment)
            .requireView().findViewById(R.id.follow_video_list)

    /**
     * Idles first so the holder at that position is bound, then again so the work the click posts
     * has run before the test goes on.
     */
    private fun RecyclerView.tap(position: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openTopicTab() {
        requestMid = "test-mid"
        main = launch(CommunityMainActivity::class.java)
        // Position 1 of the main tab bar is the topic tab, as the assertSame in the first test
        // confirms.
        main.findViewById<RecyclerView>(R.id.tab_recycler_view).tap(1)
    }

    private fun openJoinedAs(phone: String) {
        PhoneNumberAuthHelper.setDevicePhoneNumber(phone)
        openTopicTab()
        // Tab 0 is 我加入的. Tapping it while logged out opens the login page instead of the joined
        // page.
        topic.requireView().findViewById<RecyclerView>(R.id.topic_tab_view).tap(0)
        follow(main, PnsLoginActivity::class.java).findViewById<Button>(android.R.id.button1).performClick()
        // Both conditions are needed: the login sets the user, and only after that does the pager
        // move to the joined page.
        waitFor("the joined page") { currentUser != null && pages.currentItem == 0 }
    }

    @Test
    fun topicTabShowsHotFirstAsksLoginForJoinedAndGoesBackToHotOnLogout() {
        openTopicTab()
        assertSame(main.topicFragment, main.currentFragment)
        assertEquals(listOf("我加入的", "热门话题"), topic.requireView().findViewById<RecyclerView>(R.id.topic_tab_view).let { tabs ->
            (0..1).map { tabs.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tab_name_text).text.toString() }
        })
        // The hot page is shown first, even though its tab comes second.
        assertEquals(CommunityTopicFragment.TAB_TOPIC_HOT, pages.currentItem)

        openJoinedAs("13800000000")
        EventBus.getDefault().post(LogoutEvent())
        shadowOf(Looper.getMainLooper()).idle()
        // A logout while on the joined page sends the pager back to hot topics.
        assertEquals(CommunityTopicFragment.TAB_TOPIC_HOT, pages.currentItem)
    }

    @Test
    fun hotTopicsInTheServersOrderOpenTheTopic() {
        openTopicTab()
        val hot = topic.getCurrentFragment() as CommunityTopicHotFragment
        val list = hot.requireView().findViewById<RecyclerView>(R.id.topic_hot_list)
        val adapter = list.adapter as CommunityTopicHotFragment.HotTopicAdapter
        // One page is ten topics. Scrolling to the last item must fetch the second page, making
        // twenty.
        waitFor("the hot topics") { adapter.data.size == 10 }
        assertEquals(serverIds("community/hotTopicList?pageNum=1"), adapter.data.map { it.id })
        // Pins the server order, the same 5, 3, 1, 7 that the topic detail test starts from.
        assertEquals(listOf(5, 3, 1, 7), adapter.data.take(4).map { it.id })
        list.scrollToPosition(adapter.itemCount - 1)
        waitFor("page 2") { adapter.data.size == 20 }

        list.scrollToPosition(0)
        list.tap(0)
        val page = follow(main, TopicDetailActivity::class.java)
        // Position 0 is topic 5, whose name is 四季风景.
        assertEquals("四季风景", page.findViewById<TextView>(R.id.topic_detail_name).text.toString())
    }

    @Test
    fun joinedTopicsStripAndListsFollowTheServer() {
        openJoinedAs("13800000000")
        // Position 31 exists only once all 30 joined topics sit between the strip's two end
        // entries.
        waitFor("the joined topics") { strip.getData(31) != null }
        val joinedIds = serverIds("community/mySubscribedTopicList?pageNum=1")
        assertEquals(30, joinedIds.size)
        // The strip wraps the joined ids in two extra entries, -1 first and -2 last, giving 32
        // positions from 0 to 31.
        assertEquals(listOf(-1) + joinedIds + -2, (0..31).map { strip.getData(it)!!.id })
        waitFor("the videos of all joined topics") { shownList().listData.size == 10 }
        assertEquals(serverIds("community/mySubscribedList?pageNum=1&pageSize=10"), shownList().listData.map { it.id })

        // Picking a topic shows its videos.
        strip.findViewById<RecyclerView>(R.id.recycler_view).tap(3)
        // Strip position 3 is joinedIds[2], because position 0 is the -1 entry. The wait needs
        // both the selection and a loaded list.
        waitFor("the picked topic's videos") { joined.currentSelectedTopicId == joinedIds[2] && shownList().listData.isNotEmpty() }
        assertEquals(serverIds("community/topicNewList?topicId=${joinedIds[2]}&pageNum=1&pageSize=10"), shownList().listData.map { it.id })

        // Refreshing all joined topics clears the topic tab's badge.
        main.homeFragment!!.setSubscribeUpdateNumber(4)
        // Setting the home fragment's count to 4 shows 4 on the badge of main tab 1, the topic
        // tab. The badge is read lazily each time, since its holder may be rebound.
        val badge = { main.findViewById<RecyclerView>(R.id.tab_recycler_view).findViewHolderForAdapterPosition(1)!!
            .itemView.findViewById<BubbleNumberView>(R.id.bubble_number) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("4", badge().text.toString())
        // Page 0 of the joined pager is the list of all joined topics, the list whose refresh
        // clears the badge.
        joined.requireView().findViewById<ViewPager>(R.id.subscribe_view_pager).currentItem = 0
        shadowOf(Looper.getMainLooper()).idle()
        val refresh = joined.requireView().findViewById<SwipeRefreshLayout>(R.id.subscribe_refresh_layout)
        // Setting isRefreshing does not call the listener. So the listener is read from the
        // private mListener field and called directly, the way a pull would call it.
        refresh.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The strip's answer stops the spinner, the list's clears the badge: either may come first.
        waitFor("the refresh to clear the badge") { !refresh.isRefreshing && badge().visibility == View.GONE }

        // A topic opened from all joined topics is seen; a topic joined on its page joins the strip.
        assertEquals(1, strip.getData(1)!!.hasUpdate)
        // This is checked without idling, so the event's handler has to update the strip on the
        // posting thread.
        EventBus.getDefault().post(HorizonAllSubscribeClickEvent(strip.getData(1)!!.id))
        assertEquals(0, strip.getData(1)!!.hasUpdate)
        // Joining topic 7 from elsewhere puts it at position 1, the front of the strip after the
        // -1 entry.
        doTopSubscribeLogic(main, 7, 0)
        waitFor("the joined topic in the strip") { strip.getData(1)?.id == 7 }
    }

    @Test
    fun emptyJoinedTopicsLeadToHotTopics() {
        // A second device number whose user, as the assertions show, has joined no topics.
        openJoinedAs("13800000001")
        // Walks three parents up from skeleton_state to the SkeletonLoadingView. The result is
        // null until the list has built it.
        val skeleton = { shownList().findViewById<View>(R.id.skeleton_state)?.parent?.parent?.parent as? SkeletonLoadingView }
        // The list's answer and the strip's come apart.
        waitFor("the empty state") { skeleton()?.status == SkeletonLoadingView.Status.Empty && strip.visibility == View.GONE }
        val link = shownList().findViewById<TextView>(R.id.skeleton_navigation)
        assertEquals("去看看热门话题", link.text.toString())
        link.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CommunityTopicFragment.TAB_TOPIC_HOT, pages.currentItem)
    }

    @Test
    fun failedJoinedListRetriesThroughTheJoinedPage() {
        // A stored session whose token the server rejects, so the first loads fail.
        PrefUtils.putString(app, "LOGIN_USER", """{"uid":1,"nickName":"小明","token":"expired"}""")
        restoreLoginUser(app)
        openTopicTab()
        topic.requireView().findViewById<RecyclerView>(R.id.topic_tab_view).tap(0)
        val skeleton = { shownList().findViewById<View>(R.id.skeleton_state)?.parent?.parent?.parent as? SkeletonLoadingView }
        waitFor("the fail state") { skeleton()?.status == SkeletonLoadingView.Status.Fail }

        // A fresh token from the server's one-key login endpoint, set on HttpClient directly so
        // the retry is accepted.
        HttpClient.token = JSONObject(URL(server.baseUrl + "user/oneKeyLogin?loginToken=pns-13800000000").readText())
            .getJSONObject("data").getString("token")
        // Tapping the fail state retries, and both the list and the strip must then load.
        skeleton()!!.findViewById<View>(R.id.skeleton_state).performClick()
        waitFor("the videos of all joined topics") { shownList().listData.size == 10 }
        waitFor("the joined topics") { strip.getData(31) != null }
    }
}
