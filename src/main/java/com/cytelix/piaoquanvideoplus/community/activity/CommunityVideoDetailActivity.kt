/*
 * Shows one video passed in the intent. onCreate fills the views, loads the first page of comments
 * and registers for EventBus. Results of favouriting, sending a comment and praising come back as
 * events, checked against the video id. Those events update this page's own counts and list, not
 * the bean's favoriteds or commentCount. The comment list is flat: each top comment is followed by
 * its replies. The player follows the lifecycle, and every call to it is guarded, because onCreate
 * can finish before the player is set.
 */
package com.cytelix.piaoquanvideoplus.community.activity

import com.cytelix.piaoquanvideoplus.community.widget.detail.DetailReCreateView
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.api.UserService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.bean.CommentBean
import com.cytelix.piaoquanvideoplus.bean.SecondCommentBean
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.COMMENT_TYPE_FIRST
import com.cytelix.piaoquanvideoplus.common.CommentPraiseEvent
import com.cytelix.piaoquanvideoplus.common.CommentSendEvent
import com.cytelix.piaoquanvideoplus.common.FavoriteEvent
import com.cytelix.piaoquanvideoplus.common.doFavoriteLogic
import com.cytelix.piaoquanvideoplus.common.favoriteVideo
import com.cytelix.piaoquanvideoplus.common.sendComment
import com.cytelix.piaoquanvideoplus.common.takeDueDoubleTapGuide
import com.cytelix.piaoquanvideoplus.common.unFavoriteVideo
import com.cytelix.piaoquanvideoplus.common.videoActionReport
import com.cytelix.piaoquanvideoplus.community.adapter.CommunityCommentSecondAdapter
import com.cytelix.piaoquanvideoplus.player.CommunityVideoPlayer
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.doAfterLogin
import com.cytelix.piaoquanvideoplus.view.comment.ReplayParams
import com.cytelix.piaoquanvideoplus.view.popwindow.VideoMoreWindow
import com.cytelix.piaoquanvideoplus.view.popwindow.guide.GuideDoubleTapDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import kotlin.math.max

/**
 * The video page: plays the video through the player, with its title and author, the favourite
 * button, the comments with their box, and the "more" sheet.
 */
class CommunityVideoDetailActivity : BaseActivity() {
    companion object {
        fun launchActivity(context: Context, videoBean: VideoBean) {
            // The bean goes in the extra named "videoBean", the key onCreate reads back.
            context.startActivity(Intent(context, CommunityVideoDetailActivity::class.java).putExtra("videoBean", videoBean))
        }

        /**
         * A page with fewer top comments than this is taken as the last page.
         */
        private const val COMMENT_PAGE_SIZE = 20
    }

    private lateinit var player: CommunityVideoPlayer
    private lateinit var videoBean: VideoBean
    private lateinit var input: EditText
    private val commentAdapter = CommunityCommentSecondAdapter(mutableListOf())
    private var favoriteCount = 0
    private var commentCount = 0
    /**
     * The next page to fetch, starting at 1; it grows only on success, so a failed page is asked
     * for again by load-more.
     */
    private var commentPage = 1

    /** The comment or reply the box answers; null: the box comments on the video. */
    private var replyTo: MultiItemEntity? = null

    override fun getLayoutId() = R.layout.activity_community_video_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or one of the wrong type, ends the page here. The player then stays
        // unset, which is why onResume, onPause and onDestroy check isInitialized.
        val videoBean = intent.getSerializableExtra("videoBean") as? VideoBean ?: return finish()
        this.videoBean = videoBean
        findViewById<TextView>(R.id.detail_title).text = videoBean.title
        findViewById<TextView>(R.id.detail_nick).text = videoBean.user?.nickName
        player = findViewById(R.id.detail_player)
        player.setVideoBean(videoBean)
        findViewById<DetailReCreateView>(R.id.detail_recreate).setData(videoBean)
        player.setPlayerView(videoBean.videoPath, TAG, 0, videoBean.realWidth, videoBean.realHeight)
        // The page plays the video over and over.
        player.setPlayCompleteCallback { player.startPlayer() }

        // The counts are copied so that events can change them without writing back to the bean.
        favoriteCount = videoBean.favoriteds
        commentCount = videoBean.commentCount
        showFavorite()
        showCommentCount()
        // The count text and the icon share one listener.
        val favoriteClick = View.OnClickListener { doFavoriteLogic(this, videoBean) }
        findViewById<View>(R.id.detail_favorite).setOnClickListener(favoriteClick)
        findViewById<View>(R.id.detail_favorite_icon).setOnClickListener(favoriteClick)
        findViewById<View>(R.id.detail_more).setOnClickListener { showMoreWindow() }

