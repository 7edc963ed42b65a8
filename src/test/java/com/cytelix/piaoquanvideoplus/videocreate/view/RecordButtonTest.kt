/*
 * Robolectric tests of RecordButton's tap and hold handling, AudioMarkListAdapter's single choice
 * and ScrollTextView's scrolling. Touch events go straight to onTouchEvent, and idle() advances
 * the main looper so delayed posts run on cue. The button's listener records each callback in the
 * shared list calls, which tests clear between gestures so each assertion sees only one gesture.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import com.cytelix.piaoquanvideoplus.bean.Tag
import com.cytelix.piaoquanvideoplus.videocreate.adapter.AudioMarkListAdapter
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordButtonTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<String>()

    /**
     * Adding the button to a FrameLayout gives it a parent, as it would have on screen.
     * checkRecordStatus always answers true.
     */
    private fun button() = RecordButton(context).also {
        FrameLayout(context).addView(it)
        it.setOnGestureListener(object : RecordButton.OnGestureListener {
            override fun onClick() { calls += "click" }
            override fun onUp(close: Boolean, isRecord: Boolean) { calls += "up" }
            override fun onDown() { calls += "down" }
            override fun checkRecordStatus() = true
            override fun cancel() { calls += "cancel" }
        })
    }

    /**
     * Every event sits at x 10 with the same down and event time; only y varies, so moves of 1 or
     * 2 px probe how much jitter a tap tolerates.
     */
    private fun RecordButton.touch(action: Int, y: Float = 10f) =
        onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, y, 0))

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aTapWithJitterIsOneClickAndAHoldIsDownThenUp() {
        val button = button()
        button.touch(MotionEvent.ACTION_DOWN)
        button.touch(MotionEvent.ACTION_MOVE, 11f)
        button.touch(MotionEvent.ACTION_MOVE, 12f)
        button.touch(MotionEvent.ACTION_UP)
        // Running 500 ms after the up gives any delayed callback a chance to appear; the list must
        // still hold just the one click.
        idle(500)
        assertEquals(listOf("click"), calls)

        calls.clear()
        button.touch(MotionEvent.ACTION_DOWN)
        // A 400 ms hold is expected to count as a press rather than a tap, giving down and then
        // up.
        idle(400)
        button.touch(MotionEvent.ACTION_UP)
        assertEquals(listOf("down", "up"), calls)
    }

    @Test
    fun clearingACancelWithNoFingerDownStartsNothing() {
        val button = button()
        // Setting and then clearing a cancel with no touch in progress must not leave the button
        // pressed.
        button.setCancel(true)
        button.setCancel(false)
        assertFalse(button.isDown)
    }

    @Test
    fun aCancelledGestureDoesNotSpoilTheNextOne() {
        val button = button()
        button.touch(MotionEvent.ACTION_DOWN)
        button.touch(MotionEvent.ACTION_CANCEL)
        calls.clear()
        button.touch(MotionEvent.ACTION_DOWN)
        button.touch(MotionEvent.ACTION_UP)
        // The earlier ACTION_CANCEL must not leave state that turns this quick down and up into
        // anything but a click.
        assertEquals(listOf("click"), calls)
    }

    @Test
    fun theTagListKeepsOneChoice() {
        val tags = mutableListOf<IBaseModelEntity>(Tag("流行"), Tag("摇滚"), Tag("民谣"))
        val adapter = AudioMarkListAdapter(tags)
        adapter.setSelectStatus(0)
        adapter.setSelectStatus(2)
        // Choosing index 2 after index 0 clears index 0.
        assertEquals(listOf(false, false, true), tags.map { it.itemStatus.select })
        // Tapping the chosen tag again leaves none chosen.
        adapter.setSelectStatus(2)
        assertEquals(listOf(false, false, false), tags.map { it.itemStatus.select })
    }

    @Test
    fun aLongMusicNameScrolls() {
        val view = ScrollTextView(context)
        view.text = "一首名字很长很长很长很长很长很长很长很长的卡点音乐 - 歌手"
        // The plain ints are MeasureSpecs of mode UNSPECIFIED, since their top bits are zero, with
        // sizes 200 and 50. layout then fixes the view at 200 by 50.
        view.measure(200, 50)
        view.layout(0, 0, 200, 50)
        // The text is wider than 200 px, so it is expected to need scrolling.
        assertTrue(view.isNeedScroll(200))
        view.startScroll()
        idle(1500)
        // Nothing draws the view here, so computeScroll is called by hand to apply the scroll
        // after 1.5 s.
        view.computeScroll()
        assertFalse(view.isPaused)
        assertTrue(view.scrollX > 0)
    }
}
