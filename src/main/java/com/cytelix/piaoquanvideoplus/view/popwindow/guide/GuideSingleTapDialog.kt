/*
 * A transparent single-tap guide dialog. onCreate registers with EventBus and starts a shrinking
 * finger animation. Its listener receives the hidden point view, the finger, a counter and the
 * animation. A tap on the root view or outside, or a full-screen event, closes the dialog, and
 * dismiss unregisters it.
 */
package com.cytelix.piaoquanvideoplus.view.popwindow.guide

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.common.FullScreenEvent
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class GuideSingleTapDialog(context: Context) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        setContentView(R.layout.layout_dialog_single_tap_guide)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCanceledOnTouchOutside(true)
        findViewById<LinearLayout>(com.cytelix.community.R.id.root_view).setOnClickListener{
            dismiss()
        }

        val guidePoint = findViewById<ImageView>(R.id.guide_point)
        val guideFingerImage = findViewById<ImageView>(R.id.guide_finger_image)
        // The point view starts hidden, and only the listener receives it.
        guidePoint.visibility = View.GONE
        val animationTime = Ref.IntRef()
        animationTime.element = 1
        // Shrinks to 80% about the top-left corner over 500 ms, slower than the 300 ms double-tap
        // version.
        val scaleAnimation = ScaleAnimation(1f,0.8f,1f,0.8f,Animation
            .RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF,0f)
        scaleAnimation.duration = 500
        scaleAnimation.setAnimationListener(SingleTapAnimationListener(this,guidePoint,guideFingerImage,animationTime,scaleAnimation))
        guideFingerImage.startAnimation(scaleAnimation)

    }

    /**
     * Does nothing while the dialog is not showing. A full-screen event closes it.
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

    /**
     * Unregistering after closing stops the bus from delivering further events to this dialog.
     */
    override fun dismiss() {
        super.dismiss()
        EventBus.getDefault().unregister(this)
    }
}
