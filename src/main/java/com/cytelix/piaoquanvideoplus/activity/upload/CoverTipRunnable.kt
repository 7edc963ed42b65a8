/*
 * Runnable that reports a view of the cover-change tip and attaches a guide bubble to the
 * activity's cover text view, anchored in the window's decor view.
 */
package com.cytelix.piaoquanvideoplus.activity.upload

import android.widget.TextView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.videocreate.view.bubble.CreateGuideHelper

internal class CoverTipRunnable(private val activity: VideoPublishActivity) : Runnable {

    override fun run() {
        bizTypeAndObjectTypeReport("communityApp-upload_videoPublish", BizTypeAndObjectType("communityApp_viewButton_uploadCoverTipButton", "buttonView"))
        CreateGuideHelper.apply {
            // The bubble uses the Top direction; tapping it opens the cover chooser and then
            // reports a click on the tip.
            activity.findViewById<TextView>(R.id.video_edit_cover_text).attach(activity.window.decorView, R.mipmap.upload_change_cover_tips, CreateGuideHelper.Companion.Direction.Top) {
                activity.goCoverChoose()
                bizTypeAndObjectTypeReport("communityApp-upload_videoPublish", BizTypeAndObjectType("communityApp_clickButton_uploadCoverTipButton", "buttonClick"))
            }
        }
    }

}
