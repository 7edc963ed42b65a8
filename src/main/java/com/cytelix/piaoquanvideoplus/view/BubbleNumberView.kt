/*
 * Shows a number as white centred text on a rounded badge in the theme colour. The badge stays
 * hidden until showBadge gets text. Callers set the text size, and set the padding in dp.
 */
package com.cytelix.piaoquanvideoplus.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.cytelix.piaoquanvideoplus.R

/**
 * A red rounded badge with a number; showBadge(null) hides it.
 */
class BubbleNumberView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
            // The radius is larger than the badge's height, so both ends are fully round.
            cornerRadius = 100f
            setColor(ContextCompat.getColor(context, R.color.theme_color))
        }
        visibility = GONE
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    fun showBadge(text: String?) {
        this.text = text
        // An empty string hides the badge, just as null does.
        visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }

    fun setBadgeTextSize(sp: Int) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.toFloat())
    }

    /**
     * The padding above and below the number; the sides get twice as much.
     */
    fun setMarginVertical(dp: Int) {
        // For example, 2 gives 4 dp on each side and 2 dp above and below, each multiplied by the
        // screen density and truncated to whole pixels.
        setPadding(dp(dp * 2), dp(dp), dp(dp * 2), dp(dp))
    }
}
