/*
 * Drives the double-tap guide from the ends of the finger's scale animation. A counter shared with
 * the dialog decides whether the press is replayed or the heart is shown. The replay and the
 * closing are both posted on the dialog's handler.
 */
package com.cytelix.piaoquanvideoplus.view.popwindow.guide

import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import com.cytelix.piaoquanvideoplus.view.widget.floatheart.FloatingIv
import kotlin.jvm.internal.Ref

/**
 * Plays the double-tap guide: the finger taps twice (the point shows under it at each press), then
 * a heart rises and the dialog closes itself through its dismiss handler.
 */
class DoubleTapAnimationListener(
    private val dialog: GuideDoubleTapDialog,
    private val guidePoint: ImageView,
    private val guideFingerImage: ImageView,
    private val animationTime: Ref.IntRef,
    private val scaleAnimation: ScaleAnimation,
    private val tapLayout: LinearLayout,
    private val heartLayout: LinearLayout,
    private val guideHeart: FloatingIv
) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {
        // The point is hidden while the finger presses and shows again when the press ends.
        guidePoint.visibility = View.GONE
    }

    override fun onAnimationEnd(animation: Animation?) {
        guidePoint.visibility = View.VISIBLE
        // While the counter is below 2, each end bumps it and replays the press 100 ms later. For
        // example, 1 becomes 2 and the finger presses once more, and the end after that shows the
        // heart.
        if (animationTime.element < 2) {
            animationTime.element++
            dialog.mDismissHanlder.postDelayed({ guideFingerImage.startAnimation(scaleAnimation) }, 100)
            return
        }
        // The tap row gives way to the heart row before the heart rises, and the dialog closes
        // 1000 ms later.
        tapLayout.visibility = View.GONE
        heartLayout.visibility = View.VISIBLE
        guideHeart.start()
        dialog.mDismissHanlder.postDelayed({ dialog.dismiss() }, 1000)
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }
}
