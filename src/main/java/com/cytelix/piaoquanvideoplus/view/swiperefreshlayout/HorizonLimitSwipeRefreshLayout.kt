/*
 * SwipeRefreshLayout that declines to intercept a gesture once the finger has moved sideways more
 * than the system touch slop from where it went down, so horizontal swipes reach the child views.
 * The X recorded at ACTION_DOWN is compared on each ACTION_MOVE.
 */
package com.cytelix.piaoquanvideoplus.view.swiperefreshlayout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

class HorizonLimitSwipeRefreshLayout: SwipeRefreshLayout {
    private var mLastDownX: Float = 0.toFloat()
    private var mTouchSlop: Int = 0

    constructor(context: Context) : super(context) {
        mTouchSlop = ViewConfiguration.get(getContext()).scaledTouchSlop
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mTouchSlop = ViewConfiguration.get(getContext()).scaledTouchSlop
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {

        val curX = ev.getX()

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> mLastDownX = curX
            // For example, with a slop of 16 px and a down at x=100, a move to x=117 gives 17 >
            // 16, so it returns false and skips super; a move to x=110 still goes to super.
            MotionEvent.ACTION_MOVE -> if (mTouchSlop < abs(curX - mLastDownX)) {
                //如果触摸点横向移动距离超过mTouchSlop，不拦截此事件
                return false
            }
        }

        return super.onInterceptTouchEvent(ev)
    }
}
