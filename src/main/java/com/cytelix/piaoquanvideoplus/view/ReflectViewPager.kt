package com.cytelix.piaoquanvideoplus.view

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager whose fling thresholds are cut to a tenth of the stock values when it is first
 * attached, so quick short swipes change page.
 */
class ReflectViewPager: ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var thresholdsScaled = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A later attach keeps the thresholds already scaled.
        if (thresholdsScaled) return
        thresholdsScaled = true
        // Scale ViewPager's private fling thresholds down to a tenth so shorter, slower swipes turn the page
        var fieldFlingDistance = ViewPager::class.java.getDeclaredField("mFlingDistance")
        fieldFlingDistance.isAccessible = true
        var valueFlingDistance = fieldFlingDistance.get(this)
        // The reflected field is read as Any, so the type check keeps a non-Int value from being
        // scaled.
        if(valueFlingDistance is  Int) {
            fieldFlingDistance.set(this, (0.1f * valueFlingDistance).toInt())
        }

        // Same scaling for the velocity threshold; truncation means a stock value under 10 becomes
        // 0.
        var fieldMinVelocity = ViewPager::class.java.getDeclaredField("mMinimumVelocity")
        fieldMinVelocity.isAccessible = true
        var valueMinVelocity = fieldMinVelocity.get(this)
        if (valueMinVelocity is Int) {
            fieldMinVelocity.set(this, (0.1f * valueMinVelocity).toInt())
        }
    }
}