        input = findViewById(R.id.detail_comment_input)
        val list = findViewById<RecyclerView>(R.id.detail_comment_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = commentAdapter
        // position indexes the flat data, so a tap may pick either a top comment or a reply.
        commentAdapter.setOnItemClickListener { _, _, position -> answer(commentAdapter.data[position]) }
        commentAdapter.loadMoreModule.setOnLoadMoreListener { loadComments() }
        findViewById<View>(R.id.detail_send).setOnClickListener { send() }
        EventBus.getDefault().register(this)
        loadComments()
    }

    private fun showFavorite() {
        findViewById<TextView>(R.id.detail_favorite).text = "喜欢 $favoriteCount"
        findViewById<ImageView>(R.id.detail_favorite_icon).setImageResource(
            if (videoBean.favorited) R.mipmap.ic_favorite_selected else R.mipmap.ic_favorite_normal)
    }

    private fun showCommentCount() {
        findViewById<TextView>(R.id.detail_comment_count).text = "评论 $commentCount"
    }

    /** Shows the double-tap guide once, when it is due and the page is in front. */
    private fun showDoubleTapGuide() {
        if (isResume && takeDueDoubleTapGuide(this)) GuideDoubleTapDialog(this).show()
    }

    private fun loadComments() {
        mRxManager.add(RequestService.getInstance().getCommentList(videoBean.id, commentPage)
            .subscribe(object : BaseResponseSubscriber<List<CommentBean>>() {
                override fun responseOnNext(t: List<CommentBean>) {
                    // The page number moves on before the data is added, so the next load-more
                    // asks for the next page.
                    commentPage++
                    commentAdapter.addData(t.flatMap { listOf(it) + it.secondComments.orEmpty() })
                    // Only top comments count toward the page size. Twenty comments with replies
                    // still load more; 19 end the list.
                    if (t.size < COMMENT_PAGE_SIZE) commentAdapter.loadMoreModule.loadMoreEnd(true)
                    else commentAdapter.loadMoreModule.loadMoreComplete()
                }

                override fun responseOnError(message: String?) {
                    commentAdapter.loadMoreModule.loadMoreFail()
                }
            }))
    }

    /** The box answers the tapped comment or reply. */
    private fun answer(item: MultiItemEntity) {
        replyTo = item
        // The hint names the author being answered; it is reset in onCommentSendEvent.
        input.hint = "回复 " + ((item as? CommentBean)?.nickName ?: (item as? SecondCommentBean)?.nickName ?: "")
    }

    private fun send() {
        val content = input.text.toString()
        // A top comment is answered with kind 0 and is its own top comment. A reply is answered
        // with kind 1 and keeps the topCommentId it already has.
        val params = when (val target = replyTo) {
            is CommentBean -> ReplayParams(videoBean.id, content, 0, topCommentId = target.id, repliedCommentId = target.id)
            is SecondCommentBean -> ReplayParams(videoBean.id, content, 1, topCommentId = target.topCommentId, repliedCommentId = target.id)
            else -> ReplayParams(videoBean.id, content)
        }
        // The box is cleared only when CommentSendEvent arrives, so the text stays if the send
        // fails.
        doAfterLogin(this) { sendComment(params) }
    }

    private fun showMoreWindow() {
        // The sheet offers not-interested only on videos listed on "recommendPage".
        VideoMoreWindow(this, videoBean, showUnInterest = videoBean.belongPageSource == "recommendPage", isMyVideoList = false) {
            // 1 reports the video, 2 toggles favourite, 3 sends the "videoHated" action, 4 toggles
            // follow and 5 toggles subscription; 1 and 2 need login.
            when (it) {
                1 -> doAfterLogin(this) { reportVideo() }
                2 -> doAfterLogin(this) {
                    if (videoBean.favorited) unFavoriteVideo(this, videoBean) else favoriteVideo(this, videoBean)
                }
                3 -> {
                    videoActionReport(videoBean, "videoHated")
                    ToastUtil.showToast("将减少此类视频的推荐")
                }
                4 -> follow()
                5 -> subscribe()
            }
        }.show()
    }

    private fun reportVideo() {
        mRxManager.add(RequestService.getInstance().reportVideo(videoBean.id).subscribe(object : BaseResponseSubscriber<String>(true) {
            override fun responseOnNext(t: String) {
                ToastUtil.showToast("举报成功")
            }
        }))
    }

