/*
 * Completion callback for an OSS cover-image upload, reaching the activity, the edited video bean
 * and the upload token through the lambda it was built with. On success it records the token's
 * file name as the bean's cover path, and only when the activity's finish flag is set does it also
 * send the video update and close the screen. On failure it clears the activity's upload task and
 * reports the error on the main thread.
 */
package com.cytelix.piaoquanvideoplus.activity.upload

import android.widget.EditText
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.common.upload.VideoUploadManager
import com.cytelix.piaoquanvideoplus.util.ToastUtil

class EditCoverUploadCallback(private val lambda: VideoPublishActivity.UploadEditCoverLambda) : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
    override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
        // The object key comes from the token used for the upload, not from the request or result,
        // so it matches whatever name the token assigned.
        val fileKey = lambda.ossToken.fileName
        lambda.coverUpload.editVideoBean.coverImg?.coverImgPath = fileKey
        // Without this flag, success only records the new cover path on the bean, and the screen
        // stays open.
        if (lambda.coverUpload.activity.mCoverUploadCompleteToFinish) {
            // Title and description are read from the edit fields at completion time, so any edits
            // made during the upload are included.
            VideoUploadManager.doUpdateVideo(lambda.coverUpload.editVideoBean.id, lambda.coverUpload.editVideoBean.realWidth, lambda.coverUpload.editVideoBean.realHeight,
                lambda.coverUpload.activity.findViewById<EditText>(R.id.video_edit_title_edit_text).text.toString(), fileKey, lambda.coverUpload.activity.findViewById<EditText>(R.id.video_edit_info_edit_text).text.toString(), lambda.coverUpload.editVideoBean.viewStatus, lambda.coverUpload.editVideoBean)
            lambda.coverUpload.activity.finish()
        }
    }

    override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
        // Drops the activity's handle to the failed upload task.
        lambda.coverUpload.activity.mCoverUploadOSSAsyncTask = null
        // runOnUiThread moves the toast and the dialog change onto the main thread, where view
        // work must happen.
        lambda.coverUpload.activity.runOnUiThread {
            ToastUtil.showToast("封面上传失败，请重试")
            lambda.coverUpload.activity.showLoadingDialog(false)
        }
    }

}
