/*
 * Robolectric tests that show each guide dialog and bottom sheet on the app context and drive them
 * by clicks, EventBus posts and the passage of time. idle() steps the main looper 10 ms at a time,
 * so animation frames and delayed posts run in order. The sheets hand each chosen item to a
 * callback that appends to picked, which is checked at the end in click order.
 */
package com.cytelix.piaoquanvideoplus.view.popwindow

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.bean.VideoUser
import com.cytelix.piaoquanvideoplus.common.FullScreenEvent
import com.cytelix.piaoquanvideoplus.musicvideoplus.user.view.VideoMoreOptionsWindow
import com.cytelix.piaoquanvideoplus.view.popwindow.guide.GuideDoubleTapDialog
import com.cytelix.piaoquanvideoplus.view.popwindow.guide.GuideRotateDialog
import com.cytelix.piaoquanvideoplus.view.popwindow.guide.GuideSingleTapDialog
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The guides and sheets that no screen shows yet, each alone.
 */
class GuidesAndSheetsTest : AppTest() {
    /** Lets ms pass frame by frame, so the animations run. */
    private fun idle(ms: Long) = repeat((ms / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }

    @Test
    fun doubleTapGuideTapsTwiceShowsTheHeartAndClosesItself() {
        // The heart starts hidden. After 3 s of animation it is shown, and by then the dialog has
        // dismissed itself.
        val guide = GuideDoubleTapDialog(app).apply { show() }
        assertEquals(View.GONE, guide.findViewById<View>(R.id.heart_layout).visibility)
        idle(3000)
        assertEquals(View.VISIBLE, guide.findViewById<View>(R.id.heart_layout).visibility)
        assertFalse(guide.isShowing)
    }

    @Test
    fun guidesPlayUntilATapOrFullScreenClosesThem() {
        // Constructor references typed as (Context) -> Dialog let the same close checks run on all
        // three guides.
        for (make in listOf<(Context) -> Dialog>(::GuideDoubleTapDialog, ::GuideSingleTapDialog, ::GuideRotateDialog)) {
            val byTap = make(app).apply { show() }
            byTap.findViewById<View>(R.id.root_view).performClick()
            assertFalse(byTap.isShowing)
            val byFullScreen = make(app).apply { show() }
            // Only FullScreenEvent(true) closes a guide; posting false leaves it showing.
            EventBus.getDefault().post(FullScreenEvent(false))
            assertTrue(byFullScreen.isShowing)
            EventBus.getDefault().post(FullScreenEvent(true))
            assertFalse(byFullScreen.isShowing)
        }
        // The single-tap and rotate guides go round and round.
        val single = GuideSingleTapDialog(app).apply { show() }
        val rotate = GuideRotateDialog(app).apply { show() }
        // After 5 s both looping guides are still open.
        idle(5000)
        assertTrue(single.isShowing && rotate.isShowing)
        // Each round ends showing the tap point and the turned phone again.
        val ends = listOf(single.findViewById<View>(R.id.guide_point), rotate.findViewById<View>(R.id.horizon_phone_layout))
        // Hiding the end views by hand and waiting 2 s shows that another round has run and set
        // them visible again.
        ends.forEach { it.visibility = View.INVISIBLE }
        idle(2000)
        assertTrue(ends.all { it.visibility == View.VISIBLE })
    }

    @Test
    fun sheetsHandOnTheirItemAndClose() {
        val picked = mutableListOf<Any>()
        // The sheet is built for one's own video with showUnInterest false.
        val mine = VideoMoreWindow(app, VideoBean(id = 1, user = VideoUser(uid = 1)), showUnInterest = false, isMyVideoList = true) { picked.add(it) }
        mine.show()
        val items = listOf(R.id.report, R.id.favorite, R.id.un_interest, R.id.follow, R.id.subscribe, R.id.edit_video, R.id.delete_video)
        // Of the seven items, only favorite, edit and delete are expected to be visible.
        assertEquals(listOf(R.id.favorite, R.id.edit_video, R.id.delete_video),
            items.filter { mine.contentView.findViewById<View>(it).visibility == View.VISIBLE })
        mine.contentView.findViewById<View>(R.id.edit_video).performClick()
        // The sheet is a Dialog, so the latest dialog is the sheet, and tapping an item closes it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The sheet is shown again because the edit tap closed it.
        mine.show()
        mine.contentView.findViewById<View>(R.id.delete_video).performClick()
        // The logout tap hands on "logout" through the lambda.
        MineSettingMoreWindow(app) { picked.add("logout") }.apply { show() }.contentView.findViewById<View>(R.id.logout_layout).performClick()
        val options = VideoMoreOptionsWindow(app, true, object : VideoMoreOptionsWindow.VideoMoreOptionListener {
            override fun onDelete() {
                picked.add("delete")
            }
        })
        options.show()
        options.contentView.findViewById<View>(R.id.delete).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The order here is the order of the taps: the first sheet's edit and delete items, then
        // logout, then delete.
        assertEquals(listOf<Any>(6, 7, "logout", "delete"), picked)
        options.show()
        // Cancel is checked only for closing the sheet; picked is not looked at again.
        options.contentView.findViewById<View>(R.id.cancel).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
