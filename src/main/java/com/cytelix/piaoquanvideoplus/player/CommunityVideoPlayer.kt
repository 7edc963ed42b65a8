package com.cytelix.piaoquanvideoplus.player

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * The video page's player: taps on the video go to CommunityVideoGestureListener, so a single tap
 * shows or hides the controls and a double tap pauses or resumes.
 */
class CommunityVideoPlayer(context: Context, attr: AttributeSet?) : BasePlayer(context, attr) {

    private val gestureDetector = GestureDetector(context, CommunityVideoGestureListener(this))

    override fun init(context: Context) {
        super.init(context)
        // The cover lies over the video until the first frame, so it takes the taps meanwhile.
        mThumbImageViewLayout.setOnTouchListener(this)
    }

    override fun getContentView(): View? = null

    override fun getContentLayoutId(): Int = 0

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        return true
    }
}
