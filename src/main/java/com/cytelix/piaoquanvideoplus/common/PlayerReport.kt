package com.cytelix.piaoquanvideoplus.common

import com.cytelix.piaoquanvideoplus.bean.VideoBean

/**
 * A play error: MediaPlayer's what/extra, the path played, whether it was already fetched again,
 * and the log lines before it.
 */
fun playerErrorReport(
    pageSource: String,
    what: Int,
    extra: Int,
    videoPath: String,
    videoId: Int,
    hasRetryPlayPath: Boolean,
    errorLog: String
) {
    // Every value is sent as text. Numbers and the boolean are turned into strings here.
    report("playerError", mapOf(
        "pageSource" to pageSource,
        "what" to what.toString(),
        "extra" to extra.toString(),
        "videoPath" to videoPath,
        "videoId" to videoId.toString(),
        "hasRetryPlayPath" to hasRetryPlayPath.toString(),
        "errorLog" to errorLog
    ))
}

/**
 * A step of the player (videoPlaySeekStart, videoPlaySeekSuccess, videoPlayError ...).
 */
fun playerEventReport(pageSource: String, eventName: String, type: Int) {
    report("playerEvent", mapOf("pageSource" to pageSource, "eventName" to eventName, "type" to type.toString()))
}

/**
 * A start of the video's playing, and how it was started (autoStart ...).
 */
fun videoPlayReport(videoBean: VideoBean, businessType: Int, playType: String) {
    // The video's own report fields come first. businessType and playType are added after them, so
    // they replace any key of the same name.
    report("videoPlay", videoBean.reportParams() + mapOf("businessType" to businessType.toString(), "playType" to playType))
}
