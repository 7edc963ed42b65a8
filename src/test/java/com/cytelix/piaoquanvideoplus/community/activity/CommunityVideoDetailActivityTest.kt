package com.cytelix.piaoquanvideoplus.community.activity

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cytelix.module.common.PrefUtils
import com.cytelix.module.http.http.HttpClient
import com.cytelix.module.http.http.requestMid
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.CommentBean
import com.cytelix.piaoquanvideoplus.bean.SecondCommentBean
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.community.adapter.CommunityCommentSecondAdapter
import com.cytelix.piaoquanvideoplus.player.CommunityVideoPlayer
import com.cytelix.piaoquanvideoplus.util.restoreLoginUser
import com.cytelix.piaoquanvideoplus.view.popwindow.guide.GuideDoubleTapDialog
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.json.JSONObject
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
import java.net.URL
import java.time.Duration

class CommunityVideoDetailActivityTest : AppTest() {
    private val videoUrl get() = server.baseUrl + "media/video.mp4"

    @Before
    fun deviceReady() {
        // As after the splash: the device id is known and storage may be used for the video cache.
        requestMid = "mid-detail"
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl), ShadowMediaPlayer.MediaInfo(2000, 0))
    }

    private fun mainScreen() = launch(CommunityMainActivity::class.java)

    private fun playerOfPage(from: Activity): CommunityVideoPlayer {
        val page = follow(from, CommunityVideoDetailActivity::class.java)
        waitFor("the video playing") { GSYVideoManager.instance().isPlaying }
        val player = page.findViewById<CommunityVideoPlayer>(R.id.detail_player)
        assertSame(player, GSYVideoManager.instance().listener())
        assertTrue(player.isInPlayingState)
        return player
    }

    private fun playedSource() = Shadow.extract<ShadowMediaPlayer>(GSYVideoManager.instance().player).dataSource

    @Test
    fun playsTheVideoThroughThePlayer() {
        val main = mainScreen()
        val list = main.findViewById<RecyclerView>(R.id.fragment_home_recycler_view)
        waitFor("the recommended videos") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val video = playerOfPage(main).getPlayData()!!
        assertEquals(DataSource.toDataSource(videoUrl), playedSource())
        waitFor("the play report") {
            server.reports.any { it["path"] == "/report/videoPlay" && it["videoId"] == video.id.toString() && it["playType"] == "autoStart" }
        }
    }

    @Test
    fun aPlayErrorFetchesThePlayPathOnceAndPlaysIt() {
        // A path that no longer holds the video: the player fails on it.
        val stale = VideoBean(id = 1, title = "清晨的海边", videoPath = server.baseUrl + "media/moved.mp4", realWidth = 180, realHeight = 320)
        val main = mainScreen()
        CommunityVideoDetailActivity.launchActivity(main, stale)
        val player = playerOfPage(main)
        assertEquals(DataSource.toDataSource(videoUrl), playedSource())
        assertTrue(player.getPlayData()!!.hasRetryPlayPath)
        // The error report leaves 100 ms after the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitFor("the error report") {
            server.reports.any { it["path"] == "/report/playerError" && it["videoId"] == "1" && it["hasRetryPlayPath"] == "true" }
        }
    }

    /** Logs in as 小明 (uid 1), as a stored login from an earlier run. */
    private fun logIn() {
        val token = JSONObject(URL(server.baseUrl + "user/oneKeyLogin?loginToken=pns-13800000000").readText())
            .getJSONObject("data").getString("token")
        PrefUtils.putString(app, "LOGIN_USER", """{"uid":1,"nickName":"小明","token":"$token"}""")
        restoreLoginUser(app)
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
        val t = SystemClock.uptimeMillis()
        listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)
            .forEach { (dt, action) -> player.onTouch(player, MotionEvent.obtain(t + dt / 150 * 150, t + dt, action, 10f, 10f, 0)) }
    }

    @Test
    fun favouriteButtonLikesAndUnlikesAndTeachesTheDoubleTapOnce() {
        logIn()
        val page = openPage().second
        assertEquals("喜欢 7", page.text(R.id.detail_favorite))
        page.findViewById<View>(R.id.detail_favorite).performClick()
        assertEquals("喜欢 8", page.text(R.id.detail_favorite))
        waitFor("the favourite at the server") { serverText("video/detail?videoId=23").contains("\"favoriteds\":8,\"favorited\":true") }
        // The first like by button shows the double-tap guide; a tap closes it.
        val guide = ShadowDialog.getLatestDialog() as GuideDoubleTapDialog
        assertTrue(guide.isShowing)
        guide.findViewById<View>(R.id.root_view).performClick()
        assertFalse(guide.isShowing)

        page.findViewById<View>(R.id.detail_favorite).performClick()
        assertEquals("喜欢 7", page.text(R.id.detail_favorite))
        waitFor("the unfavourite at the server") { serverText("video/detail?videoId=23").contains("\"favoriteds\":7,\"favorited\":false") }
        page.findViewById<View>(R.id.detail_favorite).performClick()
        assertSame(guide, ShadowDialog.getLatestDialog())
    }

    @Test
    fun doubleTapLikesWithoutPausingAndNeverUnlikes() {
        logIn()
        val page = openPage().second
        waitFor("the video playing") { GSYVideoManager.instance().isPlaying }
        val player = page.findViewById<CommunityVideoPlayer>(R.id.detail_player)
        doubleTap(player)
        assertEquals("已添加到喜欢", ShadowToast.getTextOfLatestToast())
        assertEquals("喜欢 8", page.text(R.id.detail_favorite))
        doubleTap(player)
        assertEquals("喜欢 8", page.text(R.id.detail_favorite))
        assertTrue(GSYVideoManager.instance().isPlaying)
        waitFor("the favourite at the server") { serverText("video/detail?videoId=23").contains("\"favorited\":true") }
        // The double tap is known now: liking by button shows no guide.
        page.findViewById<View>(R.id.detail_favorite).performClick()
        page.findViewById<View>(R.id.detail_favorite).performClick()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
