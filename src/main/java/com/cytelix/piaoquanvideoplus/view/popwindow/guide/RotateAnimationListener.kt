package com.cytelix.piaoquanvideoplus.view.popwindow.guide

import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import kotlin.jvm.internal.Ref

/**
 * Plays the rotate guide over and over while the dialog shows: the upright phone turns, the phone
 * on its side with the play icon takes its place, then the turn starts again.
 */
class RotateAnimationListener(
    private val dialog: GuideRotateDialog,
    private val phoneLayout: RelativeLayout,
    private val horizonPhoneLayout: RelativeLayout,
    private val playIcon: ImageView,
    private val rotateCount: Ref.IntRef,
    private val rotateAnimation: RotateAnimation
) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {
    }

    override fun onAnimationEnd(animation: Animation?) {
        // INVISIBLE keeps the upright phone's space, so nothing around it shifts while it is
        // hidden.
        phoneLayout.visibility = View.INVISIBLE
        horizonPhoneLayout.visibility = View.VISIBLE
        playIcon.visibility = View.VISIBLE
        // Counts finished turns; the count does not change the loop.
        rotateCount.element++
        phoneLayout.postDelayed({
            // Checked after the 800 ms wait, so the loop ends once the dialog is dismissed.
            if (dialog.isShowing) {
                phoneLayout.visibility = View.VISIBLE
                horizonPhoneLayout.visibility = View.GONE
                playIcon.visibility = View.GONE
                phoneLayout.startAnimation(rotateAnimation)
            }
        }, 800)
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }
}
