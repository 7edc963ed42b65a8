package com.cytelix.piaoquanvideoplus.view

import androidx.viewpager.widget.ViewPager

/**
 * A page change listener whose callbacks do nothing until overridden.
 */
open class OnPageChangeListenerAdapter : ViewPager.OnPageChangeListener {
    /**
     * Subclasses override only the callbacks they need; the rest stay empty.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
