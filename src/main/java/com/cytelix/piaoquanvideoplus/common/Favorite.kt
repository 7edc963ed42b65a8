/*
 * Performs social actions: liking and unliking videos, liking comments, posting comments and
 * replies, and subscribing to topics. Each action sends a request through RequestService or
 * CommunityService and registers its subscription with the shared mRxManager. It then announces
 * the change on the default EventBus. The favorite paths flip VideoBean.favorited and post
 * FavoriteEvent before the request is issued, so listeners see the new state at once. Comment
 * sending and topic subscription post their events only from the success callback. The toggle and
 * topic entry points run their work inside doAfterLogin.
 */
package com.cytelix.piaoquanvideoplus.common

import android.content.Context

import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.RxManager
import com.cytelix.piaoquanvideoplus.api.CommunityService
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.bean.CommentBean
import com.cytelix.piaoquanvideoplus.bean.SecondCommentBean
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.abtest.favoriteToastText
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.cytelix.piaoquanvideoplus.util.doAfterLogin
import com.cytelix.piaoquanvideoplus.view.comment.ReplayParams

import org.greenrobot.eventbus.EventBus

/**
 * Comment levels passed as commentType to the praise request and to CommentPraiseEvent: 1 for
 * first-level comments and 2 for second-level ones.
 */
const val COMMENT_TYPE_FIRST = 1
const val COMMENT_TYPE_SECOND = 2

/**
 * Set to true by each favorite or unfavorite call that changes state. Nothing in this file resets
 * it.
 */
var hasFavoriteAction: Boolean = false

/**
 * One RxManager shared by every request in this file. The SYNCHRONIZED lazy mode creates a single
 * instance even if several threads touch it first at the same moment.
 */
val mRxManager : RxManager  by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { RxManager() }


/**
 * Likes a video optimistically: the flag is set and FavoriteEvent(true, id) is posted before the
 * request runs. The request callback is empty, so local state is not changed back whatever the
 * server returns. A null bean, or one already favorited, stops before any state change, event or
 * request.
 */
fun favoriteVideo(context: Context, videoBean: VideoBean?, toast: Boolean = true) {
    if (toast) {
        ToastUtil.showToast(favoriteToastText)
    }
    if (videoBean == null || videoBean.favorited) {
        return
    }
    hasFavoriteAction = true
    videoBean.favorited = true
    setDoubleTapGuide(context)
    val extParams = buildVideoBeanExtParams(videoBean);
    EventBus.getDefault().post(FavoriteEvent(true, videoBean.id))
    mRxManager.add(
            RequestService.getInstance().favoriteVideo(videoBean.belongPageSource,videoBean.id, videoBean.recommendId, videoBean.recommendLogVO,videoBean.abInfoData, extParams).subscribe(
                    object : BaseResponseSubscriber<String>() {
                        override fun responseOnNext(t: String) {
                        }
                    }
            )
    )


}

/**
 * Removes a like with the same optimistic update as favoriteVideo. The toast comes after the
 * guard, so a null or not-favorited bean shows nothing and sends nothing.
 */
fun unFavoriteVideo(context: Context, videoBean: VideoBean?, toast: Boolean = true) {
    if (videoBean == null || !videoBean.favorited) {
        return;
    }
    hasFavoriteAction = true
    videoBean.favorited = false
    if (toast) {
        ToastUtil.showToast("已取消喜欢")
    }
    EventBus.getDefault().post(FavoriteEvent(false, videoBean.id))
    mRxManager.add(
            RequestService.getInstance().unFavoriteVideo(videoBean.id, videoBean.belongPageSource).subscribe(
                    object : BaseResponseSubscriber<String>() {
                        override fun responseOnNext(t: String) {
                        }
                    }
            )
    )


}

/**
 * Chooses the action from the bean's current flag and turns toasts off. For example, favorited
 * true calls unFavoriteVideo, which posts FavoriteEvent(false, id). A null bean does nothing.
 */
