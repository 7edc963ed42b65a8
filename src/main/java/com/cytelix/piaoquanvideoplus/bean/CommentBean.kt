package com.cytelix.piaoquanvideoplus.bean

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.piaoquanvideoplus.community.adapter.CommunityCommentSecondAdapter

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
    var praiseCount: Int = 0,
    /** Its replies, oldest first. */
    var secondComments: MutableList<SecondCommentBean>? = null
) : MultiItemEntity {
    /**
     * The comment adapter draws this as a first-level row.
     */
    override val itemType get() = CommunityCommentSecondAdapter.ITEM_TYPE_COMMENT
}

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
) : MultiItemEntity {
    /**
     * The comment adapter draws this as a reply row.
     */
    override val itemType get() = CommunityCommentSecondAdapter.ITEM_TYPE_SECOND
}
