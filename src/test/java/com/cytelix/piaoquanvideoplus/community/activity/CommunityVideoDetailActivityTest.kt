/*
 * Exercises CommunityVideoDetailActivity opened from the home feed or launched directly. It covers
 * playback through GSYVideoManager, recovery from a bad play path, likes by button and by double
 * tap, comments and replies, and the more sheet. deviceReady sets the mid and grants storage. It
 * also registers media info for media/video.mp4 on the shadowed MediaPlayer, so pages playing that
 * url reach a playing state. Most tests go from the main screen to the first recommended video's
 * page. They then check both the page's widgets and the server's answers, read with the session
 * token and polled with waitFor.
 */
package com.cytelix.piaoquanvideoplus.community.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.module.http.http.HttpClient
import com.cytelix.module.http.http.requestMid
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.CommentBean
import com.cytelix.piaoquanvideoplus.bean.SecondCommentBean
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.community.adapter.CommunityCommentSecondAdapter
import com.cytelix.piaoquanvideoplus.community.adapter.CommunityRecommendGridVideoAdapter
import com.cytelix.piaoquanvideoplus.community.fragment.home.CommunityHomeRecommendFragment
import com.cytelix.piaoquanvideoplus.player.CommunityVideoPlayer
import com.cytelix.piaoquanvideoplus.view.popwindow.guide.GuideDoubleTapDialog
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.net.URL
import java.time.Duration

class CommunityVideoDetailActivityTest : AppTest() {
    /**
     * A getter, so the url is built from server.baseUrl on each read.
     */
    private val videoUrl get() = server.baseUrl + "media/video.mp4"

    @Before
    fun deviceReady() {
        // As after the splash: the device id is known and storage may be used for the video cache.
        requestMid = "mid-detail"
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // MediaInfo(2000, 0) gives this source a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl), ShadowMediaPlayer.MediaInfo(2000, 0))
    }

    private fun mainScreen() = launch(CommunityMainActivity::class.java)

    /**
     * Waits until GSYVideoManager reports playing, then checks that the page's detail_player is
     * the manager's current listener, so later assertions concern this page's player.
     */
    private fun playerOfPage(from: Activity): CommunityVideoPlayer {
        val page = follow(from, CommunityVideoDetailActivity::class.java)
        waitFor("the video playing") { GSYVideoManager.instance().isPlaying }
        val player = page.findViewById<CommunityVideoPlayer>(R.id.detail_player)
        assertSame(player, GSYVideoManager.instance().listener())
        assertTrue(player.isInPlayingState)
        return player
    }

    /**
     * Reads the data source that GSYVideoManager handed to the shadowed MediaPlayer.
     */
    private fun playedSource() = Shadow.extract<ShadowMediaPlayer>(GSYVideoManager.instance().player).dataSource

    @Test
    fun playsTheVideoThroughThePlayer() {
        val main = mainScreen()
        val list = main.findViewById<RecyclerView>(R.id.fragment_home_recycler_view)
        waitFor("the recommended videos") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val video = playerOfPage(main).getPlayData()!!
        assertEquals(DataSource.toDataSource(videoUrl), playedSource())
        // The play report is matched on the video id and the autoStart play type.
        waitFor("the play report") {
            server.reports.any { it["path"] == "/report/videoPlay" && it["videoId"] == video.id.toString() && it["playType"] == "autoStart" }
        }
    }

    /** A path that no longer holds the video: the player fails on it. */
    private fun staleVideo() = VideoBean(id = 1, title = "清晨的海边", videoPath = server.baseUrl + "media/moved.mp4", realWidth = 180, realHeight = 320)

