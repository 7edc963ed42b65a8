package com.cytelix.piaoquanvideoplus.bean

/**
 * A first-level comment as the server sends it.
 */
class CommentBean(
    var id: String = "",
    var videoId: Int = 0,
    var content: String? = null,
    var uid: Int = 0,
    var nickName: String? = null,
    var avatarUrl: String? = null,
    var praise: Int = 0,
    var praiseCount: Int = 0
)

/**
 * A reply under a first-level comment as the server sends it.
 */
class SecondCommentBean(
    var id: String = "",
    var topCommentId: String? = null,
    var repliedCommentId: String? = null,
    var content: String? = null,
    var uid: Int = 0,
    var nickName: String? = null,
    var praise: Int = 0,
    var praiseCount: Int = 0
)
