/*
 * Opens the topic detail screen for the topic the listener was built with when the view is
 * clicked, using the adapter's context to start it.
 */
package com.cytelix.piaoquanvideoplus.community.adapter

import android.view.View

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.community.activity.TopicDetailActivity
import com.cytelix.piaoquanvideoplus.community.bean.TopicInfo

internal class TopicInfoClickListener(
    private val topicInfo: TopicInfo,
    private val adapter: CommunityRecommendGridVideoAdapter,
    private val holder: BaseViewHolder
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The adapter's context is used here, so the click works whichever view it was attached
        // to.
        TopicDetailActivity.launchActivity(adapter.context, topicInfo)
    }
}
