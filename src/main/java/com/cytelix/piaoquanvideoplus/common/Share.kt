package com.cytelix.piaoquanvideoplus.common

import android.app.Activity
import android.content.Intent
import com.cytelix.module.http.http.RxManager
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import org.greenrobot.eventbus.EventBus

class VideoShareWechatEvent(val videoBean: VideoBean)

class VideoShareMomentsEvent(val videoBean: VideoBean)

/** The app's requests that belong to no screen. */
fun getRxManager(): RxManager = mRxManager

/**
 * Stand-in for the WeChat share (its SDK is not here): the system's share sheet with the video's
 * title and link.
 */
private fun VideoBean.share(activity: Activity, target: String, text: String) {
    // Null or empty parts are left out, so no blank lines appear. For example, title "A", text ""
    // and path "p" give "A\np".
    activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, listOf(title, text, videoPath).filter { !it.isNullOrEmpty() }.joinToString("\n")), target))
}

fun VideoBean.shareVideo2Wechat(activity: Activity, text: String) {
    share(activity, "分享到微信", text)
    // The event is posted as soon as the chooser opens, whether or not the user goes on to share.
    EventBus.getDefault().post(VideoShareWechatEvent(this))
}

fun VideoBean.shareVideo2Moment(activity: Activity, text: String) {
    share(activity, "分享到朋友圈", text)
    EventBus.getDefault().post(VideoShareMomentsEvent(this))
}
