package com.cytelix.piaoquanvideoplus.videocreate.view.cardpoint

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.cytelix.piaoquanvideoplus.util.dp

/**
 * The music as a bar with the clip window on it (ms). Dragging the window's front (1) or back (2)
 * edge moves that edge, keeping the window between min and max long; the new window is reported
 * when the finger lifts. A tap elsewhere seeks the music to the time under it. The play position
 * is drawn as a line.
 */
class CardPointMusicTimeLineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    /**
     * fromEvent is 0 when setMusicDuration sets the window; otherwise it is the edge that was
     * dragged, 1 or 2.
     */
    interface MusicTimeLineListener {
        fun onStartTimeAndDurationUpdate(startTime: Long, clipDuration: Long, fromEvent: Int)
        fun onSeekTime(seekTime: Long)
    }

    var musicTimeLineListener: MusicTimeLineListener? = null

    /** The play position (ms in the music); may be set from any thread. */
    var currentPlayTime = 0L
        set(value) {
            field = value
            postInvalidate()
        }

    private var musicDuration = 0L
    private var startTime = 0L
    private var clipDuration = 0L
    private var max = 0L
    private var min = 0L
    /**
     * 0 when no edge is held, 1 for the front edge, 2 for the back; chosen on the press and
     * cleared on lift or cancel.
     */
    private var dragging = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Sets the music and the first window, which is reported at once (fromEvent 0).
     */
    fun setMusicDuration(musicDuration: Long, startTime: Long, clipDuration: Long, max: Long, min: Long) {
        this.musicDuration = musicDuration
        // max is capped first and min is then capped by max, so every coerceIn range below has its
        // low end at or under its high end. For example, music 30000 with max 60000, min 5000 and
        // clip 40000 gives max 30000, clip 30000 and startTime 0.
        this.max = minOf(max, musicDuration)
        this.min = minOf(min, this.max)
        this.clipDuration = clipDuration.coerceIn(this.min, this.max)
        this.startTime = startTime.coerceIn(0, musicDuration - this.clipDuration)
        invalidate()
        musicTimeLineListener?.onStartTimeAndDurationUpdate(this.startTime, this.clipDuration, 0)
    }

    /**
     * Width 0 before layout maps every x to 0; a finger past either end maps to 0 or
     * musicDuration.
     */
    private fun timeAt(x: Float) = if (width == 0) 0L else (x / width * musicDuration).toLong().coerceIn(0, musicDuration)

    private fun xOf(time: Long) = if (musicDuration == 0L) 0f else time * width.toFloat() / musicDuration

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // This is taken before the move, so dragging the front edge keeps this back edge where it
        // was.
        val end = startTime + clipDuration
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val slop = 24.dp
                dragging = when {
                    // The front edge is tested first, so it wins when a short window puts both
                    // edges within reach.
                    Math.abs(event.x - xOf(startTime)) <= slop -> 1
                    Math.abs(event.x - xOf(end)) <= slop -> 2
                    else -> 0
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val time = timeAt(event.x)
                if (dragging == 1) {
                    // Keeps start at 0 or later and the window between min and max long. For
                    // example, end 20000, max 15000 and min 3000 allow starts from 5000 to 17000.
                    startTime = time.coerceIn(maxOf(0, end - max), end - min)
                    clipDuration = end - startTime
                } else if (dragging == 2) {
                    // The back edge stays at least min and at most max past start, and never past
                    // the end of the music.
                    clipDuration = time.coerceIn(startTime + min, minOf(startTime + max, musicDuration)) - startTime
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging != 0) musicTimeLineListener?.onStartTimeAndDurationUpdate(startTime, clipDuration, dragging)
                else if (event.action == MotionEvent.ACTION_UP) musicTimeLineListener?.onSeekTime(timeAt(event.x))
                dragging = 0
            }
        }
        // Always true, so the view keeps getting the moves and the lift after a press.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        paint.color = Color.parseColor("#33FFFFFF")
        canvas.drawRect(0f, h / 3, width.toFloat(), h * 2 / 3, paint)
        paint.color = Color.parseColor("#FF2D55")
        canvas.drawRect(xOf(startTime), 0f, xOf(startTime + clipDuration), h, paint)
        paint.color = Color.WHITE
        val x = xOf(currentPlayTime)
        canvas.drawRect(x - 1.dp, 0f, x + 1.dp, h, paint)
    }
}
