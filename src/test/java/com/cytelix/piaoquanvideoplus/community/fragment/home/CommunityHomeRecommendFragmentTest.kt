/*
 * Drives the community home recommend feed inside CommunityMainActivity against the test server,
 * comparing the feed adapter's video ids with the ids the server lists for each page. Paging is
 * triggered by scrolling to the last row. Other cases are exposure and click reports, pages
 * fetched ahead through the fragment's companion findVideosFromNet before the screen opens, retry
 * after a failed first load, and favorite counts changed by EventBus events. The list and adapter
 * properties are getters that look the view up again on each read, so they only work after open()
 * has set main.
 */
package com.cytelix.piaoquanvideoplus.community.fragment.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.cytelix.module.http.http.requestMid
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.TestServer
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.FavoriteEvent
import com.cytelix.piaoquanvideoplus.community.activity.CommunityMainActivity
import com.cytelix.piaoquanvideoplus.community.activity.CommunityVideoDetailActivity
import com.cytelix.piaoquanvideoplus.community.adapter.CommunityRecommendGridVideoAdapter
import com.cytelix.piaoquanvideoplus.community.widget.loading.SkeletonLoadingView
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CommunityHomeRecommendFragmentTest : AppTest() {
    /**
     * Set only by open(); reading list or adapter before that throws, since the property is
     * lateinit.
     */
    private lateinit var main: CommunityMainActivity

    private val list get() = main.findViewById<RecyclerView>(R.id.fragment_home_recycler_view)
    /**
     * The cast fails if the recycler view holds any other adapter type, so a layout or adapter
     * change shows up here first.
     */
    private val adapter get() = list.adapter as CommunityRecommendGridVideoAdapter

    @Before
    fun agreed() {
        // Runs before each test, so the request id is set ahead of any screen or fetch the test
        // starts.
        requestMid = "test-mid"
    }

    private fun open() {
        main = launch(CommunityMainActivity::class.java)
    }

    private fun scrollToEnd() {
        // Asking for the last position the adapter reports is how every paging step here makes the
        // load-more module ask for the next page.
        list.scrollToPosition(adapter.itemCount - 1)
    }

    @Test
    fun feedPagesFromTheServerReportExposureAndOpenTheVideo() {
        open()
        // The expected ids come from the server's own page 1, and the feed must show them in that
        // exact order.
        val page1 = serverIds("community/homeRecommendList?pageNum=1")
        waitFor("page 1") { adapter.data.size == 10 }
        assertEquals(page1, adapter.data.map { it.id })
        // Every card from this feed must carry the recommendPage source tag, not just the first.
        assertTrue(adapter.data.all { it.belongPageSource == "recommendPage" })
        // Exposure is reported asynchronously, so the server's recorded reports are polled; a
        // report for the first video of page 1 is enough.
        waitFor("exposure reports") { server.reports.any { it["path"] == "/report/videoExposure" && it["videoId"] == page1[0].toString() } }

        scrollToEnd()
        waitFor("page 2") { adapter.data.size == 20 }
        // Page 2 is appended after page 1 rather than replacing it, giving 10 + 10 = 20 ids in
        // server order.
        assertEquals(page1 + serverIds("community/homeRecommendList?pageNum=2"), adapter.data.map { it.id })

        list.scrollToPosition(0)
        // Row 0 went out of view during paging, so the test waits until its view holder is bound
        // again before clicking it.
        waitFor("the first card") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The shadow records the intent the click started instead of opening the detail screen.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(CommunityVideoDetailActivity::class.java.name, started.component?.className)
        // The clicked video travels as a serializable VideoBean under the videoBean extra, and its
        // id must be the first id of page 1.
        assertEquals(page1[0], (started.getSerializableExtra("videoBean") as VideoBean).id)
        waitFor("the click report") { server.reports.any { it["path"] == "/report/videoAction" && it["action"] == "videoClick" } }
    }

    @Test
    fun launchVideosComeFirstAndLoadMoreGoesOnAfterThemUntilNothingNewComes() {
        // The launch fetched page 1 ahead, as the splash does.
        var fetched = false
        // This runs before any activity exists; reset starts again from page 1, and the callback
        // only flips a flag.
        CommunityHomeRecommendFragment.findVideosFromNet(reset = true, inc = true) { fetched = true }
        waitFor("page 1 ahead") { fetched }
        val page1 = serverIds("community/homeRecommendList?pageNum=1")
        open()
        assertEquals(page1, adapter.data.map { it.id })
        // Opening the screen takes over the cached launch videos: the list already holds page 1
        // and the cache is left empty.
        assertTrue(CommunityHomeRecommendFragment.launchCachedVideos.isEmpty())
        // The first load-more asks page 2, then pages follow until one brings nothing new.
        scrollToEnd()
        waitFor("page 2") { adapter.data.size == 20 }
        assertEquals(page1 + serverIds("community/homeRecommendList?pageNum=2"), adapter.data.map { it.id })
        // Each pass scrolls to the end and waits for either more rows or the End status, so the
        // loop only stops once a page brings nothing new and load-more reaches End.
        while (adapter.loadMoreModule.loadMoreStatus != LoadMoreStatus.End) {
            val shown = adapter.data.size
            scrollToEnd()
            waitFor("the next page") { adapter.data.size > shown || adapter.loadMoreModule.loadMoreStatus == LoadMoreStatus.End }
        }
        // No id repeats across all appended pages: the row count equals the count of distinct ids.
        assertEquals(adapter.data.size, adapter.data.map { it.id }.toSet().size)
    }

    @Test
    fun findVideosFromNetFetchesPagesAheadForTheLaunch() {
        var fetched = emptyList<Int>()
        // The first call reports page 1 through its callback. The second passes reset false and no
        // callback, so its result can only be seen in launchCachedVideos.
        CommunityHomeRecommendFragment.findVideosFromNet(reset = true, inc = true) { videos -> fetched = videos.map { it.id } }
        waitFor("page 1") { fetched.isNotEmpty() }
        CommunityHomeRecommendFragment.findVideosFromNet(reset = false, inc = true, callback = null)
        val page1 = serverIds("community/homeRecommendList?pageNum=1")
        assertEquals(page1, fetched)
        // 20 means page 1's 10 plus page 2's 10, kept in the cache in page order.
        waitFor("page 2") { CommunityHomeRecommendFragment.launchCachedVideos.size == 20 }
        assertEquals(page1 + serverIds("community/homeRecommendList?pageNum=2"),
            CommunityHomeRecommendFragment.launchCachedVideos.map { it.id })
    }

    @Test
    fun failedFirstLoadShowsRetryThatLoadsOnceTheServerIsBack() {
        // The screen is opened inside the restart block, where its first load fails and the
        // skeleton in the adapter's empty layout must reach the Fail status.
        TestServer.restart {
            open()
            waitFor("the fail state") { (adapter.emptyLayout?.getChildAt(0) as? SkeletonLoadingView)?.status == SkeletonLoadingView.Status.Fail }
        }
        val skeleton = adapter.emptyLayout!!.getChildAt(0) as SkeletonLoadingView
        // The click on the skeleton's state view is the retry. It must fill page 1 and must not
        // leave the pull-to-refresh indicator spinning.
        skeleton.findViewById<View>(R.id.skeleton_state).performClick()
        waitFor("page 1") { adapter.data.size == 10 }
        assertTrue(!main.findViewById<SwipeRefreshLayout>(R.id.fragment_home_refresh_layout).isRefreshing)
    }

    @Test
    fun favoriteEventsUpdateTheCardCount() {
        open()
        waitFor("page 1") { adapter.data.size == 10 }
        // Any loaded card works; the event is matched by video id, and the card's bean is changed
        // in place, so the same object is read back.
        val video = adapter.data[3]
        val count = video.favoriteds
        EventBus.getDefault().post(FavoriteEvent(true, video.id))
        assertEquals(count + 1, video.favoriteds)
        assertTrue(video.favorited)
        // Starting from 0 checks the lower bound: an unfavorite at 0 leaves the count at 0 instead
        // of going to -1.
        video.favoriteds = 0
        EventBus.getDefault().post(FavoriteEvent(false, video.id))
        assertEquals(0, video.favoriteds)
    }
}
