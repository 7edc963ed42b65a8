/*
 * Lets a nested vertical scroll shrink one attached view from its laid-out height down to half of
 * it, and grow it back, before the scrolling child gets the scroll. attachScrollView records the
 * heights once the view is laid out. onNestedPreScroll then changes that view's layout height by
 * each dy and consumes it. detachScrollView restores the full height and drops the view.
 */
package com.cytelix.piaoquanvideoplus.community.widget.home

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.NestedScrollingParent2
import androidx.recyclerview.widget.RecyclerView

class HomeScrollLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defResAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defResAttr), NestedScrollingParent2 {

    private var mChangedView: View? = null
    private var mMaxHeight = 0
    private var mMinHeight = 0

    /**
     * The heights are read inside post so the view has been measured first. Until that runnable
     * runs, mChangedView is unset and pre-scrolls are ignored. Example: a 400 px view gives max
     * 400 and min 200.
     */
    fun attachScrollView(changedView: View) {
        changedView.post {
            changedView.also {
                mMaxHeight = it.height
                mMinHeight = mMaxHeight / 2
                mChangedView = it
            }
        }
    }

    fun detachScrollView() {
        // A zero mMaxHeight means no height was ever recorded, so there is nothing to restore.
        if (mMaxHeight > 0) {
            mChangedView?.run {
                layoutParams.height = mMaxHeight
                requestLayout()
            }
        }
        mChangedView = null
    }

    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean {
        // The flag must equal vertical exactly, so a scroll that also asks for the horizontal axis
        // is refused.
        return axes == SCROLL_AXIS_VERTICAL
    }

    override fun onNestedScrollAccepted(child: View, target: View, axes: Int, type: Int) {

    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        Log.e("onNestedPreScroll", "target = $target , dy = $dy")
        mChangedView?.let {
            val currentHeight = it.height
            // Positive dy shrinks the view while it is still taller than the minimum. The last
            // step can pass below the minimum: at 210 with dy 30 it becomes 180.
            if (dy > 0) {
                if (currentHeight > mMinHeight) {
                    // Taking the whole dy leaves the child none, so the view shrinks instead of
                    // the list scrolling.
                    consumed[1] = dy
                    it.layoutParams.height = currentHeight - dy
                    it.requestLayout()
                }
            } else {
                if (target is RecyclerView) {
                    // Growth only happens once the RecyclerView is at its top. dy is negative
                    // here, so 200 - (-20) gives 220.
                    if (currentHeight < mMaxHeight && !target.canScrollVertically(-1)) {
                        consumed[1] = dy
                        it.layoutParams.height = currentHeight - dy
                        it.requestLayout()
                    }
                }
            }
        }
    }

    override fun onNestedScroll(
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int
    ) {
    }

    override fun onStopNestedScroll(target: View, type: Int) {

    }
}