    private fun follow() {
        val user = videoBean.user ?: return
        // A null followed counts as not followed.
        val followed = user.followed == true
        val request = if (followed) UserService.getInstance().unFollowUser(user.uid) else UserService.getInstance().followUser(user.uid)
        mRxManager.add(request.subscribe(object : BaseResponseSubscriber<String>(true) {
            override fun responseOnNext(t: String) {
                // Local state changes only after the server accepts the change.
                user.followed = !followed
                // Unfollowing ends the subscription too.
                if (followed) user.subscribeStatus = 0
                ToastUtil.showToast(if (followed) "已取消关注" else "关注成功")
            }
        }))
    }

    private fun subscribe() {
        val user = videoBean.user ?: return
        // A null or 0 subscribeStatus counts as not subscribed.
        val subscribed = user.subscribeStatus == 1
        val request = if (subscribed) UserService.getInstance().unSubscribeUser(user.uid) else UserService.getInstance().subscribeUser(user.uid)
        mRxManager.add(request.subscribe(object : BaseResponseSubscriber<String>(true) {
            override fun responseOnNext(t: String) {
                user.subscribeStatus = if (subscribed) 0 else 1
                ToastUtil.showToast(if (subscribed) "已取消订阅" else "订阅成功")
            }
        }))
    }

    @Subscribe
    fun onFavoriteEvent(event: FavoriteEvent) {
        // Events for other videos are ignored.
        if (event.videoId != videoBean.id) return
        videoBean.favorited = event.favorited
        // The count never falls below 0: unfavouriting at 0 stays at 0.
        favoriteCount = if (event.favorited) favoriteCount + 1 else max(favoriteCount - 1, 0)
        showFavorite()
        // This runs on every favourite event for this video; takeDueDoubleTapGuide lets the guide
        // show once.
        showDoubleTapGuide()
    }

    /** A new comment goes on top; a reply goes under its comment, after the replies it has. */
    @Subscribe
    fun onCommentSendEvent(event: CommentSendEvent) {
        if (event.videoId != videoBean.id) return
        // A new top comment goes at index 0.
        event.comment?.let { commentAdapter.addData(0, it) }
        event.secondComment?.let { reply ->
            val data = commentAdapter.data
            // Example: with data [A, a1, B] and a reply to A, at goes 0 to 1, passes a1 to 2,
            // stops at B, and the reply lands at 2. If A is not loaded, the reply is not shown but
            // still counts.
            var at = data.indexOfFirst { it is CommentBean && it.id == reply.topCommentId }
            if (at >= 0) {
                at++
                while (at < data.size && data[at] is SecondCommentBean) at++
                commentAdapter.addData(at, reply)
            }
        }
        // Top comments and replies both raise the count.
        commentCount++
        showCommentCount()
        input.setText("")
        input.hint = "说点什么..."
        replyTo = null
    }

    @Subscribe
    fun onCommentPraiseEvent(event: CommentPraiseEvent) {
        val first = event.commentType == COMMENT_TYPE_FIRST
        // Ids are looked up only among the kind the event names, so a reply with the same id as a
        // top comment is not picked.
        val at = commentAdapter.data.indexOfFirst {
            (if (first) (it as? CommentBean)?.id else (it as? SecondCommentBean)?.id) == event.commentId
        }
        // praise 1 adds one; any other value takes one away.
        val step = if (event.praise == 1) 1 else -1
        // An id that is not found gives at -1, getOrNull gives null, and the method returns.
        when (val item = commentAdapter.data.getOrNull(at)) {
            is CommentBean -> if (item.praise != event.praise) {
                item.praise = event.praise
                item.praiseCount += step
            }
            is SecondCommentBean -> if (item.praise != event.praise) {
                item.praise = event.praise
                item.praiseCount += step
            }
            else -> return
        }
        // Adapter positions include the header rows, so their number is added to the data index.
        commentAdapter.notifyItemChanged(at + commentAdapter.headerLayoutCount)
    }

    /** The first resume starts the video; later ones go on where pause left it. */
    override fun onResume() {
        super.onResume()
        // A due guide also shows on resume, e.g. when it became due while another page was in
        // front.
        if (::player.isInitialized) {
            player.resume()
            showDoubleTapGuide()
        }
    }

    override fun onPause() {
        super.onPause()
        if (::player.isInitialized) player.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::player.isInitialized) player.release()
        // Unregisters so that events no longer reach this finished page.
        EventBus.getDefault().unregister(this)
    }
}