fun doFavoriteLogic(context: Context, videoBean: VideoBean?) {
    doAfterLogin(context) {
        if (videoBean != null) {
            if (videoBean.favorited) {
                unFavoriteVideo(context, videoBean, false)
            } else {
                favoriteVideo(context, videoBean, false)
            }
        }
    }
}

fun doCommentPraiseLogic(commentId : String ,praiseStatus: Int,commentType: Int) {

    // Only a praiseStatus of exactly 1 sends 1 to the server. Any other value, such as 0 or 2,
    // sends 0.
    val doPraise: Boolean = praiseStatus.equals(1)
    mRxManager.add(
            RequestService.getInstance().commentPraise(commentId, if (doPraise) 1 else 0, commentType).subscribe(
                    object : BaseResponseSubscriber<String>() {
                        override fun responseOnNext(t: String) {
                        }
                    }
            )
    )
    // Posted as soon as the request is queued, without waiting for the server response.
    EventBus.getDefault().post(CommentPraiseEvent(commentId, commentType, if(doPraise.not()) 1 else 0))

}

/**
 * A null params object or blank content shows a toast and returns. replyType -1 posts a top-level
 * comment on videoId. A replyType of 0 or 1 posts under topCommentId, sending an empty string when
 * repliedCommentId is null. Any other replyType sends nothing.
 */
fun sendComment(replayParams: ReplayParams?){
    if(replayParams==null||replayParams.content.isNullOrBlank()){
        ToastUtil.showToast("请输入评论内容")
        return
    }
    if(replayParams.replyType == -1){
        mRxManager.add(
                RequestService.getInstance().sendComment(replayParams.videoId,replayParams.content).subscribe(
                        object : BaseResponseSubscriber<CommentBean>(true) {
                            override fun responseOnNext(t: CommentBean) {
                                // Top-level results travel as the fourth CommentSendEvent
                                // argument. Reply results go in the fifth argument, with null in
                                // the fourth.
                                EventBus.getDefault().post(
                                        CommentSendEvent(replayParams.videoId,replayParams.replyFrom,replayParams.replyType,t)
                                )
                            }
                            override fun responseOnError(message: String) {
                                super.responseOnError(message)
                            }
                        }
                )
        )
    }else if(replayParams.replyType == 0 || replayParams.replyType == 1){
        mRxManager.add(
                RequestService.getInstance().sendSecondComment(replayParams.topCommentId,replayParams.repliedCommentId
                        ?:"",replayParams.replyType,replayParams.content).subscribe(
                        object : BaseResponseSubscriber<SecondCommentBean>(true) {
                            override fun responseOnNext(t: SecondCommentBean) {
                                EventBus.getDefault().post(
                                        CommentSendEvent(replayParams.videoId,replayParams.replyFrom,replayParams.replyType,null,t)
                                )
                            }
                            override fun responseOnError(message: String) {
                                super.responseOnError(message)
                            }
                        }
                )
        )
    }

}

/**
 * A subscribeStatus of 1 is treated as already subscribed, so the call unsubscribes and posts
 * status 0. Any other value subscribes and posts 1. With no current user, uid 0 is sent.
 */
fun doTopSubscribeLogic(context: Context, topicId: Int,  subscribeStatus: Int) {
    doAfterLogin(context) {
       if(subscribeStatus == 1){
           mRxManager.add(CommunityService.getInstance().topicUnSubscribe(topicId.toString(),currentUser?.uid?:0).subscribe(object:BaseResponseSubscriber<String>(true){
               override fun responseOnNext(t: String) {
                   EventBus.getDefault().post(TopicSubscribeEvent(topicId,0))
               }
           }))
       }else{
           mRxManager.add(CommunityService.getInstance().topicSubscribe(topicId.toString(),currentUser?.uid?:0).subscribe(object:BaseResponseSubscriber<String>(true){
               override fun responseOnNext(t: String) {
                   EventBus.getDefault().post(TopicSubscribeEvent(topicId,1))
               }
           }))
       }
    }
}
