/*
 * Draws an image inside text so that it sits centred on the font's height.
 */
package com.cytelix.piaoquanvideoplus.view.widget.span

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ImageSpan
import androidx.annotation.DrawableRes

/**
 * An image in a line of text, centred on the text's height.
 */
class SingleCenterAlignImageSpan(context: Context, @DrawableRes res: Int) : ImageSpan(context, res) {

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val fm = paint.fontMetricsInt
        canvas.save()
        // Centres the image on the font's middle. For example, with baseline 100, ascent -30,
        // descent 10 and an image 20 high, the middle is 90 and the image's top is at 80.
        canvas.translate(x, (y + (fm.ascent + fm.descent) / 2 - drawable.bounds.height() / 2).toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }
}
