/*
 * Publishes one video in two ways: a picked media item is uploaded and sent right after login,
 * while a card-point clip is first rendered by ClipCardPointMuxer, then waits for its draft's
 * upload status from DraftHandleService, gets a project made, and only then is uploaded and sent.
 * Upload, send and draft news arrive as EventBus events, and this page filters them by the
 * uploadId of mVideoUploadInfo, which also stops a second send. Once the send-success event
 * supplies editVideoBean, the user may pick a new cover, which EditCoverUpload uploads through a
 * store token and UploadEditCoverLambda. 完成 then either waits for that cover upload or pushes the
 * title, description and cover to the server and closes.
 */
package com.cytelix.piaoquanvideoplus.activity.upload

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.bumptech.glide.Glide
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.Matisse
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item
import com.cytelix.piaoquanvideoplus.album.matisse.internal.utils.PathUtils
import com.cytelix.piaoquanvideoplus.album.matisse.launchAlbumForImage
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.VideoSendSuccessEvent
import com.cytelix.piaoquanvideoplus.common.VideoSubmitStatusEvent
import com.cytelix.piaoquanvideoplus.common.upload.OssTokenBean
import com.cytelix.piaoquanvideoplus.common.upload.VideoUploadManager
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.doAfterLogin
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.api.DraftService
import com.cytelix.piaoquanvideoplus.common.DraftUploadStatusEvent
import com.cytelix.piaoquanvideoplus.community.bean.TopicInfo
import com.cytelix.piaoquanvideoplus.util.VideoUitls
import com.cytelix.piaoquanvideoplus.videocreate.activity.CardPointMuxerActivity
import com.cytelix.piaoquanvideoplus.videocreate.activity.ErrorToastRunnable
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.SDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.queue.LruSDataManager
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.sendDraftToService
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.MaterialUploadSingeTask
import com.cytelix.piaoquanvideoplus.videocreate.muxer.cardpoint.CardPointMuxerCallback
import com.cytelix.piaoquanvideoplus.videocreate.muxer.cardpoint.ClipCardPointMuxer
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The publish page: the video uploads and is sent at once; meanwhile and after, the user sets its
 * cover, title and description, which 完成 stores at the server.
 */
class VideoPublishActivity : BaseActivity(), CardPointMuxerCallback {

    companion object {
        /**
         * Request code of the cover picker, checked in onActivityResult.
         */
        private const val REQUEST_COVER = 101

        /**
         * Gallery path: the picked item and its params travel as intent extras, and onCreate
         * starts the upload from them.
         */
        fun launchActivityForUpload(context: Context, item: Item, params: VideoPublishParams) {
            context.startActivity(Intent(context, VideoPublishActivity::class.java)
                .putExtra("selectedMediaItem", item)
                .putExtra("videoPublishParams", params))
        }

        /** The topic of the video a "make the same" began from. */
        var reCreateTopicInfo: TopicInfo? = null
        /**
         * Hands the muxer data to the next page through the companion rather than the intent;
         * startCardPointRender reads it, nothing here clears it, and a later launch overwrites it.
         */
        private var sMuxerData: CardPointMuxerActivity.MuxerData? = null

        /**
         * A card-point clip: the page renders it, waits for its draft, makes its project, then
         * uploads and sends it.
         */
        fun launchActivityForCardPoint(context: Context, params: VideoPublishParams, muxerData: CardPointMuxerActivity.MuxerData,
                                       rootPageSource: String) {
            sMuxerData = muxerData
            context.startActivity(Intent(context, VideoPublishActivity::class.java)
                .putExtra("videoPublishParams", params)
                .putExtra("rootPageSource", rootPageSource))
        }
    }

    /** The sent video as the server holds it; null until it is sent. */
    var editVideoBean: VideoBean? = null
    /**
     * Built when the upload starts; its uploadId filters every upload and send event, and once it
     * is set neither path starts another send.
     */
    var mVideoUploadInfo: VideoUploadManager.VideoUploadInfo? = null

    /** 完成 was pressed while the new cover was still uploading: its callback sends and closes. */
    var mCoverUploadCompleteToFinish = false
    /**
     * The running cover put; 完成 reads isCompleted from it to decide whether to wait.
     */
    var mCoverUploadOSSAsyncTask: OSSAsyncTask<PutObjectResult>? = null
    /**
     * Kept so 完成 can see tokenPending while the store token is still being fetched.
     */
    private var mCoverUpload: EditCoverUpload? = null

