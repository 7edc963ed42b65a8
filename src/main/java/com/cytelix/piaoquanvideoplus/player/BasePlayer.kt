/*
 * A video player view built on StandardGSYVideoPlayer that plays one VideoBean at a time. The
 * caller stores a bean with setVideoBean and then calls startPlayer. startPlayer sizes the texture
 * and cover containers through setVideoSize/configVideoSize, sets up the stream with or without
 * the disk cache, starts playback and sends report events. A Handler started by startPlayer shows
 * the loading bar only when no position has been reached after a delay. pause/resume keep the
 * playback position in the bean, and onError may fetch the video detail once to replace the play
 * path.
 */
package com.cytelix.piaoquanvideoplus.player

import android.Manifest
import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cytelix.module.common.NetworkUtil
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.RxManager
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.playerErrorReport
import com.cytelix.piaoquanvideoplus.common.playerEventReport
import com.cytelix.piaoquanvideoplus.common.videoPlayReport
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.dp
import com.cytelix.piaoquanvideoplus.util.loginfo.LogRecordService
import com.cytelix.piaoquanvideoplus.videoproxy.getVideoProxyInstance
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import java.io.File

/**
 * Subclasses add their own overlay either as a view from getContentView or as a layout id from
 * getContentLayoutId.
 */
abstract class BasePlayer : StandardGSYVideoPlayer {
    /**
     * The bean being played. While it is null, handler messages are ignored and the page-source
     * and path getters return an empty string.
     */
    protected var mVideoBean: VideoBean? = null
    /**
     * This is read from the runtime class, so each subclass logs under its own simple name.
     */
    var TAG = this.javaClass.simpleName
    private var mHandler: Handler? = null
    // The pending play path retry; cleared when another bean is set or the player is released.
    private val mRxManager = RxManager()
    /**
     * What codes for mHandler. The two delays below are in milliseconds: 1500 before the first
     * check and 5000 before the loading bar is forced off.
     */
    val VIDEO_PLAYER_TIME_OUT = 1
    val VIDEO_PLAYER_DELAYED_CHECK = 2
    val DELAYED_CHECK_TIMER = 1500L
    val VIDEO_PLAYER_TIMEOUT = 5000L
    var isOpenVideoCache = true//是否开启缓存播放 如果需要将该值设置成true

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {

    }

    constructor(context: Context, fullFlag: Boolean?) : super(context, fullFlag) {

    }

    /**
     * releaseHandlerMessages removes pending checks from the old handler and nulls it, so every
     * call leaves one fresh handler with no queued messages.
     */
    private fun initHandler() {
        if (null != mHandler) {
            releaseHandlerMessages()
        }
        createHandler()
    }

