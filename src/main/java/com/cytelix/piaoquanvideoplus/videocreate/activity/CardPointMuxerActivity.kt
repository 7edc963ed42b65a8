/*
 * Renders a beat-synced clip from a music file, beat times and album media, then publishes it and
 * lets the user set its title and cover and share it. launchActivity leaves a static MuxerData
 * that onCreate feeds to ClipCardPointMuxer, and that object's callbacks drive the progress bar.
 * onComplete asks DraftHandleService to check the draft's material upload. A
 * DraftUploadStatusEvent of 2 or 3 then saves the project and starts the video upload, whose
 * EventBus events fill the rest of the progress and end in ProgressFinishRunnable, which reveals
 * the controls and plays the output. mDraftId, mOutputPath, mUploadVideoBean and the convers list
 * are shared state read across these steps.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.EmptyResponseSubscriber
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.AppConstants
import com.cytelix.piaoquanvideoplus.MainActivity
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.launchAlbumForImage
import com.cytelix.piaoquanvideoplus.album.matisse.Matisse
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.adapter.ConverEntity
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.widget.ConverListWindow
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.widget.EditVideoTitleWindow
import com.cytelix.piaoquanvideoplus.album.matisse.internal.utils.PathUtils
import com.cytelix.piaoquanvideoplus.api.DraftService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.DraftUploadStatusEvent
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.common.shareVideo2Moment
import com.cytelix.piaoquanvideoplus.common.shareVideo2Wechat
import com.cytelix.piaoquanvideoplus.common.getRxManager
import com.cytelix.piaoquanvideoplus.common.VideoSendSuccessEvent
import com.cytelix.piaoquanvideoplus.common.VideoShareMomentsEvent
import com.cytelix.piaoquanvideoplus.common.VideoShareWechatEvent
import com.cytelix.piaoquanvideoplus.common.VideoSubmitStatusEvent
import com.cytelix.piaoquanvideoplus.common.upload.VideoUploadManager
import com.cytelix.piaoquanvideoplus.musicvideoplus.report.logReport
import com.cytelix.piaoquanvideoplus.player.UploadOptionsVideoPlayer
import com.cytelix.piaoquanvideoplus.util.BitmapUtil
import com.cytelix.piaoquanvideoplus.util.getDp
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.VideoUitls
import com.cytelix.piaoquanvideoplus.util.qmui.StatusBarUtil
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.SDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.sendDraftToService
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.DefaultDraftUploader
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.queue.LruSDataManager
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.MaterialUploadSingeTask
import com.cytelix.piaoquanvideoplus.videocreate.muxer.cardpoint.CardPointMuxerCallback
import com.cytelix.piaoquanvideoplus.videocreate.muxer.cardpoint.ClipCardPointMuxer
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.utils.NetworkUtils

import java.io.File

import kotlin.concurrent.thread
import kotlin.math.min
import kotlin.random.Random

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

/**
 * As the muxer's callback it receives onStartMuxer, onProgress, onComplete, onError and
 * onVideoAddTailComplete; each of these that touches views goes through runOnUiThread.
 */
class CardPointMuxerActivity : BaseActivity() , CardPointMuxerCallback {

    companion object {
        /**
         * Held statically rather than put in the Intent, so launchActivity must run before
         * onCreate reads it. A later launch overwrites it, and if it is null, as after the process
         * is recreated, onCreate starts no render.
         */
        private var sMuxerData: MuxerData? = null
        /**
         * Values above 0 select the re-create report codes in onClick; the default -1 counts as
         * not re-create.
         */
        private var sIsReCreate = 0 //是否重新制作

        /**
         * Only the publish params and root page source travel as Intent extras; the muxer data and
         * re-create flag go into the companion fields first.
         */
        fun launchActivity(
            context: Context,
            videoPublishParams: VideoPublishParams,
            muxerData: MuxerData,
            rootPageSource: String,
            isReCreate: Int = -1
        ) {
            sMuxerData = muxerData
            sIsReCreate = isReCreate
            val intent = Intent(context, CardPointMuxerActivity::class.java)
            intent.putExtra("videoPublishParams", videoPublishParams)
            intent.putExtra("rootPageSource", rootPageSource)
            context.startActivity(intent)
        }
    }

    /**
     * Kept so onStop can cancel the render when the activity is finishing.
     */
    private var mCardPointMuxer: ClipCardPointMuxer? = null

