/*
 * A transparent guide dialog that turns a phone layout through 90 degrees. It closes on a tap on
 * the root view, a tap outside, or a full-screen event. onCreate registers with EventBus, then
 * hands both phone layouts, the play icon, a counter and the animation to RotateAnimationListener.
 * dismiss unregisters from EventBus.
 */
package com.cytelix.piaoquanvideoplus.view.popwindow.guide

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.common.FullScreenEvent
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class GuideRotateDialog(context: Context):Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        setContentView(R.layout.layout_dialog_rotate_guide)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCanceledOnTouchOutside(true)
        findViewById<LinearLayout>(com.cytelix.community.R.id.root_view).setOnClickListener{
            dismiss()
        }
        val phoneLayout = findViewById<RelativeLayout>(R.id.phone_layout)
        val horizonPhoneLayout = findViewById<RelativeLayout>(R.id.horizon_phone_layout)
        val playIcon = findViewById<ImageView>(R.id.play_icon)
        val rotateArrowImage = findViewById<ImageView>(R.id.rotate_arrow_image)
        // The counter starts at 1 in a mutable box that the listener shares.
        val rotateCount = Ref.IntRef()
        rotateCount.element = 1
        // Turns from 0 to 90 degrees clockwise about the view's bottom-right corner over one
        // second.
        val rotateAnimation = RotateAnimation(0F,90F,Animation.RELATIVE_TO_SELF, 1f, Animation
            .RELATIVE_TO_SELF, 1f)
        rotateAnimation.duration = 1000
        rotateAnimation.setAnimationListener(RotateAnimationListener(this,phoneLayout,horizonPhoneLayout,playIcon,rotateCount,rotateAnimation))
        phoneLayout.startAnimation(rotateAnimation)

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
     * Unregisters after closing, pairing the register call in onCreate.
     */
    override fun dismiss() {
        super.dismiss()
        EventBus.getDefault().unregister(this)
    }

}
