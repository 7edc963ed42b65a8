/*
 * Clips the layout and all its children to a rounded rectangle through the view's outline.
 */
package com.cytelix.piaoquanvideoplus.view.widget.rclayout

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.RelativeLayout
import com.cytelix.piaoquanvideoplus.util.dp

/**
 * A RelativeLayout whose content is clipped to round corners.
 */
class RCRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * 12 dp, turned into pixels once when the view is built.
     */
    private val cornerRadius = 12.dp.toFloat()

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Uses the view's width and height at the moment the outline is asked for.
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
            }
        }
        // Without this the outline only shapes the shadow, and children would not be cut at the
        // corners.
        clipToOutline = true
    }
}