    /**
     * Wall-clock millis taken just before the muxer starts in onCreate.
     */
    var invokeStartTime:Long= 0
    /**
     * Turns true in ProgressFinishRunnable whether or not the publish succeeded; it gates the 完成
     * button and stops onBackPressed from cancelling the material upload.
     */
    var mIsComplete:Boolean = false
    /**
     * Gates both share buttons; false shows the publish-failed toast instead.
     */
    var mIsPublishSuccess:Boolean = false
    /**
     * Null until VideoSendSuccessEvent supplies the published video, so the title, cover and
     * doUpdateVideo steps that go through it are skipped before then.
     */
    var mUploadVideoBean: VideoBean? = null
    private var mVideoPublishParams: VideoPublishParams? = null
    private var mVideoUploadInfo: VideoUploadManager.VideoUploadInfo? = null
    private var mRootPageSource:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(!AppConstants.isPiaoquan()) {
            StatusBarUtil.setStatusBarLightMode(window)
        }
        // The finish button stays hidden until ProgressFinishRunnable shows it as 完成.
        findViewById<TextView>(R.id.next_step_button).visibility = View.GONE
        // Registered before mDraftId is read below: the sticky onDraftLoaderEvent, in EventBus's
        // default posting mode, can be delivered during register and set mDraftId first.
        EventBus.getDefault().register(this)
        mVideoPublishParams = intent.getParcelableExtra("videoPublishParams")
        mRootPageSource = intent.getStringExtra("rootPageSource")
        sMuxerData?.apply {
            // Falls back to the id in draftProjectInfo only when no id came from the sticky event;
            // if both are empty mDraftId stays "" and saveProject later skips the server call.
            if (TextUtils.isEmpty(mDraftId)) {
                if (!TextUtils.isEmpty(draftProjectInfo.draftId)) {
                    mDraftId = draftProjectInfo.draftId ?: ""
                }
            }
            LogUtils.d(TAG, "测试卡点做同款 init draftId=$mDraftId")
            val muxer = ClipCardPointMuxer(
                musicPath,
                musicStartTime,
                musicEndTime,
                pointTimes,
                albumMedias
            )
            muxer.setCardPointMuxerCallback(this@CardPointMuxerActivity)
            // Both start times are taken just before start(); startUpload subtracts
            // composeStartTime to get composeCostTime.
            invokeStartTime = System.currentTimeMillis()
            mVideoPublishParams?.composeStartTime = System.currentTimeMillis()
            muxer.start()
            mCardPointMuxer = muxer
            // Posted through the progress container so the reset to 0% runs on the main thread
            // from the view's queue.
            findViewById<FrameLayout>(R.id.progress_container).post(
                MuxerStartRunnable(
                    this,
                    this@CardPointMuxerActivity
                )
            )
            bizTypeAndObjectTypeReport("communityApp_publishSyncedUp" , BizTypeAndObjectType( "communityApp_viewWindow_publishSyncedUp" ,"windowView", mRootPageSource ))
            LogUtils.d(TAG, "测试卡点做同款 init draftId=$mDraftId")
            // Starts preparing the upload of the source media under this draft id; onBackPressed
            // cancels it by the same id if publishing has not completed.
            MaterialUploadSingeTask.prepareMaterialUpload(mDraftId , albumMedias.toMutableList())
        }

    }

    /**
     * The muxer's error text is shown by ErrorToastRunnable on the main thread.
     */
    override fun onError(error: String?) {
        runOnUiThread(
            ErrorToastRunnable(error)
        )
    }

    /**
     * While rendering, the bottom controls, cover area and share rows are hidden.
     */
    override fun onStartMuxer() {
        changeBottomLayout(false)
    }

    /**
     * Runs on render start with false and at the end of publishing with true. Besides visibility
     * it picks a random title hint, defaults the cover path, sizes the cover preview, pushes title
     * and cover through doUpdateVideo and starts or stops the finger GIF.
     */
    internal fun changeBottomLayout(isShow: Boolean) {
        runOnUiThread {
            findViewById<LinearLayout>(R.id.bottom_container).visibility =
                if (isShow) View.VISIBLE else View.GONE
            findViewById<RelativeLayout>(R.id.replece_cover_container).visibility =
                if (isShow) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.ll_share).visibility =
                if (isShow) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.not_share).visibility =
                if (isShow) View.VISIBLE else View.GONE
            // The hint comes from a random index into the configured rhythm titles, e.g. 3 titles
            // gives nextInt(3), an index from 0 to 2; with a missing or empty list the hint is
            // left unchanged.
            if (App.get().baseConfigInfo?.rhythmVideoTitles?.size ?: 0 > 0) {
                findViewById<TextView>(R.id.tv_title).hint = App.get().baseConfigInfo.rhythmVideoTitles?.get(
                    Random.nextInt(App.get().baseConfigInfo.rhythmVideoTitles.size)
                )
            }
            // Needs at least one album item. Its path becomes the cover only when the current
            // cover path is an empty string; a null path stays null.
            val albumMediaItem = sMuxerData!!.albumMedias[0]
            if (mUploadVideoBean?.coverImg?.coverImgPath?.length == 0) {
                mUploadVideoBean?.coverImg?.coverImgPath = albumMediaItem.path
            }

            LogUtils.d(TAG, "coverImgPath=${mUploadVideoBean?.coverImg?.coverImgPath}")

            // With no upload bean the width is 0 and the height -1, so configConverLayout does
            // nothing.
            configConverLayout(
                mUploadVideoBean?.coverImg?.width ?: 0,
                mUploadVideoBean?.coverImg?.height ?: -1
            )
            // The hint, not the typed title, is sent as the title here, along with the current
            // cover path.
            mUploadVideoBean?.let {
                VideoUploadManager.doUpdateVideo(
                    it.id,
                    it.realWidth,
                    it.realHeight,
                    findViewById<TextView>(R.id.tv_title).hint.toString(),
                    it.coverImg?.coverImgPath,
                    "",
                    it.viewStatus,
                    it
                )
            }
            // android-gif-drawable treats loopCount 0 as endless, so the finger hint loops while
            // the controls show and is stopped while they are hidden.
            if (isShow) {
                val gifFromResource = (findViewById<GifImageView>(R.id.iv_finger)
                    .drawable as GifDrawable)
                gifFromResource.start()
                (findViewById<GifImageView>(R.id.iv_finger)
                    .drawable as GifDrawable).loopCount = 0
            } else {
                (findViewById<GifImageView>(R.id.iv_finger)
                    .drawable as GifDrawable).stop()
            }
        }
    }

    /**
     * Glide loads the given model as a centre-cropped bitmap into the preview; only a String is
     * also set as the player's cover.
     */
    private fun showConver(firstMedia: Any?, imageView: ImageView) {
        Glide.with(this).load(firstMedia).asBitmap()
            .centerCrop().dontAnimate().into(imageView)
        if(firstMedia is String) {
            findViewById<UploadOptionsVideoPlayer>(R.id.muxer_player)
                .setCover(firstMedia)
        }

    }

    /**
     * Render progress is capped at 99, so rendering never shows 100%, e.g. 120 shows 99%; the
     * upload events later move the bar between 90 and 99.
     */
    override fun onProgress(progress: Int) {
        runOnUiThread {
            findViewById<TextView>(R.id.progress_text).text =
                "${if (progress >= 99) 99 else progress}%"
            findViewById<ProgressBar>(R.id.muxer_progress_bar).progress =
                if (progress < 99) progress else 99

        }
    }

    /**
     * Empty until onComplete stores the rendered file; startUpload, the cover window and
     * prepareVideo all read it.
     */
    private var mOutputPath = ""
    private var mGenerateCoverPath = ""
    /**
     * Does not upload here. It asks DraftHandleService to check the draft's material upload; the
     * answer comes back as DraftUploadStatusEvent in onEvent, which saves the project and calls
     * startUpload.
     */
    override fun onComplete(outputPath: String) {
        mOutputPath = outputPath
        LogUtils.d(TAG, "测试卡点做同款 onComplete...")
        DraftHandleService.startService(this)
        sendDraftToService(
            DispatchDraftHandleMessage(
                DraftHandleService.HandleType.CHECK_DRAFT_UPLOAD_STATUS, ex = ExDraftData(
                    draftId = mDraftId
                )
            )
        )

    }

    /**
     * The output with its tail added is saved to the phone album; VideoAddTailCompleteLambda
     * receives the result.
     */
    override fun onVideoAddTailComplete(outputPath: String) {
        //保存视频到相册
        CreateUtil.saveVideoToAlbum(outputPath, VideoAddTailCompleteLambda)
    }

    /**
     * Called from ProgressFinishRunnable. Builds a GSY player for the local file with touch
     * gestures, play caching and auto rotation off, and with playback set to begin once prepared.
     */
    internal fun prepareVideo(outputPath: String) {
        val options = GSYVideoOptionBuilder()
        val url = "file:/" + outputPath
        options.setUrl(url)
            .setIsTouchWiget(false)
            .setIsTouchWigetFull(false)
            .setCacheWithPlay(false)
            .setRotateViewAuto(false)
            .setStartAfterPrepared(true)
        options.build(findViewById(R.id.muxer_player))
        // The cover is the upload bean's cover path when it is set; otherwise it is the first
        // media item's uri, which must then be non-null.
        sMuxerData!!.apply {
            val firstMedia = albumMedias[0]
            if (!mUploadVideoBean?.coverImg?.coverImgPath.isNullOrEmpty()) {
                findViewById<UploadOptionsVideoPlayer>(R.id.muxer_player)
                    .setCover(mUploadVideoBean?.coverImg?.coverImgPath ?: firstMedia.path)
            } else {
                findViewById<UploadOptionsVideoPlayer>(R.id.muxer_player)
                    .setCover(firstMedia.uri!!)
            }
        }

        findViewById<UploadOptionsVideoPlayer>(R.id.muxer_player)
            .setVideoDuration(VideoUitls.getDuration(outputPath))
        // Playback starts only while isResume is true; otherwise the player is only set up.
        if (isResume) {
            findViewById<UploadOptionsVideoPlayer>(R.id.muxer_player)
                .startPlayLogic()
        }

    }

    /**
     * Click handler for the layout's buttons; most branches send a report first.
     */
    fun onClick(view: View) {
        when (view.id) {
            R.id.muxer_toolbar_back -> {
                onBackPressed()
                bizTypeAndObjectTypeReport("communityApp_publishSyncedUp" , BizTypeAndObjectType( "communityApp_clickButton_back" ,"buttonClick", mRootPageSource ))
                bizTypeAndObjectTypeReport("communityApp_previewSyncedUp" , BizTypeAndObjectType( "communityApp_viewWindow_previewSyncedUp" ,"windowView" , mRootPageSource ))
            }
            // Ignored until ProgressFinishRunnable sets mIsComplete. Which home activity opens
            // depends on AppConstants.isPiaoquan(); the Piaoquan one gets backMainActivity and
            // backTab 3. All GSY players are released afterwards.
            com.cytelix.community.R.id.next_step_button -> {
                if(mIsComplete) {
                    bizTypeAndObjectTypeReport(BizTypeAndObjectType( "communityApp_clickButton_finished" ,"buttonClick", mRootPageSource ) , mapOf( "videoId" to (mUploadVideoBean?.id ?: -1)), "communityApp_publishSyncedUp")
                    if(!AppConstants.isPiaoquan()) {
                        val intent =
                            Intent(this, com.cytelix.piaoquanvideoplus.musicvideoplus.home.mvp.ui.MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }else {
                        val intent = Intent(this, MainActivity::class.java)
                        intent.putExtra("backMainActivity" , true)
                        intent.putExtra("backTab" , 3)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                    GSYVideoManager.releaseAllVideos()
                }
            }
            // Finishes every tracked activity except the home activity of the current flavour.
            com.cytelix.community.R.id.not_share -> {
                toMineUI()
            }
            R.id.cv_share_weichat -> {
                //微信分享
                bizTypeAndObjectTypeReport(BizTypeAndObjectType( "communityApp_clickButton_shareWechat" ,"buttonClick", mRootPageSource ) , mapOf("videoId" to (mUploadVideoBean?.id ?:-1) ), "communityApp_publishSyncedUp")
                // Shares only after a successful publish; genTitle first puts the hint into a
                // blank title.
                if(mIsPublishSuccess) {
                    mUploadVideoBean?.let {
                        genTitle(it)
                        it.shareVideo2Wechat(this,"")
                    }
                }else {
                    ToastUtil.showToast("视频发布失败，请重新合成")
                }
            }
            R.id.cv_share_pyq -> {
                //朋友圈
                bizTypeAndObjectTypeReport(BizTypeAndObjectType( "communityApp_clickButton_shareWechatMoment" ,"buttonClick", mRootPageSource ), mapOf("videoId" to (mUploadVideoBean?.id ?: -1)), "communityApp_publishSyncedUp")
                if(mIsPublishSuccess) {
                    mUploadVideoBean?.let {
                        genTitle(it)
                        it.shareVideo2Moment(this,"")
                    }
                }else {
                    ToastUtil.showToast("视频发布失败，请重新合成")
                }
            }
            // Opening the title editor hides the finger hint and pauses playback. The window is
            // told whether the typed title is blank and is given the typed text, or the hint when
            // blank; TitleSelectedListener handles the result.
            R.id.edit_title -> {
                if (findViewById<GifImageView>(R.id.iv_finger).visibility == View.VISIBLE) {
                    (findViewById<GifImageView>(R.id.iv_finger)
                        .drawable as GifDrawable).stop()
                    findViewById<GifImageView>(R.id.iv_finger).visibility = View.GONE
                }
                findViewById<UploadOptionsVideoPlayer>(R.id.muxer_player).onVideoPause()
                // Re-create mode reports 48 and otherwise 40; the cover branch below uses 41 and
                // 39 the same way.
                if(sIsReCreate > 0) {
                    logReport(48 ,mUploadVideoBean?.id ?: 0)
                }else {
                    logReport(40 ,mUploadVideoBean?.id ?: 0)
                }

                EditVideoTitleWindow.show(
                    this,
                    findViewById<TextView>(R.id.tv_title).text.toString().trim().length == 0,
                    if (findViewById<TextView>(R.id.tv_title).text.toString().trim().length > 0) findViewById<TextView>(
                        R.id.tv_title
                    ).text.toString().trim() else findViewById<TextView>(R.id.tv_title).hint.toString(),
                    TitleSelectedListener(this)
                )
            }
            // The cover picker lists convers for mOutputPath. A listed frame goes through
            // saveConver. "Open phone" starts the image album with request 20001, handled in
            // onActivityResult, sized to the video or to the screen when there is no bean.
            // Dismissing resumes playback.
            com.cytelix.community.R.id.video_edit_cover_container -> {
                if(sIsReCreate > 0) {
                    logReport(41 ,mUploadVideoBean?.id ?: 0)
                }else {
                    logReport(39 ,mUploadVideoBean?.id ?: 0)
                }
                findViewById<UploadOptionsVideoPlayer>(R.id.muxer_player).onVideoPause()
                ConverListWindow.show(
                    this,
                    mOutputPath,
                    convers,
                    object : ConverListWindow.OnConverSelectedListener {
                        override fun onItemSelected(item: IBaseModelEntity) {
                            if (item is ConverEntity) {
                                saveConver(item.path)
                            }
                        }

                        override fun onOpenPhoneSelected() {
                            launchAlbumForImage(
                                App.get().currentActivity as FragmentActivity,
                                20001,
                                mUploadVideoBean?.realWidth ?: App.get().screenWidth,
                                mUploadVideoBean?.realHeight ?: App.get().screenHeight
                            )
                        }

                        override fun onDismiss() {
                            super.onDismiss()
                            findViewById<UploadOptionsVideoPlayer>(R.id.muxer_player).onVideoResume()
                        }

                    })
            }
        }
    }

    /**
     * The activities are gathered first and finished in a second pass over that copy, not inside
     * the walk over App.get().activities.
     */
    private fun toMineUI() {
        val activies = arrayListOf<Activity>()
        // Only the flavour's home activity is kept; this activity is finished as well.
        App.get().activities.forEach { activity ->
            if (if (AppConstants.isPiaoquan()) {
                    (activity is MainActivity)
                } else {
                    (activity is com.cytelix.piaoquanvideoplus.musicvideoplus.home.mvp.ui.MainActivity)
                }
            ) {

            } else {
                activies.add(activity)
            }
        }
        activies.forEach {
            it.finish()
        }
    }

    /**
     * Typed text always wins: the bean gets the trimmed hint only when the field is blank, and
     * otherwise keeps its own title.
     */
    private fun genTitle(videoBean: VideoBean) {
        if (findViewById<TextView>(R.id.tv_title)?.text.toString().trim().length == 0) {
            videoBean.title = findViewById<TextView>(R.id.tv_title)?.hint.toString().trim()
        }
    }

    /**
     * Cover candidates shown by ConverListWindow. startUpload refills it from up to 9 output
     * frames and resetConvers reshapes it, both on worker threads.
     */
    var convers = ArrayList<IBaseModelEntity>(9)

    /**
     * Runs on a new thread because copying and re-encoding are file work. The image is copied as
     * JPEG to a timestamped file under the upload task dir; if the copy fails nothing else
     * happens.
     */
    private fun saveConver(item: String) {
        thread {
            val targetPath =
                FileUtils.getUploadTaskDir(
                    "CardPointMuxerConvers${File.separator}autoFrameImage${File.separator}conver_${System.currentTimeMillis()}"
                )
            if (FileUtils.copyFile(item, targetPath, Bitmap.CompressFormat.JPEG)) {
                // Remembered so that a changed cover path afterwards shows SaveConverLambda made
                // this pick the cover.
                val oldCover = mUploadVideoBean?.coverImg?.coverImgPath
                SaveConverLambda(this, targetPath).invoke()
                // The pick joins the candidates, with its URL when SaveConverLambda's upload made
                // it the cover.
                resetConvers(png2Jpg(targetPath), mUploadVideoBean?.coverImg?.coverImgPath.takeIf { it != oldCover }.orEmpty())
            }
        }
    }

    /**
     * "d.e/a.b.png" becomes "d.e/ab.jpg": the folder stays, the name loses its extension and its
     * other dots, and takes .jpg; a name with no dot just takes .jpg. A GIF keeps its own path and
     * is not converted.
     */
    private val png2Jpg = fun(converPath: String): String {
        var targetPath =
            File(converPath).let { File(it.parentFile, it.nameWithoutExtension.replace(".", "") + ".jpg").path }
        // Only non-GIF images are re-encoded. A thumbnail that cannot be decoded is replaced by a
        // blank 1x1 bitmap, so a JPEG is still written.
        if (BitmapUtil.getImageSuffix(converPath).equals(".gif")) {
            targetPath = converPath
        } else {
            BitmapUtil.compressAndSaveBitmap(
                this,
                BitmapUtil.getThumbnailBitmapOrNullFromUri(converPath) ?: Bitmap.createBitmap(
                    1,
                    1,
                    Bitmap.Config.ARGB_8888
                ), targetPath, Bitmap.CompressFormat.JPEG
            )
        }
        return targetPath
    }

    /**
     * Drops earlier picks stored under the draft cache conver prefix and trims the list to at most
     * 8. It then adds the pick at both the front and the end, and deletes surplus pick files from
     * disk.
     */
    private val resetConvers = fun(converPath: String, netPath: String) {
        // Walks backwards so removeAt does not shift entries still to be checked.
        for (i in convers.size - 1 downTo 0) {
            if (convers[i] is ConverEntity) {
                val entity = convers[i] as ConverEntity
                if (entity.path.startsWith(
                        "${CreateUtil.getTaskDrafCachetDir()}${File.separator}autoFrameImage${File.separator}conver"
                    )
                ) {
                    convers.removeAt(i)
                }
            }
        }

        // The loop runs size+1 times and drops the last entry while 9 or more remain, so at most 8
        // stay, e.g. 9 frames lose one on the first pass and the later passes do nothing.
        for (index in 0..convers.size) {
            if (convers.size >= 9) {
                convers.removeLast()
            }
        }

        var entity = ConverEntity(converPath)
        // The list may still be empty while frames are being extracted.
        if (convers.getOrNull(0)?.itemStatus?.isSelect() == true) {
            // Clears the selection startUpload put on the first frame.
            convers[0].itemStatus.setSelect(false)
        }
        // The new entry is marked selected only when its uploaded URL is the current cover path;
        // netPath is "" if the upload failed. Then every other entry is cleared.
        val pickIsCover = netPath.isNotEmpty() && netPath == mUploadVideoBean?.coverImg?.coverImgPath
        if (pickIsCover) {
            entity.itemStatus.setSelect(true)
            convers.forEach {
                ((it as? ConverEntity))?.itemStatus?.setSelect(false)
            }
        }
        convers.add(0, entity)


        // The second copy, at the end, is marked the same way; it ends up the selected one.
        entity = ConverEntity(converPath)
        if (pickIsCover) {
            entity.itemStatus.setSelect(true)
            convers.forEach {
                ((it as? ConverEntity))?.itemStatus?.setSelect(false)
            }
        }
        convers.add(entity)

        // After both adds the list holds at most 10 entries. Walking from the end, entries under
        // the conver prefix are gathered; files past the eighth gathered are deleted from disk,
        // but their entries stay in the list.
        val images = arrayListOf<File>()
        for (i in convers.size - 1 downTo 0) {
            if (convers[i] is ConverEntity) {
                val entity = convers[i] as ConverEntity
                if (entity.path.startsWith(
                        "${CreateUtil.getTaskDrafCachetDir()}${File.separator}autoFrameImage${File.separator}conver"
                    )
                ) {
                    images.add(File(entity.path))
                }
            }
        }
        images.forEachIndexed { index, file ->
            if (index >= 8) {
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Uploads one image as material and waits on the returned future. It gives back the material
     * URL, or "" when there is no future, material or URL, or when any exception is thrown. get()
     * blocks the caller until the upload ends.
     */
    internal fun imageToNetPath(image: File): String {
        val mediaItem = AlbumMediaItem().apply {
            uri = Uri.fromFile(image)
            // The file's own size, and the JPEG type saveConver writes it in.
            size = image.length()
            mimeType = "image/jpeg"
        }
        try {
            val future = DefaultDraftUploader().uploader(mediaItem)
            val material = future?.get()
            if (material != null) {
                val materialUrl = material.materialUrl
                if (materialUrl != null) {
                    LogUtils.d(LogUtils.TAG, "保存的封面图:$materialUrl")
                    return materialUrl
                }
            }
        } catch (e: Exception) {
            LogUtils.d(LogUtils.TAG, "保存的封面图 error:$e")
        }
        return ""
    }

    /**
     * Sizes the cover preview to the video's aspect ratio and shows one of two labels; nothing
     * happens unless both sizes are positive, so the defaults of 0 skip it.
     */
    internal fun configConverLayout(width: Int = 0, height: Int = 0) {
        if (width > 0 && height > 0) {
            findViewById<TextView>(R.id.video_edit_cover_text2).visibility = View.GONE
            findViewById<TextView>(R.id.video_edit_cover_text).visibility = View.GONE
            // scale the cover preview so that its width fits 65dp
            val maxContraint = getDp(65)
            var parentWidth = width.toDouble()
            val parentHeight = height.toDouble()
            // Example: 1080x1920 with getDp(65) = 195 gives a scale of about 5.54, a width of 195
            // and a height of about 346.
            val scale = parentWidth / maxContraint
            parentWidth /= scale
            val showHeight = parentHeight / scale

            (findViewById<ImageView>(R.id.video_edit_cover_image)
                .layoutParams as RelativeLayout.LayoutParams).apply {
                this.height = showHeight.toInt()
                this.width = parentWidth.toInt()
            }.also {
                findViewById<ImageView>(R.id.video_edit_cover_image).layoutParams = it
            }

            // Landscape or square covers show video_edit_cover_text2 and portrait covers show
            // video_edit_cover_text, each with its own background; both changes are posted onto
            // the image view's queue.
            if (width >= height) {
                findViewById<ImageView>(R.id.video_edit_cover_image)?.post {
                    findViewById<TextView>(R.id.video_edit_cover_text2).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.video_edit_cover_text2).setBackgroundResource(R.color.c9CA0AC)
                }
            } else {
                findViewById<ImageView>(R.id.video_edit_cover_image)?.post {
                    findViewById<TextView>(R.id.video_edit_cover_text).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.video_edit_cover_text).setBackgroundResource(R.color.c808E8E8E)
                }
            }
            showConver(mUploadVideoBean?.coverImg?.coverImgPath,findViewById<ImageView>(R.id.video_edit_cover_image))
        }
    }

    /**
     * Leaving before completion cancels this draft's material upload; after completion the upload
     * is left running.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if(!mIsComplete) {
            MaterialUploadSingeTask.cancel(mDraftId)
        }
    }

    /**
     * Cancels the render only when the activity is finishing or destroyed; a plain stop, such as
     * going to the background, lets it continue.
     */
    override fun onStop() {
        super.onStop()
        if(isDestroyed() || isFinishing())
            mCardPointMuxer?.cancel()
    }

    override fun onPause() {
        super.onPause()
        findViewById<UploadOptionsVideoPlayer>(R.id.muxer_player).onVideoPause()
    }

    /**
     * Unregistered only here, so events are still received while the activity is stopped.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Reached from onEvent after the project save. Without a network it ends publishing as failed
     * at once. Otherwise it records timings, starts and submits the upload, keeps the info so
     * later events can be matched by uploadId, and rebuilds the cover candidates.
     */
    private fun startUpload(outputPath: String) {
        var videoCoverPath: String? = null
        if (!NetworkUtils.isConnected(App.get())) {
            ToastUtil.showToast("无法连接网络...")
            progressFinish(false)
            return
        }
        mVideoPublishParams?.let {
            // Compose cost is the time now minus the start set in onCreate; a null start counts as
            // 0.
            it.composeCostTime = System.currentTimeMillis() - (it.composeStartTime ?: 0L)
        }
        mVideoPublishParams?.uploadStartTime = System.currentTimeMillis()

        // The duration is passed as getDuration divided by 1000.
        val info = VideoUploadManager.createVideoUploadInfo(
            outputPath,
            VideoUitls.getDuration(outputPath) / 1000
        )
        info.videoCoverPath = videoCoverPath
        // Width and height come from the first album item, not from the rendered file.
        info.videoWidth = sMuxerData!!.albumMedias[0].width
        info.videoHeight = sMuxerData!!.albumMedias[0].height
        info.videoPublishParams = mVideoPublishParams
        info.fromCreate = 5
        // updateProject wrote the saved project id here just before this call.
        info.projectId = sMuxerData?.draftProjectInfo?.projectId ?: ""
        LogUtils.d(TAG, "DraftProjectInfo=${sMuxerData?.draftProjectInfo}")
        VideoUploadManager.startUploadVideo(this, info)
        VideoUploadManager.submitSendVideo(info, false)
        mVideoUploadInfo = info
        // rebuild the cover candidates from frames of the output video
        thread {
            LogUtils.d("convers start" ,convers.size.toString())
            // Old frames are cleared from the list and from disk before getAverageVideoThumbnail
            // is asked for 9 frames of the output.
            convers.clear()
            FileUtils.deleteDirectory(
                File(
                    FileUtils.getUploadTaskDir(
                        "CardPointMuxerConvers${File.separator}autoFrameImage"
                    )
                )
            )
            VideoUitls.getAverageVideoThumbnail(
                outputPath,
                "CardPointMuxerConvers",
                9
            )?.forEach { path ->
                convers.add(ConverEntity(path))
            }
            // The first frame is selected if any came back; a null result leaves the list empty.
            if (convers.size > 0) {
                convers[0].itemStatus.setSelect(true)
            }
            LogUtils.d("convers end" ,convers.size.toString())
        }
    }

    /**
     * Copies the project id into the pending upload info; with no upload started yet the event
     * changes nothing.
     */
    @Subscribe
    fun onReportSendVideo(project: DraftProject) {
        mVideoUploadInfo?.projectId = project.projectId.toString()
    }

    /**
     * Only the event whose uploadId matches our upload counts. The new bean replaces the old one,
     * but an earlier bean's title, cover path and cover size are carried over. No thread mode is
     * set here; progressFinish posts to the UI thread itself.
     */
    @Subscribe
    fun onVideoSendSuccessEvent(videoSendSuccessEvent: VideoSendSuccessEvent) {
        mVideoUploadInfo?.apply {
            if (uploadId == videoSendSuccessEvent.uploadId) {
                LogUtils.d(TAG, "onVideoSendSuccessEvent=${videoSendSuccessEvent.uploadId}")
                val oldUploadBean = mUploadVideoBean
                this@CardPointMuxerActivity.mUploadVideoBean = videoSendSuccessEvent.videoBean
                if (oldUploadBean != null) {
                    mUploadVideoBean?.title = oldUploadBean.title

                    mUploadVideoBean?.apply {
                        coverImg?.coverImgPath = oldUploadBean.coverImg?.coverImgPath
                    }
                    mUploadVideoBean?.apply {
                        coverImg?.width = oldUploadBean.coverImg?.width ?: 0
                    }
                    mUploadVideoBean?.apply {
                        coverImg?.height = oldUploadBean.coverImg?.height ?: 0
                    }
                    LogUtils.d(
                        TAG,
                        "onVideoSendSuccessEvent cache ${mUploadVideoBean?.title} ${mUploadVideoBean?.coverImg?.coverImgPath}"
                    )
                }
                progressFinish(true)
            }
        }
    }

    /**
     * Status 2 is upload progress and 4 ends publishing as failed; other statuses are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVideoUploadEvent(videoUploadEvent: VideoUploadManager.VideoUploadEvent) {
        mVideoUploadInfo?.apply {
            if (uploadId == videoUploadEvent.uploadId) {
                when (videoUploadEvent.uploadStatus) {
                    2 -> {
                        // the upload fills the last 10% of the progress bar
                        val progress = min((90 + videoUploadEvent.progress * 0.10f).toInt(), 99)
                        findViewById<TextView>(R.id.progress_text).text = "${progress}%"
                        findViewById<ProgressBar>(R.id.muxer_progress_bar).progress =
                            progress
                    }
                    4 -> {
                        progressFinish(false)
                    }
                    else -> {

                    }
                }
            }
        }
    }

    @Subscribe
    fun onVideoShareMomentsEvent(videoShareMomentsEvent: VideoShareMomentsEvent) {
    }

    @Subscribe
    fun onVideoShareWechatEvent(videoShareWechatEvent: VideoShareWechatEvent) {
    }

    /**
     * Matched by uploadId; sendStatus 8 or 5 ends publishing as failed, and other values do
     * nothing here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVideoSubmitStatusEvent(videoSubmitStatusEvent: VideoSubmitStatusEvent) {
        mVideoUploadInfo?.apply {
            if (uploadId == videoSubmitStatusEvent.uploadId) {
                when (sendStatus) {
                    8 -> {
                        progressFinish(false)
                    }
                    5 -> {
                        progressFinish(false)
                    }
                    else -> {

                    }
                }
            }
        }
    }

    /**
     * Posts ProgressFinishRunnable to the main thread, so handlers on any thread can call it.
     */
    private fun progressFinish(publishSuccess: Boolean) {
        runOnUiThread(
            ProgressFinishRunnable(
                this,
                publishSuccess
            )
        )
    }

    /**
     * Set by the sticky draft event or from draftProjectInfo in onCreate; while it is empty,
     * saveProject makes no server call.
     */
    private var mDraftId = ""

    /**
     * Saves, then updates the project with the returned id, then calls back with that id; the id
     * is null after a failed save or when there is no draft id.
     */
    fun save(callback: ((projectId: String?) -> Unit)) {
        saveProject {
            updateProject(it)
            callback.invoke(it)
        }
    }

    private fun updateProject(projectId: String?) {
        // A null or empty id skips the update, but save still passes it on to its callback.
        if (!projectId.isNullOrEmpty() && projectId!!.length > 0) {
            getRxManager().add(
                DraftService.getInstance(
                    
                ).updateProject(projectId, 5)
                    .subscribe(EmptyResponseSubscriber())
            )
            LogUtils.d(TAG, "测试卡点做同款 updateProject $projectId $mDraftId")
            // Written back to the static MuxerData so startUpload sends it as info.projectId.
            sMuxerData?.draftProjectInfo?.projectId = projectId
        }
    }

    /**
     * Sends the draft's cached structure data from LruSDataManager, or the default JSON when none
     * is cached; the response string is taken as the project id.
     */
    private fun saveProject(callback: ((projectId: String?) -> Unit)) {
        LogUtils.d(TAG, "测试卡点做同款  request saveProject=${mDraftId}")
        if (mDraftId.length > 0) {
            val lruSdata = LruSDataManager.get(mDraftId) ?: ""
            getRxManager().add(DraftService.getInstance(
            ).saveProject(
                null, mDraftId, null, null, if (lruSdata.isNotEmpty()) lruSdata else SDraftData().defaultSDataJson, 5
            )
                .subscribe(object : BaseResponseSubscriber<String>() {
                    override fun responseOnNext(response: String?) {
                        LogUtils.d(TAG, "测试卡点做同款 response saveProject $response lruSdata=$lruSdata")
                        // The callback runs before notifySyncSData, so startUpload begins before
                        // the structure-data sync is notified.
                        callback.invoke(response)
                        MaterialUploadSingeTask.notifySyncSData(mDraftId , response ?: "",lruSdata)
                    }

                    override fun responseOnError(message: String?) {
                        super.responseOnError(message)
                        LogUtils.d(TAG, "测试卡点做同款 responseError saveProject $message")
                        callback.invoke(null)
                    }

                }))
        } else {
            LogUtils.d(TAG, "测试卡点做同款  saveProject empty=${mDraftId}")
            callback.invoke(null)
        }
    }

    /**
     * Sticky, so a draft loaded before this activity registered is still seen. Only
     * LOAD_DEFAULT_DRAFT with a non-null id is used, and it sets both mDraftId and the publish
     * params' draftId.
     */
    @Subscribe(sticky = true)
    fun onDraftLoaderEvent(draftDataEvent: ExDraftData) {
        when (draftDataEvent.type) {
            DraftHandleService.HandleType.LOAD_DEFAULT_DRAFT -> {
                draftDataEvent.draftId?.let {
                    mDraftId = it
                    mVideoPublishParams?.draftId = it
                    LogUtils.d(TAG, "测试卡点做同款  mDraftId=$mDraftId")
                }
            }
            else -> {

            }
        }
    }

    /**
     * Status 1 only logs; 2 and 3 both save and then upload. A null project id becomes "" in the
     * publish params, and the upload still starts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(status: DraftUploadStatusEvent) {
        when (status.status) {
            1 -> {
                LogUtils.d(TAG , "测试卡点做同款 正在准备中,请等待...")
            }
            2, 3 -> {
                LogUtils.d(TAG , "测试卡点做同款 草稿上传完成...")
                save {
                    LogUtils.d(TAG , "测试卡点做同款 草稿上传完成... $it")
                    mVideoPublishParams?.projectId = it ?: ""
                    startUpload(mOutputPath)
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_card_point_muxer
    }

    /**
     * Keeps the screen on through the render and upload.
     */
    override fun keepScreenOn(): Boolean {
        return true
    }

    /**
     * Handles the album pick started from the cover window: the first selected item is resolved to
     * a path, saved as a cover through saveConver, and the window is closed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            20001 -> {
                var mSelected = Matisse.obtainResult(data)
                if (mSelected.isNotEmpty()) {
                    saveConver(PathUtils.getPath(this, mSelected[0]))
                    ConverListWindow.dis()
                }
            }
        }
    }


    /** The render began: its progress shows, from 0. */
    internal class MuxerStartRunnable(private val muxerData: MuxerData, private val activity: CardPointMuxerActivity) : Runnable {
        override fun run() {
            activity.findViewById<View>(R.id.progress_container).visibility = View.VISIBLE
            activity.findViewById<ProgressBar>(R.id.muxer_progress_bar).progress = 0
            activity.findViewById<TextView>(R.id.progress_text).text = "0%"
        }
    }

    /**
     * The clip is rendered and its publish is over: 完成 is offered, the title, cover and share
     * controls show, and the clip plays.
     */
    internal class ProgressFinishRunnable(private val activity: CardPointMuxerActivity, private val publishSuccess: Boolean) : Runnable {
        override fun run() {
            // Set even on failure, so 完成 responds and back no longer cancels the material upload.
            activity.mIsComplete = true
            activity.mIsPublishSuccess = publishSuccess
            activity.findViewById<View>(R.id.progress_container).visibility = View.GONE
            activity.findViewById<TextView>(R.id.next_step_button).apply {
                text = "完成"
                visibility = View.VISIBLE
            }
            if (!publishSuccess) ToastUtil.showToast("发布失败")
            activity.changeBottomLayout(true)
            // This runs on the main thread, so changeBottomLayout's runOnUiThread block runs at
            // once and its default cover path is set before prepareVideo reads it.
            activity.prepareVideo(activity.mOutputPath)
        }
    }

    /** The title window's pick runs ItemSelectedLambda. */
    internal class TitleSelectedListener(val activity: CardPointMuxerActivity) : EditVideoTitleWindow.OnTitleSelectedListener {
        override fun onItemSelected(item: IBaseModelEntity) {
            ItemSelectedLambda(this, item).invoke()
        }
    }

    /**
     * Input for one render: the music file and the start and end of the part used, the beat times
     * and the album media. albumMedias must not be empty, since several places read item 0.
     * draftProjectInfo carries the draft and project ids between onCreate, updateProject and
     * startUpload.
     */
    data class MuxerData(val musicPath: String, val musicStartTime: Long, val musicEndTime: Long
                                 , val pointTimes: List<Long>, val albumMedias: List<AlbumMediaItem>,
                                 var fromScene:Int = 5 ,
                                 var draftProjectInfo: DraftProject = DraftProject())

    /**
     * Both ids default to ""; updateProject writes projectId after a successful save.
     */
    data class DraftProject(var projectId: String? = "" , var draftId: String? = "")
}
