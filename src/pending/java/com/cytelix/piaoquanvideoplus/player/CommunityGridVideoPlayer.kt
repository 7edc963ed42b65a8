/*
 * A muted, looping grid-cell video player built on StandardGSYVideoPlayer. Each cell is bound
 * through setPlayer with a play tag, and that tag picks the CustomManager used for playback and
 * release. The cover image stays up until a video surface update hides it, and the base class is
 * blocked from hiding it. Any click opens the video's detail screen. On a playback error the
 * player reports the failure and may fetch a new play path once, then restarts playback.
 */
package com.cytelix.piaoquanvideoplus.player

import android.content.Context
import android.media.AudioManager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.cytelix.module.common.NetworkUtil
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.RxManager
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.videoActionReport
import com.cytelix.piaoquanvideoplus.community.activity.CommunityVideoDetailActivity
import com.cytelix.piaoquanvideoplus.player.manager.CustomManager
import com.cytelix.piaoquanvideoplus.player.render.FullGSYRenderView
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoViewBridge

class CommunityGridVideoPlayer : StandardGSYVideoPlayer {

    companion object {

        /**
         * 左边播放器的Tag
         */
        const val PLAYER_LEFT = "player_left"

        /**
         * 右边播放器的Tag
         */
        const val PLAYER_RIGHT = "player_right"

        /**
         * Returns -1 both when no CustomManager is registered under the tag and when that manager
         * is not playing.
         */
        fun getCurrentPlayingPosition(playTag:String):Int{
            val manager: CustomManager? = CustomManager.instance().get(playTag) as? CustomManager
            if (manager != null) {
                return if (manager.isPlaying) manager.playPosition else -1
            }
            return -1
        }

        fun releaseVideo(playTag: String) {
            val customManager: CustomManager? = CustomManager.instance().get(playTag) as? CustomManager
            if (customManager != null) {
                // The manager's listener gets onCompletion before the media player is released, so
                // the view bound to it finishes its completion handling first.
                val listener: GSYMediaPlayerListener? = customManager.listener()
                listener?.onCompletion()
            }
            customManager?.releaseMediaPlayer()
        }
    }

    constructor(context: Context?, fullFlag: Boolean?) : super(context, fullFlag)

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    private var mVideoBean: VideoBean? = null
    // The pending play path retry; cleared when the cell is set to another video.
    private val mRxManager = RxManager()

    override fun init(context: Context?) {
        super.init(context)
        // The show type is set on the static GSYVideoType, so it applies beyond this instance.
        GSYVideoType.setShowType(4)
        // 忽略音频焦点变化
        onAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { }
    }

    fun setPlayer(
        videoBean: VideoBean,
        playerWidth: Int,
        playerHeight: Int,
        playerTag: String,
        position: Int
    ) {
        // Cells get reused for other videos. Clearing stops a retry still pending for the old
        // video from overwriting the path or starting playback after the rebind.
        mRxManager.clear()
        mVideoBean = videoBean
        mThumbImageViewLayout.visibility = View.VISIBLE
        // Setup is lazy, so nothing loads until playback starts. Auto-full is turned on only for
        // portrait sources, where realHeight is greater than realWidth.
        GSYVideoOptionBuilder().setIsTouchWiget(false)
            .setIsTouchWigetFull(false)
            .setUrl(videoBean.videoPath)
            .setSetUpLazy(true)
            .setRotateViewAuto(false)
            .setPlayPosition(position)
            .setPlayTag(playerTag)
            .setLockLand(false)
            .setShowFullAnimation(false)
            .setLooping(true)
            .setAutoFullWithSize(videoBean.realHeight > videoBean.realWidth)
            .setShowPauseCover(true)
            .setCacheWithPlay(true)
            .setNeedLockFull(false)
            .setThumbPlay(true)
            .setDismissControlTime(3000)
            .setReleaseWhenLossAudio(false)
            .setVideoAllCallBack(object : GSYSampleCallBack() {})
            .setGSYVideoProgressListener(GSYVideoProgressListener { _, _, _, _ -> })
            .build(this)
        // The cover is requested at the cell's own size.
        Glide.with(context)
            .load(videoBean.coverImg?.coverImgPath)
            .override(playerWidth, playerHeight)
            .into(findViewById<ImageView>(R.id.cover_image))
        findViewById<ImageView>(R.id.cover_image).visibility = View.VISIBLE
    }

