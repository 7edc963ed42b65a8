package com.cytelix.piaoquanvideoplus.common

import com.cytelix.piaoquanvideoplus.bean.CommentBean
import com.cytelix.piaoquanvideoplus.bean.SecondCommentBean

class FavoriteEvent(val favorited: Boolean, val videoId: Int)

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