    private fun createHandler() {
        // The no-argument Handler binds to the calling thread's Looper, so startPlayer has to run
        // on a thread that has one, such as the main thread.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message?) {
                super.handleMessage(msg)
                if (null == mVideoBean) {
                    return
                }
                if (msg?.what == VIDEO_PLAYER_TIME_OUT) {
                    LogUtils.d(TAG, "handleMessage:VIDEO_PLAYER_TIME_OUT = ${currentPositionWhenPlaying} path=${mVideoBean?.videoPath}")
                    setViewShowState(mLoadingProgressBar, View.GONE)
                } else if (msg?.what == VIDEO_PLAYER_DELAYED_CHECK) {
                    LogUtils.d(TAG, "handleMessage:VIDEO_PLAYER_DELAYED_CHECK = ${currentPositionWhenPlaying} path=${mVideoBean?.videoPath} status=${mCurrentState}")
                    // A positive position means frames have played, so the bar is hidden and no
                    // timeout is queued.
                    if (currentPositionWhenPlaying > 0) {
                        setViewShowState(mLoadingProgressBar, View.GONE)
                    } else {
                        // Nothing has played yet, so the bar is shown unless the player is back in
                        // its idle state. The timeout then hides it 5000 ms later, which is about
                        // 6.5 s after startPlayer.
                        setViewShowState(
                            mLoadingProgressBar,
                            if (mCurrentState == CURRENT_STATE_NORMAL) View.GONE else View.VISIBLE
                        )
                        sendEmptyMessageDelayed(VIDEO_PLAYER_TIME_OUT, VIDEO_PLAYER_TIMEOUT)
                    }
                }
            }
        }
    }

    override fun init(context: Context) {
        super.init(context)
        setViewShowState(mLoadingProgressBar, View.GONE)
    }

    /**
     * Cancels any in-flight detail request before switching beans. Its result would otherwise
     * overwrite the new bean's path.
     */
    fun setVideoBean(bean: VideoBean) {
        mRxManager.clear()
        this.mVideoBean = bean
        // A null real size falls back to the screen. For example, a bean with no realHeight on a
        // 1920-pixel-tall screen gets mVideoHeight 1920.
        mVideoWidth = bean?.realWidth ?: ScreenUtils.getScreenWidth()
        mVideoHeight = mVideoBean?.realHeight ?: ScreenUtils.getScreenHeight()
    }

    private var mVideoWidth = 0
    private var mVideoHeight = 0

    override fun getLayoutId(): Int {
        return R.layout.video_layout_cover
    }

    /**
     * Any view from getContentView takes precedence. The layout id is inflated only when no view
     * is given and the id is non-zero, and with a null root its own root layout params are not
     * applied.
     */
    override fun initInflate(context: Context?) {
        super.initInflate(context)

        if (getContentView() != null) {
            findViewById<FrameLayout>(R.id.video_float_content).addView(getContentView())
        } else {
            if (getContentLayoutId() != 0) {
                findViewById<FrameLayout>(R.id.video_float_content).addView(
                    LayoutInflater.from(context).inflate(getContentLayoutId(), null, false)
                )
            }
        }
    }

    abstract fun getContentView(): View?

    abstract fun getContentLayoutId(): Int

    /**
     * The size is applied first. The options turn off touch gestures, looping and full-screen
     * animation, enable cache-with-play, and route auto-completion to playerComplete.
     */
    open fun setPlayerView(
        url: String?,
        tag: String?,
        pos: Int,
        width: Int,
        height: Int
    ) {
        setVideoSize(width, height)
        GSYVideoOptionBuilder().setIsTouchWiget(false)
            .setUrl(url)
            .setCacheWithPlay(true)
            .setRotateViewAuto(true)
            .setLockLand(false)
            .setPlayTag(tag)
            .setLooping(false)
            .setShowFullAnimation(false)
            .setNeedLockFull(false)
            .setPlayPosition(pos)
            .setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onPrepared(url: String, vararg objects: Any?) {
                    super.onPrepared(url, *objects)
                    LogUtils.d(TAG, "onPrepared=" + url)
                }

                override fun onPlayError(url: String?, vararg objects: Any?) {
                    LogUtils.d(TAG, "onPlayError=" + url + " objects=" + objects)
                }

                override fun onAutoComplete(url: String?, vararg objects: Any?) {
                    super.onAutoComplete(url, *objects)
                    LogUtils.d(
                        TAG,
                        "onAutoComplete=" + url + " objects=" + objects
                    )
                    playerComplete?.invoke()
                }

            })
            .build(this)

    }

    /**
     * Invoked on auto-completion from the callback built in setPlayerView. release clears it so a
     * released player does not call back.
     */
    var playerComplete: (() -> Unit)? = null

    fun setPlayCompleteCallback(onComplete: () -> Unit) {
        this.playerComplete = onComplete
    }

    override fun onCompletion() {
        super.onCompletion()

    }

    /**
     * Uses the view's current width and height as the target size. A missing cover path becomes
     * "", which the overload below ignores.
     */
    fun loadCoverImage() {
        loadCoverImage(mVideoBean?.coverImg?.coverImgPath ?: "", width, height)
    }

    fun loadCoverImage(url: String?, w: Int, h: Int) {
        LogUtils.d(TAG, "loadCoverImage=" + url)
        if (TextUtils.isEmpty(url)) {
            return
        }
        // Glide decodes at w×h, and RESULT caches that resized result on disk rather than the
        // source.
        Glide.with(context)
            .load(url)
            .override(w, h)
            .diskCacheStrategy(DiskCacheStrategy.RESULT)
            .into(findViewById<ImageView>(R.id.thumbImage))
    }

    /**
     * Runs after layout through post, because it reads the view's width and height. It fits the
     * video box into the view and then clamps both sides to the view. Portrait example with a zero
     * offset: a 720×1280 video in a 1080×1920 view gives height 1920, ratio 1.5 and width 1620,
     * which clamps to 1080×1920. Landscape example: 1920×1080 in the same view gives minRatio
     * ≈1.78, width 1080 and height 1080/1.78≈607.
     */
    open fun configVideoSize(videoWidth: Int, videoHeight: Int) {
        post {
            //设置屏幕做偏离
            var offensetW = 0.dp
            // Greater than 1 only when the video is wider than the view. It is the shrink factor
            // that landscape videos use.
            var minRatio = Math.max(1.0f, if (videoWidth > width) {
                videoWidth / width.toFloat()
            } else {
                1.0f
            })
            var mMeasuredWidth = width
            var mMeasuredHeight = videoHeight
            if (videoHeight > videoWidth) {
                //尝试竖向加宽
                mMeasuredHeight = height + offensetW
                if (mMeasuredHeight > videoHeight) {
                    // This local shadows the outer minRatio: it is the stretch needed to make the
                    // video height reach the view height.
                    val minRatio = mMeasuredHeight / videoHeight.toFloat()
                    mMeasuredWidth = (mMeasuredWidth * minRatio).toInt()
                }
            } else if (videoHeight <= videoWidth){
                mMeasuredWidth = width + offensetW
                if (minRatio > 1) {
                    mMeasuredHeight = (mMeasuredHeight / minRatio).toInt()
                }else if (videoWidth < mMeasuredWidth) { // 横向偏移
                    // The video is narrower than the view, so the height grows by the same factor
                    // that stretches the width. For example, 640×360 in a 1080-wide view gives a
                    // factor of 1.6875 and a height of 607.
                    var minRatio = mMeasuredWidth / videoWidth.toFloat()
                    mMeasuredHeight = (mMeasuredHeight * minRatio).toInt()
                }
            }
            // This posted block runs after startPlayer's own setShowType(-4), so once layout
            // passes, this value is the one left in effect.
            GSYVideoType.setShowType(4)
            findViewById<ImageView>(R.id.thumbImage).scaleType = ImageView.ScaleType.CENTER_CROP

            LogUtils.d(
                TAG,
                "视频信息old： \npath=${mVideoBean?.videoPath} \n视频宽高:w=$videoWidth : h=$videoHeight   \n控件宽高:${width} - ${height} \n修复宽高：${mMeasuredWidth}  ${mMeasuredHeight} url=${mVideoBean?.videoPath}\n"
            )

            // Neither side may exceed the view. The width/height checks below therefore always
            // take the measured values.
            mMeasuredWidth = Math.min(width, mMeasuredWidth)
            mMeasuredHeight = Math.min(height, mMeasuredHeight)

            // The cover is requested at the same clamped size as the containers, so both overlap
            // exactly.
            loadCoverImage(mMeasuredWidth, mMeasuredHeight)

            val imgLayoutParams = mTextureViewContainer.layoutParams as RelativeLayout.LayoutParams
            imgLayoutParams.width =
                if (mMeasuredWidth > width) width else mMeasuredWidth
            imgLayoutParams.height =
                if (mMeasuredHeight > height) height else mMeasuredHeight
            imgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            mTextureViewContainer.layoutParams = imgLayoutParams


            val thumbLayoutParams = mThumbImageViewLayout.layoutParams as RelativeLayout.LayoutParams
            thumbLayoutParams.width =
                if (mMeasuredWidth > width) width else mMeasuredWidth
            thumbLayoutParams.height =
                if (mMeasuredHeight > height) height else mMeasuredHeight
            thumbLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            mThumbImageViewLayout.layoutParams = thumbLayoutParams

            // Set directly, because the setViewShowState override below only lets a VISIBLE
            // request through for this layout.
            mThumbImageViewLayout.visibility = View.VISIBLE

            LogUtils.d(
                TAG,
                "视频信息new： \npath=${mVideoBean?.videoPath} \n视频宽高:w=$videoWidth : h=$videoHeight   \n控件宽高:${width} - ${height} \n修复宽高：${mMeasuredWidth}  ${mMeasuredHeight} url=${mVideoBean?.videoPath}\n"
            )

            // Logs the container size after the new layout params have been measured.
            mTextureViewContainer.post(Runnable {

                val oldWidth = mTextureViewContainer.measuredWidth
                val oldHeight = mTextureViewContainer.measuredHeight

                LogUtils.d(TAG, "视频信息： \nmTextureViewContainer width=${oldWidth} height=${oldHeight}\n" +
                        " oldW=${width} oldHeight=${height}")
            })
            return@post
        }
    }

    internal fun loadCoverImage(vWidth: Int, vHeight: Int) {
        loadCoverImage(mVideoBean?.coverImg?.coverImgPath, vWidth, vHeight)
    }


    /**
     * Open hook. Both setPlayerView and startPlayer size the view only through this method.
     */
    open fun setVideoSize(videoWidth: Int, videoHeight: Int) {
        configVideoSize(videoWidth, videoHeight)
    }

    /**
     * The first surface update means a frame is drawn, so the cover is hidden directly. The bar is
     * hidden too, because its handler check may still be pending.
     */
    override fun onSurfaceUpdated(surface: Surface?) {
        super.onSurfaceUpdated(surface)
        mThumbImageViewLayout?.apply {
            //第一帧出现后，缩略图需要隐藏才对，不然看不到效果。
            //当播放surface更新了之后，隐藏缩略图
            if (mThumbImageViewLayout?.visibility == View.VISIBLE) {
                mThumbImageViewLayout?.visibility = View.INVISIBLE
                LogUtils.d(TAG, "mThumbImageViewLayout---------${mVideoBean?.videoPath}")
            }
        }
        setViewShowState(mBottomProgressBar, View.VISIBLE)
        setViewShowState(mBottomContainer, View.GONE)
        setViewShowState(mLoadingProgressBar, View.GONE)
    }

    override
    /**
     * Replaces the parent's version instead of extending it. The thumbnail INVISIBLE request here
     * is dropped by the override below, so the cover stays until a frame arrives.
     */
    fun changeUiToPreparingShow() {
        Debuger.printfLog("changeUiToPreparingShow")
        setViewShowState(mTopContainer, View.INVISIBLE)
        setViewShowState(mBottomContainer, View.VISIBLE)
        setViewShowState(mStartButton, View.INVISIBLE)
        setViewShowState(mLoadingProgressBar, View.GONE)
        setViewShowState(mThumbImageViewLayout, View.INVISIBLE)
        setViewShowState(mBottomProgressBar, View.INVISIBLE)
        setViewShowState(mLockScreen, GONE)
    }

    override
    /**
     * After the parent's layout, the thin bottom progress bar is forced visible while playing and,
     * below, while paused.
     */
    fun changeUiToPlayingShow() {
        super.changeUiToPlayingShow()
        setViewShowState(mBottomProgressBar, View.VISIBLE)
    }

    override
    fun changeUiToPauseShow() {
        super.changeUiToPauseShow()
        setViewShowState(mBottomProgressBar, View.VISIBLE)
    }

    override
    /**
     * Keeps the loading bar hidden during buffering. In this class, only the handler's delayed
     * check ever shows it.
     */
    fun changeUiToPlayingBufferingShow() {
        Debuger.printfLog("changeUiToPlayingBufferingShow")
        setViewShowState(mTopContainer, View.VISIBLE)
        setViewShowState(mBottomContainer, View.VISIBLE)
        setViewShowState(mStartButton, View.INVISIBLE)
        setViewShowState(mLoadingProgressBar, View.GONE)
        setViewShowState(mThumbImageViewLayout, View.INVISIBLE)
        setViewShowState(mBottomProgressBar, View.VISIBLE)
        setViewShowState(mLockScreen, GONE)
    }


    /**
     *    VISIBLE = 0;
    INVISIBLE = 4;
    GONE = 8;
     */
    override fun setViewShowState(view: View?, visibility: Int) {
        // A VISIBLE request for the loading bar is only logged here and then still applied by the
        // parent.
        if (view == mLoadingProgressBar) {
            if (visibility == View.VISIBLE) {
                LogUtils.d(TAG, "handleMessage mLoadingProgressBar VISIBLE")
            }
        }
        // Any hide request for the cover layout is swallowed. Only direct visibility writes, as in
        // the surface callbacks, can hide it.
        if (view == mThumbImageViewLayout) {
            if (visibility != View.VISIBLE) {
                LogUtils.d(TAG, "mThumbImageViewLayout---------${mVideoBean?.videoPath}")
                return
            }
        }
        super.setViewShowState(view, visibility)
    }

    override fun onSurfaceAvailable(surface: Surface?) {
        super.onSurfaceAvailable(surface)
        // With non-texture renderers the cover is hidden as soon as the surface exists. The
        // texture renderer waits for onSurfaceUpdated instead.
        if (GSYVideoType.getRenderType() != GSYVideoType.TEXTURE &&
            mThumbImageViewLayout != null
        ) {
            if (mThumbImageViewLayout?.visibility == View.VISIBLE) {
                mThumbImageViewLayout?.visibility = View.INVISIBLE
                LogUtils.d(TAG, "mThumbImageViewLayout---------${mVideoBean?.videoPath}")
            }
        }
    }

    fun getCurPageSource(): String? {
        return if (mVideoBean != null) mVideoBean!!.belongPageSource else ""
    }

    fun getCurVideoPath(): String? {
        return if (mVideoBean != null) mVideoBean!!.videoPath else ""
    }

    /**
     * True only for transcode status 2 or 4, and false when no bean is set.
     */
    fun isTranscoding(): Boolean {
        return mVideoBean?.let {
            it.transcodeStatus == 2
                    || it.transcodeStatus == 4
        } ?: false
    }


    /**
     * The report is posted 100 ms later on this view's queue and includes whether a path retry was
     * already used. A network-type error while transcoding only shows a toast. Otherwise a retry
     * happens only when the device is connected.
     */
    override fun onError(what: Int, extra: Int) {
        super.onError(what, extra)
        Log.e("onError", "what = ${what}, error = ${extra}")
        mVideoBean?.run {
            postDelayed({
                playerErrorReport(
                    getCurPageSource() ?: "",
                    what,
                    extra,
                    getCurVideoPath() ?: "",
                    mVideoBean!!.id,
                    mVideoBean?.hasRetryPlayPath ?: false,
                    LogRecordService.playerErrorLog
                )
            }, 100)
        }

        // what 为 38 时不重试
        if (what != 38) {
            //-10000 网络未连接
            when (what) {
                -10000 -> {

                    if (isTranscoding()) {
                        ToastUtil.showXMToast("视频正在转码中！")
                    } else {
                        if (NetworkUtil.isConnected(mContext)) {
                            retryVideoPlayPath()
                        } else {
                            ToastUtil.showXMToast("请检查网络连接！")
                        }
                    }
                }
                else -> {
                    retryVideoPlayPath()
                }
            }
        }
    }

    /**
     * At most one retry per bean. It returns when the bean is null or its flag is anything but
     * false, and it sets the flag before the request so repeated errors do not start a second
     * fetch. On a response it replaces both the player's origin URL and the bean path, then runs
     * the full start sequence again.
     */
    fun retryVideoPlayPath() {
        mVideoBean.apply {
            if (this?.hasRetryPlayPath != false) {
                return
            }
            mVideoBean?.hasRetryPlayPath = true
            // Kept in mRxManager so that setVideoBean or release cancels a retry that has not yet
            // answered.
            mRxManager.add(
                RequestService.getInstance().getVideoDetail(mVideoBean!!.id)
                    .subscribe(object : BaseResponseSubscriber<VideoBean>() {
                        override fun responseOnNext(videoDetail: VideoBean?) {
                            mOriginUrl = videoDetail?.videoPath
                            mVideoBean!!.videoPath = videoDetail?.videoPath
                            startPlayer()
                        }
                    })
            )
        }
    }

    /**
     * Returns the cache directory's total size as the readable string built by the blankj
     * FileUtils.getSize.
     */
    fun getVideoCacheSize(): String {
        return com.blankj.utilcode.util.FileUtils.getSize(File(FileUtils.getCreateVideoCacheOutputDir()))
    }


    /**
     * Each time the state resolves to error or playing, one report event is sent, including every
     * return to playing after pause or buffering.
     */
    override fun resolveUIState(state: Int) {
        super.resolveUIState(state)
        Log.e("PlayerState", "resolveUIState : ${state} , mIfCurrentIsFullscreen : $mIfCurrentIsFullscreen")
        when (state) {
            CURRENT_STATE_AUTO_COMPLETE -> {
                if(mIfCurrentIsFullscreen){

                }
            }
            CURRENT_STATE_ERROR -> {
                LogUtils.d(TAG, "play_log_repeat=CURRENT_STATE_ERROR")
                playerEventReport(
                    getCurPageSource()!!,
                    "videoPlayError",
                    3
                )
            }
            CURRENT_STATE_PLAYING -> {
                LogUtils.d(TAG, "play_log_repeat=VIDEO_PLAY_SEEK_SUCCESS")
                playerEventReport(
                    getCurPageSource()!!,
                    "videoPlaySeekSuccess",
                    3
                )
            }
        }
    }

    /**
     * A bean must be set first, because the play report dereferences it. The loading check is
     * armed only when the network is connected. The bean's saved position is reset to 0 after
     * startPlayLogic, so a seek set by resume is used once.
     */
    fun startPlayer() {
        if (NetworkUtil.isConnected(context)) {
            initHandler()
            mHandler?.takeIf { mHandler ->
                mHandler.sendEmptyMessageDelayed(VIDEO_PLAYER_DELAYED_CHECK, DELAYED_CHECK_TIMER)
            }
        }

        LogUtils.d(TAG, "handleMessage:startPlayer = ${currentPositionWhenPlaying} path=${mVideoBean?.videoPath}")

        LogUtils.d(TAG, "startPlayer----status=$mCurrentState currentPositionWhenPlaying=$currentPositionWhenPlaying")
        // This value applies while startPlayLogic runs. The runnable posted by configVideoSize
        // sets the show type again later.
        GSYVideoType.setShowType(-4)

        setVideoSize(
            mVideoBean?.realWidth ?: ScreenUtils.getScreenWidth(),
            mVideoBean?.realHeight ?: ScreenUtils.getScreenHeight()
        )

        // Cache playback needs both storage permissions; without them the path is set up without
        // the cache.
        if (isOpenVideoCache
            && PermissionUtils.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
            && PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) {
            setUp(
                mVideoBean?.videoPath, true, File(
                    FileUtils.getCreateVideoCacheOutputDir()
                ), mVideoBean?.title
            )
        } else {
            setUp(mVideoBean?.videoPath, false, null, mVideoBean?.title)
        }

        videoPlayReport(mVideoBean!!, 23, "autoStart")
        startPlayLogic()
        mVideoBean?.apply {
            playingPosition = 0
        }
        try {
            //代理地址不是本地地址时上报
            if (App.enablePlayerProxy && !mUrl.isNullOrEmpty()){
                val url = getVideoProxyInstance().getProxyUrl(mUrl)
                Log.e("startPrepare", "url.contains(HttpProxyCacheServer.PROXY_HOST)  = ${url.contains("127.0.0.1")}")
                if (!url.contains("127.0.0.1")){
                    playerEventReport(getCurPageSource()!!, "videoStartServiceFail", 0)
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        LogUtils.d(TAG, "play_log_repeat=VIDEO_PLAY_SEEK_START")
        playerEventReport(
            getCurPageSource()!!,
            "videoPlaySeekStart",
            3
        )
    }

    override fun setSeekOnStart(seekOnStart: Long) {
        super.setSeekOnStart(seekOnStart)
    }

    /**
     * Clears pending handler checks, which also hides the bar, before pausing. The position saved
     * into the bean lets resume seek back after the player is reset.
     */
    fun pause() {
        releaseHandlerMessages()
        LogUtils.d(TAG, "pause----status=$mCurrentState currentPositionWhenPlaying=$currentPositionWhenPlaying historyPos=${mVideoBean?.playingPosition}")
        onVideoPause()
        mVideoBean?.apply {
            mVideoBean?.playingPosition = currentPositionWhenPlaying
        }
    }

    /**
     * From the idle state with a saved position greater than 0, playback restarts at that
     * position. For example, a bean paused at 12000 ms and then reset seeks to 12000 and calls
     * startPlayer. A paused player resumes in place, and every other state starts from the
     * beginning.
     */
    fun resume() {
        LogUtils.d(TAG, "resume----status=$mCurrentState currentPositionWhenPlaying=$currentPositionWhenPlaying historyPos=${mVideoBean?.playingPosition}")
        if (mCurrentState != CURRENT_STATE_AUTO_COMPLETE
            && (mVideoBean?.playingPosition ?: 0) > 0 && mCurrentState == CURRENT_STATE_NORMAL
        ) {
            setSeekOnStart(mVideoBean?.playingPosition?.toLong() ?: 0L)
            startPlayer()
        } else {
            if (mCurrentState == CURRENT_STATE_PAUSE) {
                onVideoResume()
            } else {
                startPlayer()
            }
        }
    }

    /**
     * Also drops the completion callback and any pending path retry, so no late response restarts
     * a released player.
     */
    override fun release() {
        super.release()
        playerComplete = null
        mRxManager.clear()
        releaseHandlerMessages()
        LogUtils.d(TAG, "release----status=$mCurrentState ${mThumbImageViewLayout.visibility == View.VISIBLE}  ${mThumbImageView?.visibility == View.VISIBLE}")
    }


    /**
     * Open so subclasses can add cleanup. Nulling mHandler makes the next startPlayer create a new
     * handler through initHandler.
     */
    open fun releaseHandlerMessages() {
        setViewShowState(mLoadingProgressBar, View.GONE)
        LogUtils.d(TAG, "handleMessage:releaseHandlerMessages = ${currentPositionWhenPlaying} path=${mVideoBean?.videoPath} ${mThumbImageViewLayout.childCount} ${mThumbImageViewLayout.visibility == View.VISIBLE}")
        mHandler?.apply {
            removeMessages(VIDEO_PLAYER_TIME_OUT)
        }
        mHandler?.apply {
            removeMessages(VIDEO_PLAYER_DELAYED_CHECK)
        }
        mHandler = null
    }

    fun getPlayData(): VideoBean? {
        return mVideoBean
    }

}
