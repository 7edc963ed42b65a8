package com.cytelix.piaoquanvideoplus.album.matisse

import androidx.fragment.app.FragmentActivity
import com.cytelix.piaoquanvideoplus.bean.RtythmMusicData
import com.cytelix.piaoquanvideoplus.community.bean.TopicInfo
import com.cytelix.piaoquanvideoplus.videocreate.activity.ChooseVisualMaterialActivity

/**
 * "Make the same": the user picks media for a video cut to data's music; 确定 opens the preview
 * with that music. The publish page sends the clip under topicInfo (VideoPublishActivity.reCreateTopicInfo).
 */
fun doCardPointVideo(activity: FragmentActivity, data: RtythmMusicData, topicInfo: TopicInfo? = null) {
    // Only the music data travels to the chooser; picking and preview happen in
    // ChooseVisualMaterialActivity.
    ChooseVisualMaterialActivity.launchActivity(activity, data)
}
