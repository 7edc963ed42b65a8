/*
 * Fills a TextView with an optional topic prefix followed by a title. The prefix is an icon, then
 * the blue topic name, and the whole prefix is one clickable span. The title is grey text. The
 * text is set with a movement method so taps reach the span, and the view is hidden when there is
 * nothing to show.
 */
package com.cytelix.piaoquanvideoplus.community.bean

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.annotation.DrawableRes

import com.cytelix.piaoquanvideoplus.view.comment.ClickLinkedMovementMethod
import com.cytelix.piaoquanvideoplus.view.widget.span.SingleCenterAlignImageSpan

fun buildTopicText(
        context: Context,
        topicInfo: TopicInfo?,
        titleContent: String?,
        textView: TextView,
        @DrawableRes topicIconRes: Int,
        goneIfEmpty: Boolean = true,
        checkTopicStatus: Boolean = false) {
    // The view is hidden only when there is no topic, the title is null or empty, and goneIfEmpty
    // is true; with goneIfEmpty false, an empty view stays visible.
    if (topicInfo == null && (titleContent.isNullOrEmpty()) && goneIfEmpty) {
        textView.visibility = View.GONE
        return
    }
    // The view is set visible again because an earlier call may have set it to GONE.
    textView.visibility = View.VISIBLE
    val spannableStringBuilder = SpannableStringBuilder()

    if (topicInfo != null) {
        // The "#" only holds the place that the image span at index 0..1 draws over, so the icon
        // is shown in place of the character.
        spannableStringBuilder.append("#")
        spannableStringBuilder.setSpan(
                SingleCenterAlignImageSpan(context, topicIconRes), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The two trailing spaces put a gap between the topic and the title, and the blue span set
        // next leaves them out.
        spannableStringBuilder.append("${topicInfo.name}  ")
        // The blue span covers only the name, not the two trailing spaces: for name "ab", the text
        // "#ab  " has length 5, so the span runs 1..3.
        spannableStringBuilder.setSpan(ForegroundColorSpan(Color.parseColor("#2782D7")), spannableStringBuilder.length - 2 - topicInfo.name.length, spannableStringBuilder.length - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The clickable span runs from 0 to the end of the prefix, so the icon, the name and the
        // spaces all open the topic, but the title does not.
        spannableStringBuilder.setSpan(
                TopicClickableSpan(
                        topicInfo, spannableStringBuilder, context, topicIconRes, checkTopicStatus, topicInfo
                ), 0, spannableStringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    // A null title becomes empty, so the grey span below then covers a zero-length range at the
    // end.
    val safeTitle = titleContent ?: ""

    spannableStringBuilder.append(safeTitle)
    // For prefix "#ab  " and title "hi", the length is 7 and the span runs 5..7. Being inclusive
    // at the end, it would also colour any text added later.
    spannableStringBuilder.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), spannableStringBuilder.length - safeTitle.length, spannableStringBuilder.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

    textView.text = spannableStringBuilder
    // Without a movement method that handles links, the TextView would not pass taps to the
    // clickable span set above.
    textView.movementMethod = ClickLinkedMovementMethod.getInstance()
}
