/*
 * Shows a card-style video player that hides the standard bottom bar, fullscreen, title and back
 * controls, draws its own start_v2 state icon and offers a recreate action. A tap on the float
 * content toggles playback through clickStartIcon and then refreshes the icon, and resolveUIState
 * refreshes it again on each state change. A tap on cv_recreate checks the network and login, then
 * reports the tap. For rhythm-music projects it then fetches the project's music data and opens
 * the card-point creation flow in the hosting FragmentActivity. Request subscriptions are added to
 * mRxManager.
 */
package com.cytelix.piaoquanvideoplus.player

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.cytelix.module.common.NetworkUtil
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.RxManager
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.doCardPointVideo
import com.cytelix.piaoquanvideoplus.api.CreateService
import com.cytelix.piaoquanvideoplus.bean.RtythmMusicData
import com.cytelix.piaoquanvideoplus.common.NotNetToast
import com.cytelix.piaoquanvideoplus.musicvideoplus.report.logReport
import com.cytelix.piaoquanvideoplus.musicvideoplus.view.PlayerFloatView
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.doAfterLogin
import com.cytelix.piaoquanvideoplus.videocreate.view.ScrollTextView
import com.shuyu.gsyvideoplayer.utils.CommonUtil

open class CardPointVideoPlayer : BasePlayer, View.OnClickListener {
    /**
     * Holds the subscription for each project music request started by requestCardData.
     */
    val mRxManager = RxManager()

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, fullFlag: Boolean?) : super(context, fullFlag)

    override fun init(context: Context) {
        super.init(context)
        // The thumbnail is shown only before playback or after an error: state -1, normal or error
        // makes it visible, and any other state leaves it unchanged.
        if (mThumbImageViewLayout != null &&
                (mCurrentState == -1
                        || mCurrentState == CURRENT_STATE_NORMAL
                        || mCurrentState == CURRENT_STATE_ERROR)) {
            mThumbImageViewLayout.visibility = View.VISIBLE
        }
        // Goes through the override below, so the bottom bar ends up GONE here too.
        setViewShowState(mBottomContainer, View.GONE);
        findViewById<CardView>(R.id.cv_recreate).setOnClickListener(this)
        findViewById<PlayerFloatView>(R.id.window).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.video_float_content).setOnClickListener(this)
        // Taps on the surface are not consumed here, so the float content and other registered
        // views receive the clicks.
        findViewById<FrameLayout>(R.id.surface_container).apply {
            isClickable = false
        }
    }

    /**
     * The title view stays GONE for a null or empty title, and the text it held before is not
     * replaced; the icon shows the music_default placeholder until Glide loads categoryEmj.
     */
    open fun setMusicInfo(musicName: String, musicType: String, categoryEmj: String, title: String?) {
        findViewById<ScrollTextView>(R.id.card_music_name).apply {
            text = musicName
        }
        findViewById<TextView>(R.id.tv_video_type).apply {
            text = musicType
        }
        if (!TextUtils.isEmpty(title)) {
            findViewById<TextView>(R.id.tv_video_title).apply {
                text = title
            }
        }
        LogUtils.d(TAG, "setMusicInfo musicName=$musicName musicType=$musicType title=$title")
        findViewById<TextView>(R.id.tv_video_title).visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE
        Glide.with(context).load(categoryEmj)
                .placeholder(R.mipmap.music_default)
                .into(findViewById<ImageView>(R.id.music_type_icon))
    }

    /**
     * Runs the base setup first, then hides fullscreen, title and back, because this card layout
     * shows none of them.
     */
    override fun setPlayerView(url: String?, tag: String?, pos: Int, width: Int, height: Int) {
        super.setPlayerView(url, tag, pos, width, height)
        if (fullscreenButton != null) {
            fullscreenButton.visibility = View.GONE
        }
        if (titleTextView != null) {
            titleTextView.visibility = View.GONE
        }
        if (backButton != null) {
            backButton.visibility = View.GONE;
        }
    }


    /**
     * Any request to make mBottomContainer VISIBLE is turned into GONE, so the bottom bar never
     * appears. For example, (mBottomContainer, VISIBLE) gives GONE, while (mBottomContainer,
     * INVISIBLE) and all other views go to super.
     */
    override fun setViewShowState(view: View?, visibility: Int) {
        if (view == null || view != mBottomContainer || visibility != View.VISIBLE) {
            super.setViewShowState(view, visibility)
        }else {
            mBottomContainer.visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {
        // The base handler runs first for every click, and the two cases below are then handled in
        // this class.
        super.onClick(v)
        if (v == findViewById<FrameLayout>(R.id.video_float_content)) {
            LogUtils.d(TAG,"---window---")
            // The two branches below only log the state that results; the icon is updated
            // afterwards by updateStartImage.
            clickStartIcon()
            if (mCurrentState == CURRENT_STATE_PLAYING) {

                LogUtils.d(TAG,"---window---CURRENT_STATE_PLAYING")
            }else if (mCurrentState == CURRENT_STATE_PAUSE) {
                LogUtils.d(TAG,"---window---CURRENT_STATE_PAUSE")
            }
            updateStartImage()
        }else if (v == findViewById<CardView>(R.id.cv_recreate)) {
            // With no connection this shows the no-network toast and stops before the login check.
            if (NetworkUtil.isConnected(context).not()) {
                NotNetToast()
                return
            }
            doAfterLogin(context) {

                // Every tap reports event 3 with the video id, but the music request is made only
                // when rhythmMusicFlag is 1.
                mVideoBean?.let {
                    logReport(3, it.id)
                    val isSameRhythm = (mVideoBean != null && it.produceProjectDataV2 != null && it.produceProjectDataV2?.rhythmMusicFlag == 1)
                    if (isSameRhythm) {
                        // A missing projectId becomes an empty string, which requestCardData
                        // rejects with a toast.
                        val projectId = it.produceProjectDataV2?.projectId ?: ""
                        requestCardData(projectId)
                    }
                }

            }
        }
    }

    /**
     * Resource 0 clears the icon while preparing or playing. Error shows the retry image and pause
     * shows the pause image; any other state keeps the current image.
     */
    override fun updateStartImage() {
        if (mStartButton.visibility == View.GONE) {
            LogUtils.d(TAG, "startButton--> GONE${mStartButton.visibility} mCurrentState=$mCurrentState")
        }else {
            LogUtils.d(TAG, "startButton--> VIS${mStartButton.visibility} mCurrentState=$mCurrentState")
        }


        when {
            mCurrentState == CURRENT_STATE_PREPAREING -> {
                findViewById<ImageView>(R.id.start_v2).setImageResource(0)
            }
            mCurrentState == CURRENT_STATE_PLAYING -> {
                //开始播放的时候 需要隐藏
                findViewById<ImageView>(R.id.start_v2).setImageResource(0)
            }
            mCurrentState == CURRENT_STATE_ERROR -> {
                findViewById<ImageView>(R.id.start_v2).setImageResource(R.mipmap.video_error_retry)
            }
            mCurrentState == CURRENT_STATE_PAUSE -> {
                findViewById<ImageView>(R.id.start_v2).setImageResource(R.mipmap.video_pause)
            }

        }
    }

    /**
     * Forces the pause icon and the thumbnail without checking mCurrentState.
     */
    fun showPauseIcon() {
        findViewById<ImageView>(R.id.start_v2).setImageResource(R.mipmap.video_pause)
        setViewShowState(mThumbImageViewLayout, View.VISIBLE)
    }

    /**
     * The icon is refreshed on every UI state change. If buffering starts while offline,
     * startPlayLogic is called again.
     */
    override fun resolveUIState(state: Int) {
        super.resolveUIState(state)
        LogUtils.d(TAG, "resolveUIState-->" + state)
        updateStartImage()
        if (state == CURRENT_STATE_PLAYING_BUFFERING_START && !NetworkUtil.isConnected(context)) {
            LogUtils.d(TAG, "resolveUIState-->" + state + "  no internet")
            startPlayLogic()
        }
    }

    override fun getContentView(): View? {
        return null
    }

    override fun getContentLayoutId(): Int {
        return R.layout.layout_cardpoint_float_home_fun
    }

    override fun clickStartIcon() {
        super.clickStartIcon();
        LogUtils.d(TAG, "clickStartIcon-->" + mStartButton.visibility + " mCurrentState=" + mCurrentState)
    }

    override fun startPrepare() {
        super.startPrepare()
    }

    /**
     * Returns view itself only when it is a CardPointVideoPlayer at window x 0, and otherwise
     * returns null. Each view in the subtree is logged.
     */
    private fun findPlayerView(view: View): CardPointVideoPlayer? {
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findPlayerView(view.getChildAt(i))
            }
        }
        Log.e("printAllViews", "view = $view ")
        if (view is CardPointVideoPlayer) {
            val location = IntArray(2)
            view.getLocationInWindow(location)
            Log.e("printAllViews", "view = ${view.isShown} , x = ${location[0]} , y = ${location[1]} ， isPlaying = ${view.isInPlayingState}")
            if (location[0] == 0) {
                return view
            }
        }
        return null
    }


    /**
     * Checks the network and then the projectId, and each failure shows a toast before any request
     * is made.
     */
    private fun requestCardData(projectId: String) {
        if (NetworkUtil.isConnected(context).not()) {
            ToastUtil.showXMToast("请检查网络连接!")
            return
        }
        if (TextUtils.isEmpty(projectId)) {
            ToastUtil.showXMToast("没有查询到音乐")
            return
        }
        mRxManager.add(CreateService.getInstance()
                .getProjectRhythmMusicInfo(projectId)
                .subscribe(object : BaseResponseSubscriber<RtythmMusicData>() {
                    override fun responseOnNext(rtythmMusicData: RtythmMusicData) {
                        // The requested projectId is written into the response before it is passed
                        // on to doCardPointVideo.
                        rtythmMusicData.apply {
                            this.projectId = projectId
                        }
                        val activity = CommonUtil.scanForActivity(context)
                        // If the context does not resolve to a FragmentActivity, the data is
                        // dropped without any message.
                        activity as? FragmentActivity ?: return
                        doCardPointVideo(activity, rtythmMusicData)
                    }

                    // The base error handling runs first, then a fetch-failed toast is shown.
                    override fun responseOnError(message: String) {
                        super.responseOnError(message)
                        ToastUtil.showXMToast("获取同款音乐失败")
                    }
                })

        )
    }

}
