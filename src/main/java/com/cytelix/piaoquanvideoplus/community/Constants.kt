/*
 * Holds shared UI helpers for the community screens.
 */
package com.cytelix.piaoquanvideoplus.community

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation

object Constants {
    /**
     * The praise button swells once and settles back.
     */
    fun showPraiseAnimation(context: Context, view: View) {
        // Scales to 1.4 times about the view's centre over 150 ms; one REVERSE repeat scales it
        // back, so 300 ms in all.
        view.startAnimation(ScaleAnimation(1f, 1.4f, 1f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 150
            repeatCount = 1
            repeatMode = Animation.REVERSE
        })
    }
}
