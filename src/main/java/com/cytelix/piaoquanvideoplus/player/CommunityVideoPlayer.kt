package com.cytelix.piaoquanvideoplus.player

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.cytelix.piaoquanvideoplus.common.favoriteVideo
import com.cytelix.piaoquanvideoplus.common.setDoubleTapGuideKnown
import com.cytelix.piaoquanvideoplus.util.doAfterLogin

/**
 * The video page's player: taps on the video go to CommunityVideoGestureListener, so a single tap
 * shows or hides the controls and a double tap favourites the video.
 */
class CommunityVideoPlayer(context: Context, attr: AttributeSet?) : BasePlayer(context, attr) {

    /**
     * The detector keeps state between events, so one instance has to see every touch for a double
     * tap to be told apart from two single taps.
     */
    private val gestureDetector = GestureDetector(context, CommunityVideoGestureListener(this))

    override fun init(context: Context) {
        super.init(context)
        // The cover lies over the video until the first frame, so it takes the taps meanwhile.
        mThumbImageViewLayout.setOnTouchListener(this)
    }

    override fun getContentView(): View? = null

    override fun getContentLayoutId(): Int = 0

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        // The detector gets every event, whichever of this view or the cover was touched.
        gestureDetector.onTouchEvent(event)
        // Consuming even the down event keeps the rest of each gesture coming here, which the
        // detector needs in order to spot a double tap.
        return true
    }

    /**
     * Favourites the video (never unfavourites, never pauses). The viewer knows the gesture now, so
     * its guide is not shown any more.
     */
    fun onTouchDoubleUp(e: MotionEvent) {
        // This runs before the login check, so the guide is gone even when the viewer then backs
        // out of the login.
        setDoubleTapGuideKnown(context)
        doAfterLogin(context) { favoriteVideo(context, mVideoBean) }
    }
}
