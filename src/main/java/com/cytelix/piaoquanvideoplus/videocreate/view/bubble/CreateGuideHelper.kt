package com.cytelix.piaoquanvideoplus.videocreate.view.bubble

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes

/**
 * Guide bubbles: a picture laid over the screen beside an anchor view; a tap on it takes it away
 * and runs the bubble's action.
 */
class CreateGuideHelper {
    companion object {
        enum class Direction { Top, Bottom }

        /**
         * Shows the bubble image above (Top) or below (Bottom) this view, over decorView.
         */
        fun View.attach(decorView: View, @DrawableRes imageRes: Int, direction: Direction, onClick: () -> Unit) {
            val anchor = this
            val bubble = ImageView(context).apply { setImageResource(imageRes) }
            bubble.setOnClickListener {
                (bubble.parent as? ViewGroup)?.removeView(bubble)
                onClick()
            }
            (decorView as ViewGroup).addView(bubble, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Posted so the bubble's height is known after layout; the anchor's position is read
            // then too.
            bubble.post {
                val anchorAt = IntArray(2).also { anchor.getLocationInWindow(it) }
                bubble.x = anchorAt[0].toFloat()
                // Window coordinates are used directly as positions inside decorView.
                bubble.y = if (direction == Direction.Top) anchorAt[1] - bubble.height.toFloat() else anchorAt[1] + anchor.height.toFloat()
            }
        }

        /**
         * Without this the extension and this function would have the same JVM signature and
         * clash.
         */
        @JvmName("attachTo")
        fun attach(anchor: View, decorView: View, @DrawableRes imageRes: Int, direction: Direction, onClick: () -> Unit) =
            anchor.attach(decorView, imageRes, direction, onClick)
    }
}