    fun try2AutoPlay() {
        // Calling this again while already playing does nothing and sends no report.
        if (!isInPlayingState()) {
            mVideoBean?.let { videoActionReport(it, "videoAutoPlay") }
            startPlayLogic()
        }
    }

    override fun resolveUIState(state: Int) {
        super.resolveUIState(state)
    }

    override fun getGSYVideoManager(): GSYVideoViewBridge {
        // Managers are kept per play tag, so the left and right players do not share playback.
        // Mute is set again each time the base class asks for the manager.
        val customManager = CustomManager.getCustomManager(mPlayTag)
        customManager.initContext(context.applicationContext)
        customManager.setNeedMute(true)
        return customManager
    }

    override fun releaseVideos() {
        // Only videos under this player's tag are released.
        CustomManager.releaseAllVideos(mPlayTag)
    }

    override fun addTextureView() {
        mTextureView = FullGSYRenderView()
        mTextureView.addView(
            context,
            mTextureViewContainer,
            mRotate,
            this,
            this,
            mEffectFilter,
            mMatrixGL,
            mRenderer,
            mMode
        )
    }

    /**
     * The first surface update hides the cover directly. This path is needed because
     * setViewShowState refuses to hide it.
     */
    override fun onSurfaceUpdated(surface: Surface?) {
        super.onSurfaceUpdated(surface)
        if (mThumbImageViewLayout != null) {
            if (mThumbImageViewLayout.visibility == View.VISIBLE) {
                mThumbImageViewLayout.visibility = View.INVISIBLE
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_community_grid_video_player
    }

    override fun getTextureParams(): Int {
        return LayoutParams.WRAP_CONTENT
    }

    override fun setViewShowState(view: View?, visibility: Int) {
        // Requests to hide the cover are dropped; only requests to show it go through.
        if (view == mThumbImageViewLayout && visibility != View.VISIBLE) {

        } else {
            view?.visibility = visibility
        }
    }

    override fun onClick(v: View?) {
        // This override replaces the base click handling for every view routed here.
        mVideoBean?.let { CommunityVideoDetailActivity.launchActivity(context, it) }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Returning false leaves touch events unconsumed.
        return false
    }

    override fun onError(what: Int, extra: Int) {
        super.onError(what, extra)
        // Every error sends both reports, whichever branch follows.
        mVideoBean?.let {
            videoActionReport(it, "videoPlayException")
            videoActionReport(it, "videoPlayError")
        }

        when (what) {
            -10000 -> {
                if (isTranscoding()) {
                    ToastUtil.showToast("视频正在转码中！")
                } else {
                    if (NetworkUtil.isConnected(mContext)) {
                        retryVideoPlayPath()
                    } else {
                        ToastUtil.showToast("请检查网络连接！")
                    }
                }
            }
            38 -> {
                //该错误不做处理
            }
            else -> {
                //其他错误重新获取播放地址
                retryVideoPlayPath()
            }
        }
    }

    private fun isTranscoding(): Boolean {
        // Only transcodeStatus 2 or 4 counts as transcoding.
        return mVideoBean != null && (mVideoBean!!.transcodeStatus == 2 || mVideoBean!!.transcodeStatus == 4)
    }

    private fun retryVideoPlayPath() {
        // hasRetryPlayPath lives on the bean, so each bound VideoBean gets at most one refetch,
        // even across several errors.
        if (mVideoBean != null && !mVideoBean!!.hasRetryPlayPath) {
            mVideoBean!!.hasRetryPlayPath = true
            mRxManager.add(RequestService.getInstance()
                .getVideoDetail(mVideoBean!!.id)
                .subscribe(object : BaseResponseSubscriber<VideoBean>() {
                    override fun responseOnNext(videoBean: VideoBean) {
                        // Both mOriginUrl and the bean's path are replaced before try2AutoPlay
                        // restarts playback with the new address.
                        mOriginUrl = videoBean.videoPath
                        mVideoBean!!.videoPath = videoBean.videoPath
                        try2AutoPlay()
                    }
                })
            )
        }
    }
}
