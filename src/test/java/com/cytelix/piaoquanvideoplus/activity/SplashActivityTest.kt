/*
 * Drives SplashActivity under Robolectric through three paths: the first-run protocol dialog, a
 * refusal, and later starts where both agreement flags are already stored. The helpers read the
 * newest dialog from ShadowDialog, so tap works only while the protocol dialog is the latest one
 * shown. requestMid is shared global state. The tests check that work queued before the device id
 * exists (the clipboard report and the cached-video lookup) runs only after requestMid is set and
 * executeWaitMidRequests is called. They also check that this work has no effect once the user
 * refuses or leaves.
 */
package com.cytelix.piaoquanvideoplus.activity

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.cytelix.module.common.PrefUtils
import com.cytelix.module.http.http.executeWaitMidRequests
import com.cytelix.module.http.http.requestMid
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.community.activity.CommunityMainActivity
import com.cytelix.piaoquanvideoplus.community.fragment.home.CommunityHomeRecommendFragment
import com.cytelix.piaoquanvideoplus.database.dao.VideoCacheDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class SplashActivityTest : AppTest() {

    /**
     * Casts to AlertDialog, so it throws if the latest dialog is of another kind.
     */
    private fun protocolDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Idling the main looper after the click runs the work the button handler posted, before the
     * test asserts on preferences or requestMid.
     */
    private fun tap(button: Int) {
        protocolDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Puts a share link on the system clipboard before launch; the clipboard report later carries
     * the videoId query value from this link.
     */
    private fun copy(text: String) {
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("share", text))
    }

    @Test
    fun firstRunAgreeAsksPermissionsOnceGetsTheDeviceIdAndOpensTheMainScreen() {
        // Granted before launch so the permission step that follows agreement can complete without
        // any user input.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        copy("来看看 http://share.example/video?videoId=3&shareId=abc")
        val splash = launch(SplashActivity::class.java)
        assertTrue(protocolDialog().isShowing)
        // The clipboard report waits for the device id.
        assertNull(requestMid)

        // Agreeing stores both flags, and only then is requestMid non-null, which releases the
        // clipboard report queued at launch.
        tap(DialogInterface.BUTTON_POSITIVE)
        assertTrue(PrefUtils.getBoolean(app, "APP_AGREE_USER_PROTOCOL", false))
        assertTrue(PrefUtils.getBoolean(app, "SPLASH_PERMISSION_ALERT", false))
        assertNotNull(requestMid)
        // Polled rather than asserted once; matching videoId 3 ties the report to the link copied
        // above.
        waitFor("the clipboard report") { server.reports.any { it["path"] == "/report/clipboard" && it["videoId"] == "3" } }
        // The report carries the mid that was set after agreement, which shows it was held until
        // the id existed.
        assertEquals(requestMid, server.reports.first { it["path"] == "/report/clipboard" }["mid"])

        // Nothing is started yet, because the main screen waits on a delayed main-looper task;
        // advancing the clock by 2500 ms releases it.
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(CommunityMainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        // The splash finishes itself after starting the main screen.
        assertTrue(splash.isFinishing)
    }

    @Test
    fun refuseDropsTheWaitingRequestsAndCloses() {
        copy("http://share.example/video?videoId=5")
        val splash = launch(SplashActivity::class.java)
        // Refusing closes the screen and leaves APP_AGREE_USER_PROTOCOL at its false default.
        tap(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(splash.isFinishing)
        assertFalse(PrefUtils.getBoolean(app, "APP_AGREE_USER_PROTOCOL", false))

        // Setting a mid and flushing the waiting queue would send the clipboard report if it were
        // still queued; the 300 ms sleep and looper idle give any such request time to reach the
        // server before the check.
        requestMid = "later"
        executeWaitMidRequests()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(server.reports.none { it["path"] == "/report/clipboard" })
    }

    @Test
    fun laterStartSkipsTheDialogAndOpensAtOnceWithTheCachedVideosFirst() {
        // Both flags set beforehand mark a returning user, so launch shows no dialog.
        PrefUtils.putBoolean(app, "APP_AGREE_USER_PROTOCOL", true)
        PrefUtils.putBoolean(app, "SPLASH_PERMISSION_ALERT", true)
        // Videos 7 and 12 from the recommend page are inserted in that order; the assertion below
        // expects them back as 12 then 7, the later insert first.
        VideoCacheDao.insertVideoCache(mutableListOf(
            VideoBean(id = 7, recommendLogVO = "log-7").apply { belongPageSource = "recommendPage" },
            VideoBean(id = 12, recommendLogVO = "log-12").apply { belongPageSource = "recommendPage" }))

        val splash = launch(SplashActivity::class.java)
        assertNull(ShadowDialog.getLatestDialog())
        // waitFor alone is enough here, with no 2500 ms clock advance as in the first-run test.
        waitFor("the main screen") { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(CommunityMainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)

        // The splash fills this static list on the recommend fragment; each entry is marked
        // lastCachedVideo and keeps its recommendLogVO and page source.
        val cached = CommunityHomeRecommendFragment.launchCachedVideos
        assertEquals(listOf(12, 7), cached.take(2).map { it.id })
        assertTrue(cached.take(2).all { it.lastCachedVideo && it.belongPageSource == "recommendPage" })
        assertEquals("log-12", cached[0].recommendLogVO)
        // Shown once: they left the cache.
        VideoCacheDao.resetPreviewAndClear()
        assertTrue(VideoCacheDao.getBatchCachedVideos(limit = 10).none { it.videoId == 7 || it.videoId == 12 })
    }

    @Test
    fun backBeforeTheCachedVideosAnswerOpensNothing() {
        PrefUtils.putBoolean(app, "APP_AGREE_USER_PROTOCOL", true)
        PrefUtils.putBoolean(app, "SPLASH_PERMISSION_ALERT", true)
        // One cached video gives the lookup something to deliver if it ran.
        VideoCacheDao.insertVideoCache(mutableListOf(VideoBean(id = 7)))
        // The lookup waits for the device id, which comes after the back press.
        app.isRequestingPermissions = false
        val splash = launch(SplashActivity::class.java)
        // The back press comes before the mid is known, so the queued lookup is still waiting when
        // the screen is left.
        splash.onBackPressed()
        requestMid = "test-mid"
        executeWaitMidRequests()
        // One second of real sleep plus a looper idle lets the released lookup finish;
        // nextStartedActivity staying null shows its answer opened nothing after back.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