    override fun getLayoutId() = R.layout.activity_video_publish

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before anything else, so a sticky ExDraftData event is delivered now, before
        // startCardPointRender reads mDraftId.
        EventBus.getDefault().register(this)
        val item = intent.getParcelableExtra<Item>("selectedMediaItem")
        val params = intent.getParcelableExtra<VideoPublishParams>("videoPublishParams")
        findViewById<TextView>(R.id.video_edit_cover_text).setOnClickListener { goCoverChoose() }
        findViewById<TextView>(R.id.video_publish_finish).setOnClickListener { onFinishClick() }
        // A card-point launch carries rootPageSource but no media item, so it goes to rendering
        // instead of the direct upload.
        if (item == null && intent.hasExtra("rootPageSource")) {
            startCardPointRender(params)
            return
        }
        // With neither an item nor card-point extras there is nothing to upload.
        item ?: return
        Glide.with(this).load(item.contentUri).into(findViewById<ImageView>(R.id.video_publish_cover))
        // The upload begins only once a user is logged in; if the content uri gives no file path,
        // the block ends with nothing sent.
        doAfterLogin(this) {
            val path = PathUtils.getPath(this, item.contentUri) ?: return@doAfterLogin
            val info = VideoUploadManager.createVideoUploadInfo(path, item.duration)
            info.videoWidth = item.width
            info.videoHeight = item.height
            info.videoPublishParams = params
            params?.uploadStartTime = System.currentTimeMillis()
            mVideoUploadInfo = info
            VideoUploadManager.startUploadVideo(this, info)
            // Upload and send start back to back; progress and the outcome come back as the events
            // below.
            VideoUploadManager.submitSendVideo(info, false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVideoUploadEvent(event: VideoUploadManager.VideoUploadEvent) {
        // Events of other uploads are ignored.
        if (event.uploadId != mVideoUploadInfo?.uploadId) return
        // Any status other than UPLOAD_FAIL is shown as a percent; for example, progress 42 reads
        // 上传中 42%.
        findViewById<TextView>(R.id.video_publish_progress).text = when (event.uploadStatus) {
            VideoUploadManager.UPLOAD_FAIL -> "上传失败"
            else -> "上传中 ${event.progress}%"
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVideoSendSuccessEvent(event: VideoSendSuccessEvent) {
        if (event.uploadId != mVideoUploadInfo?.uploadId) return
        // Holding the sent bean is what enables cover picking and 完成.
        editVideoBean = event.videoBean
        findViewById<TextView>(R.id.video_publish_progress).text = "发布成功"
        setCoverImage()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVideoSubmitStatusEvent(event: VideoSubmitStatusEvent) {
        val info = mVideoUploadInfo ?: return
        // The event only names the upload; failure is read from the info's sendStatus, so other
        // submit states leave the text as it is.
        if (event.uploadId == info.uploadId && info.sendStatus == VideoUploadManager.SEND_FAIL) {
            findViewById<TextView>(R.id.video_publish_progress).text = "发布失败"
        }
    }

    /**
     * Once the video is sent, a tip bubble points at 修改封面.
     */
    private fun setCoverImage() {
        findViewById<TextView>(R.id.video_edit_cover_text).post(CoverTipRunnable(this))
    }

    fun goCoverChoose() {
        launchAlbumForImage(this, REQUEST_COVER, 0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or another request code changes nothing.
        if (requestCode != REQUEST_COVER || resultCode != RESULT_OK) return
        val uri = Matisse.obtainResult(data).firstOrNull() ?: return
        // A cover picked before the video is sent is dropped, since there is no bean yet to attach
        // it to.
        val bean = editVideoBean ?: return
        Glide.with(this).load(uri).into(findViewById<ImageView>(R.id.video_publish_cover))
        // The picked picture shows at once while its upload runs.
        mCoverUpload = EditCoverUpload(this, bean, uri).apply { start() }
    }

    /**
     * The new cover at uri goes up to the store; the token's key then becomes the video's cover.
     */
    class EditCoverUpload(val activity: VideoPublishActivity, val editVideoBean: VideoBean, uri: Uri) {
        /**
         * Null when the uri has no file path; start() then does nothing.
         */
        val path: String? = PathUtils.getPath(activity, uri)

        /** The store's leave is still being asked for. */
        var tokenPending = false

        fun start() {
            path ?: return
            // Set before the request so that a 完成 pressed in the meantime waits instead of sending
            // the old cover.
            tokenPending = true
            VideoUploadManager.getOssToken(2, {
                tokenPending = false
                UploadEditCoverLambda(this, it).invoke()
            }, {
                tokenPending = false
                // A failed token clears the wait-to-finish flag and the loading dialog, so the
                // page stays open for a retry.
                activity.mCoverUploadCompleteToFinish = false
                ToastUtil.showToast("封面上传失败，请重试")
                activity.showLoadingDialog(false)
            })
        }
    }

    /**
     * With the token come: puts the cover under its key.
     */
    class UploadEditCoverLambda(val coverUpload: EditCoverUpload, val ossToken: OssTokenBean) : () -> Unit {
        override fun invoke() {
            // path is non-null here because start() returns before asking for a token when it is
            // null; the returned task is what onFinishClick checks.
            coverUpload.activity.mCoverUploadOSSAsyncTask = VideoUploadManager.putFile(coverUpload.activity, ossToken, coverUpload.path!!,
                EditCoverUploadCallback(this))
        }
    }

    private fun onFinishClick() {
        // Before the send-success event there is nothing to update, so 完成 does nothing.
        val bean = editVideoBean ?: return
        // Waits while the token is pending or the put has not completed; for example, a put still
        // running sets the flag and shows loading instead of finishing.
        if (mCoverUpload?.tokenPending == true || mCoverUploadOSSAsyncTask?.isCompleted == false) {
            mCoverUploadCompleteToFinish = true
            showLoadingDialog(true)
            return
        }
        // Sends the two edited texts together with the bean's current cover path and its other
        // fields unchanged.
        VideoUploadManager.doUpdateVideo(bean.id, bean.realWidth, bean.realHeight,
            findViewById<EditText>(R.id.video_edit_title_edit_text).text.toString(), bean.coverImg?.coverImgPath,
            findViewById<EditText>(R.id.video_edit_info_edit_text).text.toString(), bean.viewStatus, bean)
        // The page closes right after the call.
        finish()
    }

    private var mCardPointMuxer: ClipCardPointMuxer? = null
    private var mMuxerData: CardPointMuxerActivity.MuxerData? = null
    /**
     * Draft id of the card-point clip, filled from the sticky draft event or else from the muxer
     * data.
     */
    private var mDraftId = ""
    /**
     * Empty until the clip is rendered; the draft status handler waits for it.
     */
    private var mOutputPath = ""
    private var mParams: VideoPublishParams? = null

    private fun startCardPointRender(params: VideoPublishParams?) {
        // Without handed-over muxer data there is nothing to render.
        val data = sMuxerData ?: return
        mMuxerData = data
        mParams = params
        // A draft id already set by the sticky LOAD_DEFAULT_DRAFT event wins over the one in the
        // muxer data.
        if (mDraftId.isEmpty()) mDraftId = data.draftProjectInfo.draftId.orEmpty()
        // The first picked medium is shown as the cover while rendering.
        Glide.with(this).load(data.albumMedias[0].uri).into(findViewById<ImageView>(R.id.video_publish_cover))
        params?.composeStartTime = System.currentTimeMillis()
        // Renders the picked media over the music range, cut at pointTimes, and reports progress,
        // errors and the output through this page's callbacks.
        mCardPointMuxer = ClipCardPointMuxer(data.musicPath, data.musicStartTime, data.musicEndTime, data.pointTimes, data.albumMedias)
            .apply {
                setCardPointMuxerCallback(this@VideoPublishActivity)
                start()
            }
        // Material upload for the draft is prepared alongside the render.
        MaterialUploadSingeTask.prepareMaterialUpload(mDraftId, data.albumMedias.toMutableList())
    }

    override fun onStartMuxer() {}

    override fun onProgress(progress: Int) {
        // runOnUiThread keeps the text update on the main thread, whatever thread the muxer
        // reports from.
        runOnUiThread { findViewById<TextView>(R.id.video_publish_progress).text = "合成中 $progress%" }
    }

    override fun onError(error: String?) {
        runOnUiThread(ErrorToastRunnable(error))
    }

    /** The clip is made: its draft is waited for (DraftUploadStatusEvent). */
    override fun onComplete(outputPath: String) {
        // Stored so onDraftUploadStatusEvent knows the clip exists.
        mOutputPath = outputPath
        DraftHandleService.startService(this)
        // Starts the draft service and asks it for the draft's upload status; the answer comes
        // back as a DraftUploadStatusEvent.
        sendDraftToService(DispatchDraftHandleMessage(DraftHandleService.HandleType.CHECK_DRAFT_UPLOAD_STATUS, ex = ExDraftData(draftId = mDraftId)))
    }

    override fun onVideoAddTailComplete(outputPath: String) {
        CreateUtil.saveVideoToAlbum(outputPath, TailVideoSavedCallback)
    }

    @Subscribe(sticky = true)
    fun onDraftLoaderEvent(event: ExDraftData) {
        // Only a LOAD_DEFAULT_DRAFT event with a draft id changes mDraftId; because the
        // subscription is sticky, an event posted before this page opened still arrives at
        // registration.
        if (event.type == DraftHandleService.HandleType.LOAD_DEFAULT_DRAFT) event.draftId?.let { mDraftId = it }
    }

    /** The draft is saved (2, 3): the project is made of it, then the clip is sent under it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDraftUploadStatusEvent(status: DraftUploadStatusEvent) {
        // Ignores other statuses, any status before the clip is rendered and any status after an
        // upload has started, so repeated events send once.
        if ((status.status != 2 && status.status != 3) || mOutputPath.isEmpty() || mVideoUploadInfo != null) return
        // With no draft the clip is sent without a project.
        if (mDraftId.isEmpty()) return sendCardPoint("")
        // The draft's cached data, or default data when the cache has none, becomes the project's
        // content.
        val sdata = LruSDataManager.get(mDraftId) ?: SDraftData().defaultSDataJson
        mRxManager.add(DraftService.getInstance().saveProject(null, mDraftId, null, null, sdata, 5)
            .subscribe(object : BaseResponseSubscriber<String>() {
                // The answer string is taken as the project id and passed to updateProject, the
                // material sync and the send.
                override fun responseOnNext(t: String) {
                    // Its answer is not used.
                    mRxManager.add(DraftService.getInstance().updateProject(t, 5).subscribe(object : BaseResponseSubscriber<String>() {
                        override fun responseOnNext(t: String) {}
                    }))
                    MaterialUploadSingeTask.notifySyncSData(mDraftId, t, sdata)
                    sendCardPoint(t)
                }

                override fun responseOnError(message: String?) {
                    // A failed save still sends the clip, only with an empty project id.
                    sendCardPoint("")
                }
            }))
    }

    private fun sendCardPoint(projectId: String) {
        // Several paths can call this; once an upload has started, later calls do nothing.
        if (mVideoUploadInfo != null) return
        // The first medium's width and height are used as the clip's size.
        val first = mMuxerData?.albumMedias?.firstOrNull() ?: return
        doAfterLogin(this) {
            val params = mParams
            params?.projectId = projectId
            // Render time is now minus composeStartTime: a render started at 1000 ms that reaches
            // here at 4500 ms gives 3500; with no params nothing is recorded.
            params?.composeCostTime = System.currentTimeMillis() - (params?.composeStartTime ?: 0L)
            params?.uploadStartTime = System.currentTimeMillis()
            val info = VideoUploadManager.createVideoUploadInfo(mOutputPath, VideoUitls.getDuration(mOutputPath) / 1000)
            info.videoWidth = first.width
            info.videoHeight = first.height
            info.videoPublishParams = params
            info.fromCreate = 5
            // The project id goes into both the params and the upload info; it is empty when no
            // project was made.
            info.projectId = projectId
            // Null unless reCreateTopicInfo was set, as a make-the-same flow does.
            info.topicId = reCreateTopicInfo?.id
            mVideoUploadInfo = info
            VideoUploadManager.startUploadVideo(this, info)
            VideoUploadManager.submitSendVideo(info, false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The render is cancelled only when the page is really closing.
        if (isFinishing) mCardPointMuxer?.cancel()
        // Unregistered last, matching the registration in onCreate.
        EventBus.getDefault().unregister(this)
    }
}
