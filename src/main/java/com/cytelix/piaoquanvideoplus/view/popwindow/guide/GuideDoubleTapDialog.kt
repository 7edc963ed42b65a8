/*
 * A transparent guide dialog that plays a shrinking finger animation as a double-tap hint. It
 * closes on a tap on the root view, a tap outside, or a full-screen event. onCreate registers with
 * EventBus and starts the animation. It hands the views, a counter and the animation itself to
 * DoubleTapAnimationListener. dismiss unregisters from EventBus and clears the handler.
 */
package com.cytelix.piaoquanvideoplus.view.popwindow.guide

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.common.FullScreenEvent
import com.cytelix.piaoquanvideoplus.view.widget.floatheart.FloatingIv
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class GuideDoubleTapDialog(context: Context) : Dialog(context) {

    /**
     * The handler is bound to the constructing thread's looper. dismiss removes every callback and
     * message queued on it.
     */
    val mDismissHanlder = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        setContentView(R.layout.layout_dialog_double_tap_guide)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCanceledOnTouchOutside(true)
        val guidePoint = findViewById<ImageView>(R.id.guide_point)
        val guideFingerImage = findViewById<ImageView>(R.id.guide_finger_image)
        val tapLayout = findViewById<LinearLayout>(R.id.tap_layout)
        val heartLayout = findViewById<LinearLayout>(R.id.heart_layout)
        val guideHeart = findViewById<FloatingIv>(R.id.guide_heart)

        findViewById<RelativeLayout>(com.cytelix.community.R.id.root_view).setOnClickListener {
            dismiss()
        }
        guidePoint.visibility = View.GONE
        // IntRef is a mutable box shared with the listener and starts at 1, so any change the
        // listener makes carries across its callbacks.
        val animationTime = Ref.IntRef()
        animationTime.element = 1
        // Scales from full size to 80% around the top-left corner over 300 ms. For example, a 100
        // px wide finger ends 80 px wide, pinned at its left edge.
        val scaleAnimation = ScaleAnimation(1f,0.8f,1f,0.8f,Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF,0f)
        scaleAnimation.duration = 300
        scaleAnimation.setAnimationListener(DoubleTapAnimationListener(
            dialog = this,
            guidePoint = guidePoint,
            guideFingerImage = guideFingerImage,
            animationTime = animationTime,
            scaleAnimation = scaleAnimation,
            tapLayout = tapLayout,
            heartLayout = heartLayout,
            guideHeart = guideHeart
        )
        )
        guideFingerImage.startAnimation(scaleAnimation)

    }



    /**
     * Events that arrive while the dialog is hidden are ignored. A full-screen event closes the
     * guide.
     */
    @Subscribe
    fun onFullScreenEvent(fullScreenEvent: FullScreenEvent){
        if (!isShowing){
            return
        }
        if (fullScreenEvent.isFull()){
            dismiss()
        }
    }

    override fun dismiss() {
        super.dismiss()
        EventBus.getDefault().unregister(this)
        // Runs after unregistering, so nothing queued on the handler runs once the dialog is
        // dismissed.
        mDismissHanlder.removeCallbacksAndMessages(null)
    }
}
