package com.cytelix.piaoquanvideoplus.community.activity

import android.Manifest
import android.app.Activity
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.module.http.http.requestMid
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.player.CommunityVideoPlayer
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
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
}