    @Test
    fun aPlayErrorFetchesThePlayPathOnceAndPlaysIt() {
        val main = mainScreen()
        CommunityVideoDetailActivity.launchActivity(main, staleVideo())
        val player = playerOfPage(main)
        // After the error, the page fetches another path and plays media/video.mp4, and
        // hasRetryPlayPath records that this fetch happened.
        assertEquals(DataSource.toDataSource(videoUrl), playedSource())
        assertTrue(player.getPlayData()!!.hasRetryPlayPath)
        // The error report leaves 100 ms after the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitFor("the error report") {
            // The report must carry hasRetryPlayPath true for video 1.
            server.reports.any { it["path"] == "/report/playerError" && it["videoId"] == "1" && it["hasRetryPlayPath"] == "true" }
        }
    }

    @Test
    fun withoutStorageTheFetchedPlayPathIsPlayedToo() {
        // Storage refused: the video plays without the cache.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = mainScreen()
        CommunityVideoDetailActivity.launchActivity(main, staleVideo())
        playerOfPage(main)
        // Even with storage denied, the fetched path is played directly.
        assertEquals(DataSource.toDataSource(videoUrl), playedSource())
    }

    @Test
    fun aPageClosedWhileThePlayPathIsFetchedPlaysNoMore() {
        val main = mainScreen()
        // A slow network: requests go out only when the page is closed.
        val network = TestScheduler()
        // Every Schedulers.io() use now goes to the TestScheduler, so nothing queued there runs
        // until triggerActions.
        RxJavaHooks.setOnIOScheduler { network }
        val video = try {
            CommunityVideoDetailActivity.launchActivity(main, staleVideo())
            val page = follow(main, CommunityVideoDetailActivity::class.java)
            page.findViewById<CommunityVideoPlayer>(R.id.detail_player).getPlayData()!!.also {
                assertTrue(it.hasRetryPlayPath)
                // The page is paused, stopped and destroyed while the path request is still held
                // by the scheduler.
                controller(page).pause().stop().destroy()
            }
        } finally {
            // Resetting in finally restores the normal IO scheduler even if an assertion above
            // throws; actions already queued on network stay there.
            RxJavaHooks.reset()
        }
        // The held request is released only after destruction; a null listener and the unchanged
        // stale videoPath show its answer was not used.
        network.triggerActions()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(GSYVideoManager.instance().listener())
        assertEquals(staleVideo().videoPath, video.videoPath)
    }

    /** What the server answers the logged-in user. */
    private fun serverText(path: String) =
        URL(server.baseUrl + path).openConnection().apply { setRequestProperty("token", HttpClient.token) }.getInputStream().reader().readText()

    /** The main screen, and the page of the first recommended video: 烤红薯 (id 23) by 老王 (uid 5). */
    private fun openPage(): Pair<CommunityMainActivity, CommunityVideoDetailActivity> {
        val main = mainScreen()
        val list = main.findViewById<RecyclerView>(R.id.fragment_home_recycler_view)
        waitFor("the recommended videos") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return main to follow(main, CommunityVideoDetailActivity::class.java)
    }

    private fun CommunityVideoDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun doubleTap(player: CommunityVideoPlayer) {
        // The events are down at 0, up at 50, down at 150 and up at 200 ms after t; dt / 150 * 150
        // is integer division, so the down time is t for the first pair and t + 150 for the
        // second, giving each tap its own gesture start.
        val t = SystemClock.uptimeMillis()
        listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)
            .forEach { (dt, action) -> player.onTouch(player, MotionEvent.obtain(t + dt / 150 * 150, t + dt, action, 10f, 10f, 0)) }
    }

    @Test
    fun favouriteButtonLikesAndUnlikesAndTeachesTheDoubleTapOnce() {
        signedIn()
        val page = openPage().second
        assertEquals("喜欢 7", page.text(R.id.detail_favorite))
        page.findViewById<View>(R.id.detail_favorite).performClick()
        assertEquals("喜欢 8", page.text(R.id.detail_favorite))
        // The server's detail must now hold favoriteds 8 and favorited true together.
        waitFor("the favourite at the server") { serverText("video/detail?videoId=23").contains("\"favoriteds\":8,\"favorited\":true") }
        // The first like by button shows the double-tap guide; a tap closes it.
        val guide = ShadowDialog.getLatestDialog() as GuideDoubleTapDialog
        assertTrue(guide.isShowing)
        // Tapping root_view closes the guide.
        guide.findViewById<View>(R.id.root_view).performClick()
        assertFalse(guide.isShowing)

        page.findViewById<View>(R.id.detail_favorite).performClick()
        assertEquals("喜欢 7", page.text(R.id.detail_favorite))
        waitFor("the unfavourite at the server") { serverText("video/detail?videoId=23").contains("\"favoriteds\":7,\"favorited\":false") }
        page.findViewById<View>(R.id.detail_favorite).performClick()
        // The third click likes again but shows no new guide; the latest dialog is still the first
        // one.
        assertSame(guide, ShadowDialog.getLatestDialog())
    }

    @Test
    fun doubleTapLikesWithoutPausingAndNeverUnlikes() {
        signedIn()
        val page = openPage().second
        waitFor("the video playing") { GSYVideoManager.instance().isPlaying }
        val player = page.findViewById<CommunityVideoPlayer>(R.id.detail_player)
        // A double tap on the playing video shows the added toast and raises the count from 7 to
        // 8.
        doubleTap(player)
        assertEquals("已添加到喜欢", ShadowToast.getTextOfLatestToast())
        assertEquals("喜欢 8", page.text(R.id.detail_favorite))
        // A second double tap keeps the count at 8, and playback continues through both.
        doubleTap(player)
        assertEquals("喜欢 8", page.text(R.id.detail_favorite))
        assertTrue(GSYVideoManager.instance().isPlaying)
        waitFor("the favourite at the server") { serverText("video/detail?videoId=23").contains("\"favorited\":true") }
        // The double tap is known now: liking by button shows no guide.
        page.findViewById<View>(R.id.detail_favorite).performClick()
        page.findViewById<View>(R.id.detail_favorite).performClick()
        assertNull(ShadowDialog.getLatestDialog())
    }

    /**
     * Top-level rows are CommentBean and replies are SecondCommentBean; a row of any other type
     * makes the cast throw.
     */
    private fun commentIds(adapter: CommunityCommentSecondAdapter) =
        adapter.data.map { (it as? CommentBean)?.id ?: (it as SecondCommentBean).id }

    /** The view of a list row, scrolled into sight. */
    private fun row(list: RecyclerView, position: Int): View {
        // Scrolling and then idling binds the row, so its holder can be found.
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun commentsListAnswerAndPraiseAtTheServer() {
        signedIn()
        val page = openPage().second
        val list = page.findViewById<RecyclerView>(R.id.detail_comment_list)
        val adapter = list.adapter as CommunityCommentSecondAdapter
        // Newest comments first, each followed by its replies; 小明 praised comment 2.
        waitFor("the comments") { adapter.data.size == 6 }
        assertEquals(listOf("4", "5", "6", "2", "1", "3"), commentIds(adapter))
        // praise 1 on comment 2 marks it as already praised by the signed-in user.
        assertEquals(1, (adapter.data[3] as CommentBean).praise)
        assertEquals("评论 6", page.text(R.id.detail_comment_count))

        val input = page.findViewById<EditText>(R.id.detail_comment_input)
        input.setText("好看")
        page.findViewById<View>(R.id.detail_send).performClick()
        // The new comment is inserted at index 0, which shifts every row down by one; comment 2
        // moves from index 3 to 4.
        waitFor("the new comment on top") { (adapter.data[0] as? CommentBean)?.content == "好看" }
        assertEquals("评论 7", page.text(R.id.detail_comment_count))

        // Tapping comment 2 answers it: the reply goes under it.
        row(list, 4).performClick()
        input.setText("同意")
        page.findViewById<View>(R.id.detail_send).performClick()
        waitFor("the reply") { adapter.data.size == 8 }
        // The reply lands at index 5, right under comment 2 at index 4, with topCommentId 2; the
        // list is now 8 rows long.
        val reply = adapter.data[5] as SecondCommentBean
        assertEquals("同意" to "2", reply.content to reply.topCommentId)
        assertEquals("评论 8", page.text(R.id.detail_comment_count))

        // Comment 1 (two praises): praise, then take it back, each at the server.
        val comment1 = adapter.data[6] as CommentBean
        assertEquals("1", comment1.id)
        // Each pair is the praise flag and count expected after one tap: from 2 praises, a tap
        // gives 1 and 3, and the next gives 0 and 2.
        for ((praise, count) in listOf(1 to 3, 0 to 2)) {
            row(list, 6).findViewById<View>(R.id.comment_praise_container).performClick()
            assertEquals(praise to count, comment1.praise to comment1.praiseCount)
            waitFor("the praise at the server") {
                // The first check finds comment 1's record in the server's list; the regex then
                // requires the same praise and count as the page shows.
                serverText("comment/list?videoId=23&pageNum=1").contains("\"id\":\"1\",\"videoId\":23,\"content\":\"看着就好吃\",\"uid\":2,\"nickName\":\"阿花\"") &&
                    Regex("\"id\":\"1\"[^}]*\"praise\":$praise,\"praiseCount\":$count").containsMatchIn(serverText("comment/list?videoId=23&pageNum=1"))
            }
        }
    }

    /**
     * Every item the more sheet can show; shown() filters this array by visibility, so assertions
     * list items in this order.
     */
    private val menuItems = intArrayOf(R.id.report, R.id.favorite, R.id.un_interest, R.id.follow, R.id.subscribe, R.id.edit_video, R.id.delete_video)

    /** Taps 更多: the sheet. */
    private fun sheet(page: CommunityVideoDetailActivity): Dialog {
        page.findViewById<View>(R.id.detail_more).performClick()
        // Returns the newest dialog, which is the sheet just opened by the click.
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.shown() = menuItems.filter { findViewById<View>(it).visibility == View.VISIBLE }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun waitForToast(text: String) = waitFor("the toast $text") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun moreMenuLoggedOutTakesTheVideoOutOfTheFeed() {
        val (main, page) = openPage()
        val menu = sheet(page)
        assertEquals(listOf(R.id.report, R.id.favorite, R.id.un_interest), menu.shown())
        // Not interested closes the sheet and sends a videoHated report for video 23.
        menu.findViewById<View>(R.id.un_interest).performClick()
        assertFalse(menu.isShowing)
        waitFor("the report") { server.reports.any { it["action"] == "videoHated" && it["videoId"] == "23" } }
        // Back on the feed, a refresh leaves the video out.
        val list = main.findViewById<RecyclerView>(R.id.fragment_home_recycler_view)
        val feed = list.adapter as CommunityRecommendGridVideoAdapter
        // The fragment is found from its list view and refreshed directly; the new page of 10 must
        // not include video 23.
        FragmentManager.findFragment<CommunityHomeRecommendFragment>(list).onRefresh()
        waitFor("the refreshed feed") { feed.data.size == 10 && feed.data.none { it.id == 23 } }
    }

    @Test
    fun moreMenuFollowsSubscribesReportsAndLikes() {
        signedIn()
        val page = openPage().second
        var menu = sheet(page)
        // Signed in, the sheet adds follow to the three items shown when logged out.
        assertEquals(listOf(R.id.report, R.id.favorite, R.id.un_interest, R.id.follow), menu.shown())
        assertEquals("添加关注", menu.text(R.id.follow_text))
        menu.findViewById<View>(R.id.follow).performClick()
        waitForToast("关注成功")
        // The follow list now includes uid 5, the author.
        assertTrue(serverText("community/followUserList?pageNum=1").contains("\"uid\":5,"))
        // A follower may subscribe to the author's updates.
        menu = sheet(page)
        // Once the author is followed, the follow label changes and subscribe appears.
        assertEquals(listOf("取消关注", "订阅"), listOf(menu.text(R.id.follow_text), menu.text(R.id.subscribe_text)))
        menu.findViewById<View>(R.id.subscribe).performClick()
        waitForToast("订阅成功")
        assertEquals("取消订阅", sheet(page).text(R.id.subscribe_text))
        assertTrue(serverText("video/detail?videoId=23").contains("\"followed\":true,\"subscribeStatus\":1"))
        // Unfollowing ends the subscription.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.follow).performClick()
        waitForToast("已取消关注")
        // The server's detail shows followed false and subscribeStatus 0 together.
        assertTrue(serverText("video/detail?videoId=23").contains("\"followed\":false,\"subscribeStatus\":0"))
        menu = sheet(page)
        // After unfollowing, subscribe is hidden again.
        assertEquals(listOf(R.id.report, R.id.favorite, R.id.un_interest, R.id.follow), menu.shown())

        menu.findViewById<View>(R.id.report).performClick()
        waitForToast("举报成功")
        sheet(page).findViewById<View>(R.id.favorite).performClick()
        // Liking from the sheet raises the page count to 8, and the next sheet shows the unlike
        // label.
        assertEquals("喜欢 8", page.text(R.id.detail_favorite))
        assertEquals("取消喜欢", sheet(page).text(R.id.favorite_text))
    }

    @Test
    fun aRefusedFollowLeavesTheAuthorUnfollowed() {
        signedIn()
        val page = openPage().second
        // The server has forgotten the session meanwhile.
        server.reset()
        // With the session gone, the follow request is refused with the login toast.
        sheet(page).findViewById<View>(R.id.follow).performClick()
        waitForToast("请先登录")
        // The next sheet still offers to follow, so the refusal left the state unchanged.
        assertEquals("添加关注", sheet(page).text(R.id.follow_text))
    }
}
