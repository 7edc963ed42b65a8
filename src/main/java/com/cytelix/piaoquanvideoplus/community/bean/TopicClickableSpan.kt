/*
 * Makes the topic part of a text clickable and styles it as a blue link with no underline. When
 * clicked, it opens the topic detail screen, or with status checking on, opens it only for a topic
 * that is available.
 */
package com.cytelix.piaoquanvideoplus.community.bean

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.community.activity.TopicDetailActivity

class TopicClickableSpan(
        private val info: TopicInfo,
        private val spannableStringBuilder: SpannableStringBuilder,
        private val context: Context,
        @DrawableRes private val topicIconRes: Int,
        private val checkTopicStatus: Boolean,
        private val topicInfo: TopicInfo,
) : ClickableSpan() {
    /**
     * In buildTopicText, info and topicInfo are the same object: info is the topic that is opened,
     * and topicInfo is the one whose availability is checked.
     */
    override fun onClick(widget: View) {
        if (checkTopicStatus) {
            // If the check is on and the topic is not available, the tap does nothing.
            if (topicInfo.isAvailable) {
                TopicDetailActivity.launchActivity(context, info)
            }
        } else {
            TopicDetailActivity.launchActivity(context, info)
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        // The span paints its text with this colour instead of the default link colour that
        // ClickableSpan would use.
        ds.color = ContextCompat.getColor(context, R.color.c_2782D7)
        // 去除下划线
        ds.isUnderlineText = false
    }
}
