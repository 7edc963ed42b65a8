/*
 * A heart image that floats up and fades each time start() runs.
 */
package com.cytelix.piaoquanvideoplus.view.widget.floatheart

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import androidx.appcompat.widget.AppCompatImageView

/**
 * A heart that rises and fades out each time start() is called.
 */
class FloatingIv(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    fun start() {
        visibility = View.VISIBLE
        startAnimation(AnimationSet(true).apply {
            // Rises by the view's own height as read when start() runs, so a view with height 0
            // only fades.
            addAnimation(TranslateAnimation(0f, 0f, 0f, -height.toFloat()))
            addAnimation(AlphaAnimation(1f, 0f))
            duration = 800
            // Once the 800 ms are over, fillAfter keeps the heart raised and fully faded.
            fillAfter = true
        })
    }
}
