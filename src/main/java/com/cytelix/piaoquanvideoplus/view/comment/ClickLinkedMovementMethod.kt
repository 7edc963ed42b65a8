package com.cytelix.piaoquanvideoplus.view.comment

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * Lets the clickable spans of a text take their taps; a tap elsewhere on the text is a tap on the
 * nearest clickable view around it (a list card, say), as if the text were not clickable.
 */
class ClickLinkedMovementMethod private constructor() : LinkMovementMethod() {
    companion object {
        private val instance = ClickLinkedMovementMethod()

        fun getInstance() = instance
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val layout = widget.layout ?: return false
        // The touch point in layout coordinates: padding taken off, scroll added.
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val line = layout.getLineForVertical(y)
        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        // The offset snaps to the nearest character even in blank space past a line, so a span
        // counts only when the touch is over the line's text.
        val onText = y >= 0 && y < layout.height && x >= layout.getLineLeft(line) && x < layout.getLineRight(line)
        val span = buffer.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()?.takeIf { onText }
        if (event.action == MotionEvent.ACTION_UP) {
            if (span != null) span.onClick(widget)
            else generateSequence(widget.parent as? View) { it.parent as? View }.firstOrNull { it.isClickable }?.performClick()
        }
        // The event is consumed only over a span.
        return span != null
    }
}
