package com.cytelix.piaoquanvideoplus.common

import com.cytelix.piaoquanvideoplus.bean.CommentBean
import com.cytelix.piaoquanvideoplus.bean.SecondCommentBean
import com.cytelix.piaoquanvideoplus.bean.VideoBean

/**
 * favorited is the new favourite state of the video videoId.
 */
class FavoriteEvent(val favorited: Boolean, val videoId: Int)

/**
 * LoginEvent carries no data; its type alone is the signal.
 */
class LoginEvent

class LogoutEvent

class CommentPraiseEvent(val commentId: String, val commentType: Int, val praise: Int)

class CommentSendEvent(
    val videoId: Int,
    val replyFrom: Int,
    val replyType: Int,
    val comment: CommentBean?,
    val secondComment: SecondCommentBean? = null
)

class TopicSubscribeEvent(val topicId: Int, val subscribeStatus: Int)

/** An upload's video was sent; videoBean is the video as the server now holds it. */
class VideoSendSuccessEvent(val uploadId: String, val videoBean: VideoBean)

/** An upload's sendStatus changed. */
class VideoSubmitStatusEvent(val uploadId: String)
