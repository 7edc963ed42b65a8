// Stand-in for GSYVideoPlayer's player view base classes (GSYTextureRenderView ... GSYBaseVideoPlayer, merged):
// a FrameLayout that holds the play state, hands playback to a GSYVideoViewBridge (a manager owning an
// android.media.MediaPlayer), shows the video through a GSYRenderView and builds its control views in code.
//
// Views: the subclass layout (getLayoutId(), the app's resource; 0 = none) is inflated into this view. A view of that
// layout whose id is named "surface_container", "thumb", "loading", "start", "layout_top", "layout_bottom",
// "bottom_progressbar" or "lock_screen" takes that role; every role it does not supply is built in code in a
// RelativeLayout placed beneath the layout.
package com.shuyu.gsyvideoplayer.video.base;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener;
import com.shuyu.gsyvideoplayer.listener.GSYVideoAllCallBack;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.render.GSYRenderView;
import com.shuyu.gsyvideoplayer.render.view.listener.IGSYSurfaceListener;
import com.shuyu.gsyvideoplayer.utils.MeasureHelper;

import java.io.File;
import java.util.Map;

public abstract class GSYVideoView extends FrameLayout implements GSYMediaPlayerListener, IGSYSurfaceListener,
        MeasureHelper.MeasureFormVideoParamsListener, View.OnClickListener, View.OnTouchListener {

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    // ---- state ----
    protected int mCurrentState = -1;
    protected int mBackUpPlayingBufferState = -1;
    protected Context mContext;
    protected String mUrl;
    protected String mOriginUrl;
    protected String mTitle;
    protected boolean mCache;
    protected File mCachePath;
    protected Map<String, String> mMapHeadData;
    protected String mPlayTag = "";
    protected int mPlayPosition = -22;
    protected boolean mLooping;
    protected boolean mStartAfterPrepared = true;
    protected boolean mHadPrepared;
    protected boolean mPauseBeforePrepared;
    protected long mSeekOnStart = -1;
    protected long mCurrentPosition;
    protected boolean mIfCurrentIsFullscreen;
    protected boolean mThumbPlay;
    protected boolean mIsTouchWiget = true;
    protected boolean mReleaseWhenLossAudio = true;
    protected int mDismissControlTime = 2500;
    protected GSYVideoAllCallBack mVideoAllCallBack;
    protected GSYVideoProgressListener mGSYVideoProgressListener;

    /** Touch gesture flags: the stand-in has no drag gestures, so they stay false unless a subclass sets them. */
    public boolean mChangePosition;
    public boolean mChangeVolume;
    public boolean mBrightness;

    // ---- rendering ----
    protected GSYRenderView mTextureView;
    protected int mRotate;
    protected Object mEffectFilter;
    protected float[] mMatrixGL;
    protected Object mRenderer;
    protected int mMode;

    // ---- audio focus ----
    protected AudioManager mAudioManager;
    protected AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS && mReleaseWhenLossAudio) {
            releaseVideos();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            onVideoPause();
        }
    };

    // ---- views ----
    protected ViewGroup mTextureViewContainer;
    protected RelativeLayout mThumbImageViewLayout;
    /** The app's own cover view, if it sets one; null otherwise. */
    protected View mThumbImageView;
    protected View mLoadingProgressBar;
    protected View mStartButton;
    protected ViewGroup mTopContainer;
    protected ViewGroup mBottomContainer;
    protected ProgressBar mBottomProgressBar;
    protected ImageView mLockScreen;

    private final Runnable mDismissControlTask = this::hideAllWidget;
    private final Runnable mProgressTask = this::tickProgress;

    public GSYVideoView(Context context) {
        super(context);
        init(context);
    }

    public GSYVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GSYVideoView(Context context, Boolean fullFlag) {
        super(context);
        mIfCurrentIsFullscreen = fullFlag != null && fullFlag;
        init(context);
    }

    /** The layout of the player's overlays (the app's), or 0 for none. */
    public abstract int getLayoutId();

    protected abstract void resolveUIState(int state);

    protected void init(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        initInflate(context);
        // Only the start button, the thumb layout and the surface container get listeners here. In
        // the library, the lock button also gets a click listener that locks touches in full
        // screen, while here mLockScreen has none.
        if (mStartButton != null) mStartButton.setOnClickListener(this);
        mThumbImageViewLayout.setOnClickListener(this);
        mTextureViewContainer.setOnClickListener(this);
        mTextureViewContainer.setOnTouchListener(this);
        mCurrentState = CURRENT_STATE_NORMAL;
    }

    protected void initInflate(Context context) {
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            LayoutInflater.from(context).inflate(layoutId, this);
        }
        // Roles are found by resource name in whatever layout the app supplies. The library's
        // GSYVideoView looks them up by its own R.id values in its own layouts and builds none of
        // them in code, so a role missing there stays null.
        mTextureViewContainer = roleView("surface_container", ViewGroup.class);
        mThumbImageViewLayout = roleView("thumb", RelativeLayout.class);
        mLoadingProgressBar = roleView("loading", View.class);
        mStartButton = roleView("start", View.class);
        mTopContainer = roleView("layout_top", ViewGroup.class);
        mBottomContainer = roleView("layout_bottom", ViewGroup.class);
        mBottomProgressBar = roleView("bottom_progressbar", ProgressBar.class);
        mLockScreen = roleView("lock_screen", ImageView.class);
        buildMissingViews(context);
    }

    private <T extends View> T roleView(String idName, Class<T> type) {
        Resources res = getResources();
        int id = res.getIdentifier(idName, "id", getContext().getPackageName());
        if (id == 0) return null;
        View v = findViewById(id);
        return type.isInstance(v) ? type.cast(v) : null;
    }

    private void buildMissingViews(Context context) {
        RelativeLayout root = new RelativeLayout(context);
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        int dp = (int) (getResources().getDisplayMetrics().density + 0.5f);
        if (mTextureViewContainer == null) {
            mTextureViewContainer = new FrameLayout(context);
            root.addView(mTextureViewContainer, centered(match, match));
        }
        if (mThumbImageViewLayout == null) {
            mThumbImageViewLayout = new RelativeLayout(context);
            root.addView(mThumbImageViewLayout, centered(match, match));
        }
        if (mTopContainer == null) {
            LinearLayout top = new LinearLayout(context);
            top.setVisibility(INVISIBLE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(match, 48 * dp);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            root.addView(top, lp);
            mTopContainer = top;
        }
        if (mBottomContainer == null) {
            LinearLayout bottom = new LinearLayout(context);
            bottom.setVisibility(INVISIBLE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(match, 40 * dp);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            root.addView(bottom, lp);
            mBottomContainer = bottom;
        }
        if (mBottomProgressBar == null) {
            mBottomProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            mBottomProgressBar.setMax(100);
            mBottomProgressBar.setVisibility(INVISIBLE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(match, 2 * dp);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            root.addView(mBottomProgressBar, lp);
        }
        if (mLoadingProgressBar == null) {
            mLoadingProgressBar = new ProgressBar(context);
            mLoadingProgressBar.setVisibility(INVISIBLE);
            root.addView(mLoadingProgressBar, centered(wrap, wrap));
        }
        if (mStartButton == null) {
            ImageView start = new ImageView(context);
            start.setImageResource(android.R.drawable.ic_media_play);
            root.addView(start, centered(56 * dp, 56 * dp));
            mStartButton = start;
        }
        if (mLockScreen == null) {
            mLockScreen = new ImageView(context);
            mLockScreen.setImageResource(android.R.drawable.ic_lock_lock);
            mLockScreen.setVisibility(GONE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wrap, wrap);
            lp.addRule(RelativeLayout.ALIGN_PARENT_START);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            root.addView(mLockScreen, lp);
        }
        if (root.getChildCount() > 0) {
            addView(root, 0, new FrameLayout.LayoutParams(match, match));
        }
    }

    private static RelativeLayout.LayoutParams centered(int w, int h) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        return lp;
    }

    // ---------------------------------------------------------------- setup (GSYVideoOptionBuilder)

    /** Sets what to play; nothing is prepared until startPlayLogic(). The cache arguments are kept but unused. */
    public boolean setUp(String url, boolean cacheWithPlay, File cachePath, String title) {
        mOriginUrl = url;
        mUrl = url;
        mCache = cacheWithPlay;
        mCachePath = cachePath;
        mTitle = title;
        // Only a finished or failed view goes back to NORMAL here, whereas the library's setUp
        // sets the state to NORMAL on each call it accepts.
        if (mCurrentState == CURRENT_STATE_AUTO_COMPLETE || mCurrentState == CURRENT_STATE_ERROR) {
            setStateAndUi(CURRENT_STATE_NORMAL);
        }
        return true;
    }

    public void setPlayTag(String playTag) {
        mPlayTag = playTag == null ? "" : playTag;
    }

    public void setPlayPosition(int playPosition) {
        mPlayPosition = playPosition;
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    public void setStartAfterPrepared(boolean startAfterPrepared) {
        mStartAfterPrepared = startAfterPrepared;
    }

    public void setThumbPlay(boolean thumbPlay) {
        mThumbPlay = thumbPlay;
    }

    public void setIsTouchWiget(boolean isTouchWiget) {
        mIsTouchWiget = isTouchWiget;
    }

    public void setReleaseWhenLossAudio(boolean releaseWhenLossAudio) {
        mReleaseWhenLossAudio = releaseWhenLossAudio;
    }

    public void setDismissControlTime(int dismissControlTime) {
        mDismissControlTime = dismissControlTime;
    }

    public void setVideoAllCallBack(GSYVideoAllCallBack callBack) {
        mVideoAllCallBack = callBack;
    }

    public void setGSYVideoProgressListener(GSYVideoProgressListener listener) {
        mGSYVideoProgressListener = listener;
    }

    /** Position (ms) to seek to once the next start has prepared. */
    public void setSeekOnStart(long seekOnStart) {
        mSeekOnStart = seekOnStart;
    }

    // ---------------------------------------------------------------- playback

    /** The manager this view plays through; the process-wide GSYVideoManager unless overridden. */
    protected GSYVideoViewBridge getGSYVideoManager() {
        GSYVideoManager manager = GSYVideoManager.instance();
        manager.initContext(getContext().getApplicationContext());
        return manager;
    }

    /** Releases what the manager plays (used by release() and on lasting audio focus loss). */
    protected void releaseVideos() {
        GSYVideoManager.releaseAllVideos();
    }

    /** Starts playing the url set up: stops the manager's previous player view, then prepares a new media player. */
    public void startPlayLogic() {
        startPrepare();
    }

    protected void startPrepare() {
        GSYVideoViewBridge manager = getGSYVideoManager();
        GSYMediaPlayerListener previous = manager.listener();
        if (previous != null && previous != this) {
            previous.onCompletion();
        }
        mTextureViewContainer.removeAllViews();
        manager.setDisplay(null);
        manager.setListener(this);
        manager.setPlayTag(mPlayTag);
        manager.setPlayPosition(mPlayPosition);
        mHadPrepared = false;
        mPauseBeforePrepared = false;
        mBackUpPlayingBufferState = -1;
        requestAudioFocus();
        addTextureView();
        applyTextureParams();
        setStateAndUi(CURRENT_STATE_PREPAREING);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onStartPrepared(mOriginUrl, mTitle, this);
        }
        manager.prepare(mUrl, mMapHeadData, mLooping);
    }

    /** Creates the render view in mTextureViewContainer. */
    protected void addTextureView() {
        mTextureView = new GSYRenderView();
        mTextureView.addView(getContext(), mTextureViewContainer, mRotate, this, this,
                mEffectFilter, mMatrixGL, mRenderer, mMode);
    }

    /** Width and height of the render view's layout params. */
    protected int getTextureParams() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    private void applyTextureParams() {
        if (mTextureView == null || mTextureView.getShowView() == null) return;
        View show = mTextureView.getShowView();
        if (show.getParent() != mTextureViewContainer) return;
        int p = getTextureParams();
        if (mTextureViewContainer instanceof RelativeLayout) {
            show.setLayoutParams(centered(p, p));
        } else if (mTextureViewContainer instanceof FrameLayout) {
            show.setLayoutParams(new FrameLayout.LayoutParams(p, p, Gravity.CENTER));
        }
    }

    protected boolean isCurrentMediaListener() {
        return getGSYVideoManager().listener() == this;
    }

    /** True from preparing until complete, error or stop. */
    public boolean isInPlayingState() {
        return mCurrentState >= 0 && mCurrentState != CURRENT_STATE_NORMAL
                && mCurrentState != CURRENT_STATE_AUTO_COMPLETE && mCurrentState != CURRENT_STATE_ERROR;
    }

    /** Position in ms while playing or paused, else 0. */
    public int getCurrentPositionWhenPlaying() {
        if ((mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE
                || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) && isCurrentMediaListener()) {
            return (int) getGSYVideoManager().getCurrentPosition();
        }
        return 0;
    }

    protected void setStateAndUi(int state) {
        mCurrentState = state;
        if (state == CURRENT_STATE_NORMAL || state == CURRENT_STATE_ERROR || state == CURRENT_STATE_AUTO_COMPLETE) {
            removeCallbacks(mDismissControlTask);
        }
        removeCallbacks(mProgressTask);
        if (state == CURRENT_STATE_PLAYING) {
            post(mProgressTask);
        }
        resolveUIState(state);
    }

    /** While playing, once a second: the bottom progress bar and the progress listener. */
    private void tickProgress() {
        if (mCurrentState != CURRENT_STATE_PLAYING || !isCurrentMediaListener()) return;
        GSYVideoViewBridge manager = getGSYVideoManager();
        int position = (int) manager.getCurrentPosition();
        int duration = (int) manager.getDuration();
        int progress = duration > 0 ? (int) (position * 100L / duration) : 0;
        int secProgress = mBottomProgressBar != null ? mBottomProgressBar.getSecondaryProgress() : 0;
        if (mBottomProgressBar != null) mBottomProgressBar.setProgress(progress);
        if (mGSYVideoProgressListener != null) {
            mGSYVideoProgressListener.onProgress(progress, secProgress, position, duration);
        }
        postDelayed(mProgressTask, 1000);
    }

    /** Start icon: start, pause or resume depending on the state. */
    protected void clickStartIcon() {
        switch (mCurrentState) {
            case CURRENT_STATE_PLAYING:
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                onVideoPause();
                break;
            case CURRENT_STATE_PAUSE:
                onVideoResume();
                break;
            case CURRENT_STATE_PREPAREING:
                break;
            default:
                startPlayLogic();
                break;
        }
    }

    private void startAfterPrepared() {
        GSYVideoViewBridge manager = getGSYVideoManager();
        manager.start();
        setStateAndUi(CURRENT_STATE_PLAYING);
        if (mSeekOnStart > 0) {
            manager.seekTo(mSeekOnStart);
            mSeekOnStart = 0;
        }
    }

    private void requestAudioFocus() {
        if (mAudioManager != null) {
            mAudioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    private void abandonAudioFocus() {
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
        }
    }

    /** Pauses playback; a pause while preparing holds the start until onVideoResume(). */
    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PREPAREING) {
            mPauseBeforePrepared = true;
            return;
        }
        if (!isCurrentMediaListener()) return;
        if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            GSYVideoViewBridge manager = getGSYVideoManager();
            mCurrentPosition = manager.getCurrentPosition();
            manager.pause();
            setStateAndUi(CURRENT_STATE_PAUSE);
        }
    }

    /** Resumes a paused playback (or lets a start held while preparing go on). */
    public void onVideoResume() {
        mPauseBeforePrepared = false;
        // Playback goes on from wherever the player stands, because mCurrentPosition, saved by
        // onVideoPause, is never read. The library's onVideoResume() instead seeks back to that
        // position before start().
        if (mCurrentState == CURRENT_STATE_PAUSE && mHadPrepared && isCurrentMediaListener()) {
            requestAudioFocus();
            getGSYVideoManager().start();
            setStateAndUi(CURRENT_STATE_PLAYING);
        }
    }

    /** Releases the playback if this view is the one playing. */
    public void release() {
        if (isCurrentMediaListener()) {
            releaseVideos();
        }
    }

    // ---------------------------------------------------------------- GSYMediaPlayerListener

    @Override
    public void onPrepared() {
        if (mCurrentState != CURRENT_STATE_PREPAREING) return;
        mHadPrepared = true;
        if (mVideoAllCallBack != null && isCurrentMediaListener()) {
            mVideoAllCallBack.onPrepared(mOriginUrl, mTitle, this);
        }
        // A pause made while preparing leaves the player unstarted, in PAUSE, here. The library
        // instead starts playback once prepared and pauses it straight after.
        if (!mStartAfterPrepared || mPauseBeforePrepared) {
            mPauseBeforePrepared = false;
            setStateAndUi(CURRENT_STATE_PAUSE);
            return;
        }
        startAfterPrepared();
    }

    @Override
    public void onAutoCompletion() {
        setStateAndUi(CURRENT_STATE_AUTO_COMPLETE);
        abandonAudioFocus();
        if (mVideoAllCallBack != null && isCurrentMediaListener()) {
            mVideoAllCallBack.onAutoComplete(mOriginUrl, mTitle, this);
        }
    }

    @Override
    public void onCompletion() {
        setStateAndUi(CURRENT_STATE_NORMAL);
        mTextureViewContainer.removeAllViews();
        abandonAudioFocus();
        GSYVideoViewBridge manager = getGSYVideoManager();
        if (manager.listener() == this) {
            manager.setListener(null);
        }
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onComplete(mOriginUrl, mTitle, this);
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
        if (mBottomProgressBar != null && percent >= 0 && percent <= 100) {
            mBottomProgressBar.setSecondaryProgress(percent);
        }
    }

    @Override
    public void onSeekComplete() {
    }

    @Override
    public void onError(int what, int extra) {
        setStateAndUi(CURRENT_STATE_ERROR);
        abandonAudioFocus();
        if (mVideoAllCallBack != null && isCurrentMediaListener()) {
            mVideoAllCallBack.onPlayError(mOriginUrl, mTitle, this);
        }
    }

    @Override
    public void onInfo(int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE) {
                mBackUpPlayingBufferState = mCurrentState;
                setStateAndUi(CURRENT_STATE_PLAYING_BUFFERING_START);
            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (mBackUpPlayingBufferState != -1 && mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
                setStateAndUi(mBackUpPlayingBufferState);
            }
            mBackUpPlayingBufferState = -1;
        }
    }

    @Override
    public void onVideoSizeChanged() {
        if (mTextureView != null) mTextureView.requestLayout();
    }

    // ---------------------------------------------------------------- IGSYSurfaceListener

    @Override
    public void onSurfaceAvailable(Surface surface) {
        if (isCurrentMediaListener()) getGSYVideoManager().setDisplay(surface);
    }

    @Override
    public void onSurfaceSizeChanged(Surface surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceDestroyed(Surface surface) {
        getGSYVideoManager().releaseSurface(surface);
        return true;
    }

    @Override
    public void onSurfaceUpdated(Surface surface) {
    }

    // ---------------------------------------------------------------- MeasureFormVideoParamsListener

    @Override
    public int getCurrentVideoWidth() {
        return isCurrentMediaListener() ? getGSYVideoManager().getCurrentVideoWidth() : 0;
    }

    @Override
    public int getCurrentVideoHeight() {
        return isCurrentMediaListener() ? getGSYVideoManager().getCurrentVideoHeight() : 0;
    }

    // ---------------------------------------------------------------- touch and controls

    @Override
    public void onClick(View v) {
        if (v == mStartButton) {
            clickStartIcon();
        } else if (v == mThumbImageViewLayout && mThumbPlay && !isInPlayingState()) {
            clickStartIcon();
        } else {
            onClickUiToggle();
        }
    }

    /** No drag gestures in the stand-in: touches are left to the click handling. */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /** Single tap: shows the controls (hidden again after the dismiss time while playing), or hides them. */
    public void onClickUiToggle() {
        removeCallbacks(mDismissControlTask);
        if (mBottomContainer != null && mBottomContainer.getVisibility() == VISIBLE) {
            hideAllWidget();
        } else {
            setViewShowState(mTopContainer, VISIBLE);
            setViewShowState(mBottomContainer, VISIBLE);
            setViewShowState(mStartButton, VISIBLE);
            if (mCurrentState == CURRENT_STATE_PLAYING) {
                postDelayed(mDismissControlTask, mDismissControlTime);
            }
        }
    }

    protected void hideAllWidget() {
        setViewShowState(mTopContainer, INVISIBLE);
        setViewShowState(mBottomContainer, INVISIBLE);
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            setViewShowState(mStartButton, INVISIBLE);
        }
    }

    protected void setViewShowState(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
