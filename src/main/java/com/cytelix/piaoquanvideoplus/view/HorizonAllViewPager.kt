package com.cytelix.piaoquanvideoplus.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * A pager that leaves horizontal drags to children marked AlwaysScrollInViewPager, so a
 * sideways list inside a page scrolls instead of turning the page.
 */
class HorizonAllViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    interface AlwaysScrollInViewPager

    /**
     * checkV is false for the pager itself, so only a marked child claims the drag, whatever its
     * direction.
     */
    override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean =
        (checkV && v is AlwaysScrollInViewPager) || super.canScroll(v, checkV, dx, x, y)
}
