package com.cytelix.piaoquanvideoplus.view.popwindow.guide

import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import kotlin.jvm.internal.Ref

/**
 * Plays the single-tap guide over and over while the dialog shows: the finger presses, the point
 * shows under it, and after a pause the finger presses again.
 */
class SingleTapAnimationListener(
    private val dialog: GuideSingleTapDialog,
    private val guidePoint: ImageView,
    private val guideFingerImage: ImageView,
    private val animationTime: Ref.IntRef,
    private val scaleAnimation: ScaleAnimation
) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {
        // The point hides while the finger presses.
        guidePoint.visibility = View.GONE
    }

    override fun onAnimationEnd(animation: Animation?) {
        guidePoint.visibility = View.VISIBLE
        // Counts presses with no limit; the loop stops only when the dialog is not showing 500 ms
        // after a press.
        animationTime.element++
        guideFingerImage.postDelayed({ if (dialog.isShowing) guideFingerImage.startAnimation(scaleAnimation) }, 500)
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }
}
