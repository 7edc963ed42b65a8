/*
 * Keeps each upload's state in its VideoUploadInfo and moves it through two fields: uploadStatus
 * for putting the file and sendStatus for publishing it. startUploadVideo asks for a token and
 * puts the file. submitSendVideo publishes at once if the file is up, and otherwise marks the send
 * as waiting. Either call can come first; the shared sendStatus lets a finished upload go on to
 * send the video when a send was asked earlier. Every change is posted on EventBus, keyed by
 * uploadId.
 */
package com.cytelix.piaoquanvideoplus.common.upload

import android.content.Context
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.VideoSendSuccessEvent
import com.cytelix.piaoquanvideoplus.common.VideoSubmitStatusEvent
import com.cytelix.piaoquanvideoplus.common.mRxManager
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import org.greenrobot.eventbus.EventBus
import java.util.UUID

/**
 * Uploads a video file to the object store and publishes it: startUploadVideo puts the file
 * (VideoUploadEvent: 2 progress, 3 done, 4 failed), submitSendVideo sends it once it is up
 * (VideoSendSuccessEvent; VideoSubmitStatusEvent on each sendStatus change).
 */
object VideoUploadManager {
    /**
     * Values of uploadStatus; 0, its initial value, means the upload was never started.
     */
    const val UPLOAD_UPLOADING = 2
    const val UPLOAD_SUCCESS = 3
    const val UPLOAD_FAIL = 4

    /**
     * Values of sendStatus: WAIT_UPLOAD means a send was asked while the file was still going up,
     * and UPLOAD_FAIL means a send was asked but the file failed.
     */
    const val SEND_NONE = 0
    const val SEND_WAIT_UPLOAD = 1
    const val SEND_SENDING = 2
    const val SEND_SUCCESS = 3
    const val SEND_FAIL = 5
    const val SEND_UPLOAD_FAIL = 8

    /**
     * duration is in ms; sendVideo sends it in whole seconds as totalTime, e.g. 61500 becomes 61.
     */
    class VideoUploadInfo(val uploadId: String, val videoPath: String, val duration: Long) {
        var videoCoverPath: String? = null
        var videoWidth = 0
        var videoHeight = 0
        var videoPublishParams: VideoPublishParams? = null
        var fromCreate = 0
        var projectId = ""
        /** The topic the video is sent under; null: none. */
        var topicId: Int? = null
        var title = ""
        var description = ""
        var uploadStatus = 0
        var progress = 0
        var sendStatus = SEND_NONE

        /** The object key the video was put under. */
        var videoOssKey: String? = null
        var videoBean: VideoBean? = null
    }

    class VideoUploadEvent(val uploadId: String, val uploadStatus: Int, val progress: Int)

    /** duration in ms. */
    fun createVideoUploadInfo(path: String, duration: Long) = VideoUploadInfo(UUID.randomUUID().toString(), path, duration)

