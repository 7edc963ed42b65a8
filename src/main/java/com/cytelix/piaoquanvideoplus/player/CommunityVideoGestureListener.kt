/*
 * Passes gestures on to the player: every double tap goes to onTouchDoubleUp, while a confirmed
 * single tap toggles the UI only when no position, volume or brightness drag is active.
 */
package com.cytelix.piaoquanvideoplus.player

import android.view.GestureDetector
import android.view.MotionEvent

class CommunityVideoGestureListener(private val player: CommunityVideoPlayer) : GestureDetector.SimpleOnGestureListener() {


    override fun onDoubleTap(e: MotionEvent): Boolean {
        player.onTouchDoubleUp(e)
        return super.onDoubleTap(e)
    }


    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        if (!player.mChangePosition && !player.mChangeVolume && !player.mBrightness) {
            player.onClickUiToggle()
        }
        return super.onSingleTapConfirmed(e)
    }


}
