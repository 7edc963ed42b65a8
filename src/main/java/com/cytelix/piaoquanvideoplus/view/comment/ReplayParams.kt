package com.cytelix.piaoquanvideoplus.view.comment

/**
 * What the comment box sends: replyType -1 is a comment on the video, 0 or 1 a reply to a comment.
 */
class ReplayParams(
    val videoId: Int,
    val content: String?,
    val replyType: Int = -1,
    val replyFrom: Int = 0,
    val topCommentId: String? = null,
    val repliedCommentId: String? = null
)
