package com.cytelix.piaoquanvideoplus.bean

import com.cytelix.piaoquanvideoplus.community.bean.TopicInfo
import java.io.Serializable

class CoverImg(
    var coverImgPath: String? = null,
    var coverImgWidth: Int = 0,
    var coverImgHeight: Int = 0
) : Serializable {
    /** The cover's size under the names the card-point screens use. */
    var width: Int
        get() = coverImgWidth
        set(value) { coverImgWidth = value }
    var height: Int
        get() = coverImgHeight
        set(value) { coverImgHeight = value }
}

/**
 * The author of a video as the server sends it.
 */
class VideoUser(
    var uid: Int = 0,
    var nickName: String? = null,
    var avatarUrl: String? = null
) : Serializable

/**
 * One video as the server sends it, plus what the app notes on it while showing it.
 */
class VideoBean(
    var id: Int = 0,
    var uid: Int = 0,
    var title: String? = null,
    var description: String? = null,
    var videoPath: String? = null,
    var coverImg: CoverImg? = null,
    var playCount: Int = 0,
    var favoriteds: Int = 0,
    var favorited: Boolean = false,
    var commentCount: Int = 0,
    var shareCount: Int = 0,
    /** Length in seconds. */
    var totalTime: Int = 0,
    var realWidth: Int = 0,
    var realHeight: Int = 0,
    /** Publish time in ms; the cursor of time-paged lists. */
    var lastTimestamp: Long = 0,
    var recommendId: String? = null,
    var recommendLogVO: String = "",
    var abInfoData: String? = null,
    /** Transcoding state at the server; 2 and 4 mean still transcoding. */
    var transcodeStatus: Int = 0,
    /** Who may see the video: 1 everyone. */
    var viewStatus: Int = 1,
    var user: VideoUser? = null
) : Serializable {
    /** The page the video was listed on, sent with its reports. */
    var belongPageSource: String = ""

    /** Extra fields sent with this video's reports. */
    val extraReportData: MutableMap<String, Any> = mutableMapOf()

    /** Shown first on launch because an earlier run cached it. */
    var lastCachedVideo: Boolean = false

    /** The play path was fetched again after a play error. */
    var hasRetryPlayPath: Boolean = false

    /** Where (ms) the player paused this video, to go on from there; 0 when none. */
    var playingPosition: Int = 0

    /** The topic the video was published under; null when none. */
    var topicInfo: TopicInfo? = null

    /** The card-point project the video was made from (rhythmMusicFlag 1: it has beat music). */
    var produceProjectDataV2: ProduceProjectData? = null
}
