package com.cytelix.piaoquanvideoplus.community.bean

import java.io.Serializable

/**
 * A topic as the server sends it, on a video or in the topic lists. subscribeStatus is the
 * current user's: 1 joined, 0 not.
 */
class TopicInfo(
    var id: Int = 0,
    var name: String = "",
    var isAvailable: Boolean = true,
    var subscribeStatus: Int = 0,
    var image11Path: String? = null,
    var participantNum: Int = 0
) : Serializable