    fun startUploadVideo(context: Context, info: VideoUploadInfo) {
        /**
         * This is set before the token request, so a submitSendVideo made meanwhile marks the send
         * as waiting instead of sending.
         */
        info.uploadStatus = UPLOAD_UPLOADING
        getOssToken(1, { token ->
            putFile(context, token, info.videoPath, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                    // The key is stored only on success; until then videoOssKey is null and would
                    // be sent as an empty videoPath.
                    info.videoOssKey = token.fileName
                    info.progress = 100
                    info.uploadStatus = UPLOAD_SUCCESS
                    EventBus.getDefault().post(VideoUploadEvent(info.uploadId, UPLOAD_SUCCESS, 100))
                    // Finishes a send that submitSendVideo asked for while the file was still
                    // uploading.
                    if (info.sendStatus == SEND_WAIT_UPLOAD) sendVideo(info)
                }

                override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                    // The same path handles a failed put and a failed token request.
                    uploadFailed(info)
                }
            }) { progress ->
                info.progress = progress
                // This, like the completion callback, comes from the store client, so it may
                // arrive off the main thread.
                EventBus.getDefault().post(VideoUploadEvent(info.uploadId, UPLOAD_UPLOADING, progress))
            }
        }, { uploadFailed(info) })
    }

    private fun uploadFailed(info: VideoUploadInfo) {
        info.uploadStatus = UPLOAD_FAIL
        EventBus.getDefault().post(VideoUploadEvent(info.uploadId, UPLOAD_FAIL, info.progress))
        // Only a waiting send is marked failed. A send not yet asked stays SEND_NONE, and a later
        // submitSendVideo turns UPLOAD_FAIL into SEND_UPLOAD_FAIL itself.
        if (info.sendStatus == SEND_WAIT_UPLOAD) setSendStatus(info, SEND_UPLOAD_FAIL)
    }

    /**
     * Sends the video as soon as its file is up; resend sends again one whose sending failed.
     */
    fun submitSendVideo(info: VideoUploadInfo, resend: Boolean) {
        // A sent video is final. A send in flight goes again only with resend. SEND_FAIL,
        // SEND_UPLOAD_FAIL and SEND_WAIT_UPLOAD pass whatever resend is.
        if (info.sendStatus == SEND_SUCCESS || (info.sendStatus == SEND_SENDING && !resend)) return
        // uploadStatus 0 (never started) and 2 (uploading) both fall to else and wait for the
        // upload.
        when (info.uploadStatus) {
            UPLOAD_SUCCESS -> sendVideo(info)
            UPLOAD_FAIL -> setSendStatus(info, SEND_UPLOAD_FAIL)
            else -> setSendStatus(info, SEND_WAIT_UPLOAD)
        }
    }

    /**
     * The event carries only uploadId, so listeners read the new status from their own
     * VideoUploadInfo.
     */
    private fun setSendStatus(info: VideoUploadInfo, status: Int) {
        info.sendStatus = status
        EventBus.getDefault().post(VideoSubmitStatusEvent(info.uploadId))
    }

    private fun sendVideo(info: VideoUploadInfo) {
        // SENDING is set before the request, so a second submit without resend returns at the
        // guard instead of sending twice.
        setSendStatus(info, SEND_SENDING)
        // topicId is added only when set. syncedUpParams comes last, so its keys replace any of
        // the same name earlier in the map.
        mRxManager.add(RequestService.getInstance().sendVideo(mapOf(
            "videoPath" to info.videoOssKey.orEmpty(),
            "coverImgPath" to info.videoCoverPath.orEmpty(),
            "title" to info.title,
            "description" to info.description,
            "totalTime" to (info.duration / 1000).toString(),
            "realWidth" to info.videoWidth.toString(),
            "realHeight" to info.videoHeight.toString(),
            "fromCreate" to info.fromCreate.toString(),
            "projectId" to info.projectId,
            "entrance" to (info.videoPublishParams?.entrance?.name ?: "")
        ) + (info.topicId?.let { mapOf("topicId" to it.toString()) } ?: emptyMap()) + (info.videoPublishParams?.syncedUpParams() ?: emptyMap())).subscribe(object : BaseResponseSubscriber<VideoBean>() {
            override fun responseOnNext(t: VideoBean) {
                info.videoBean = t
                // The status is set directly rather than through setSendStatus, so
                // VideoSendSuccessEvent is posted before the status event.
                info.sendStatus = SEND_SUCCESS
                EventBus.getDefault().post(VideoSendSuccessEvent(info.uploadId, t))
                EventBus.getDefault().post(VideoSubmitStatusEvent(info.uploadId))
            }

            override fun responseOnError(message: String?) {
                // SEND_FAIL lets a later submitSendVideo try the send again.
                setSendStatus(info, SEND_FAIL)
            }
        }))
    }

    /**
     * Stores a published video's title, cover, description and visibility at the server, then
     * on the bean.
     */
    fun doUpdateVideo(
        id: Int, realWidth: Int, realHeight: Int, title: String?, coverImgPath: String?, description: String,
        viewStatus: Int, bean: VideoBean, onSuccess: () -> Unit = {}, onFail: () -> Unit = {}
    ) {
        // Only title, description, cover and viewStatus are copied back onto the bean; the width
        // and height are sent but not stored on it.
        mRxManager.add(RequestService.getInstance().updateVideo(id, title, coverImgPath, description, viewStatus, realWidth, realHeight)
            .subscribe(object : BaseResponseSubscriber<VideoBean>() {
                override fun responseOnNext(t: VideoBean) {
                    bean.title = t.title
                    bean.description = t.description
                    bean.coverImg = t.coverImg
                    bean.viewStatus = t.viewStatus
                    onSuccess()
                }

                override fun responseOnError(message: String?) {
                    onFail()
                }
            }))
    }

    /**
     * Asks the server for leave to put one file (fileType 1: video, 2: picture).
     */
    fun getOssToken(fileType: Int, onToken: (OssTokenBean) -> Unit, onFail: () -> Unit) {
        mRxManager.add(RequestService.getInstance().getOssToken(fileType).subscribe(object : BaseResponseSubscriber<OssTokenBean>() {
            override fun responseOnNext(t: OssTokenBean) = onToken(t)

            override fun responseOnError(message: String?) = onFail()
        }))
    }

    /**
     * Puts the file at path under the token's key; the callback runs on the store client's thread.
     */
    fun putFile(
        context: Context, token: OssTokenBean, path: String,
        callback: OSSCompletedCallback<PutObjectRequest, PutObjectResult>, onProgress: ((Int) -> Unit)? = null
    ): OSSAsyncTask<PutObjectResult> {
        // applicationContext falls back to App.get() when it is null; each call builds a new
        // client for the token's endpoint and keys.
        val client = OSSClient(context.applicationContext ?: App.get(), token.endpoint,
            OSSStsTokenCredentialProvider(token.accessKeyId, token.accessKeySecret, token.securityToken), ClientConfiguration())
        val request = PutObjectRequest(token.bucketName, token.fileName, path)
        // Percent uses Long arithmetic, with total at least 1 so it never divides by zero: 512 of
        // 2048 bytes gives 25.
        onProgress?.let { report -> request.setProgressCallback { _, current, total -> report((current * 100 / total.coerceAtLeast(1)).toInt()) } }
        // The task is returned to the caller; startUploadVideo does not keep it.
        return client.asyncPutObject(request, callback)
    }
}
