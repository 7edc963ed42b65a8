/*
 * Animates four bars while started. start posts one tick, and each tick advances frame, redraws
 * and reposts itself every 150 ms only while isStart holds.
 */
package com.cytelix.piaoquanvideoplus.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Columns that rise and fall while a music plays.
 */
class AudioColumnView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF2D55") }
    private var frame = 0
    var isStart = false
        private set

    private val tick = object : Runnable {
        override fun run() {
            frame++
            invalidate()
            if (isStart) postDelayed(this, 150)
        }
    }

    fun start() {
        if (isStart) return
        isStart = true
        post(tick)
    }

    fun stop() {
        isStart = false
        removeCallbacks(tick)
    }

    override fun onDraw(canvas: Canvas) {
        val columns = 4
        // The width is split into seven equal slots: four bars with a gap between each pair.
        val w = width / (columns * 2f - 1)
        for (i in 0 until columns) {
            // Each bar cycles through five heights from 0.3 to 1.0 of the view. For example, with
            // frame 0, bar 1 uses (0+3)%5 = 3, which gives 0.3+0.7*0.75 = 0.825.
            val level = 0.3f + 0.7f * (((frame + i * 3) % 5) / 4f)
            canvas.drawRect(i * 2 * w, height * (1 - level), i * 2 * w + w, height.toFloat(), paint)
        }
    }
}
