/*
 * Uploads a chosen cover image and stores its network path and pixel size on the activity's upload
 * bean. It may then ask the server to update the video. Finally, on the UI thread, it lays out the
 * cover, recycles the bitmap and closes the cover list.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.graphics.BitmapFactory
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.widget.ConverListWindow
import com.cytelix.piaoquanvideoplus.common.upload.VideoUploadManager
import com.cytelix.piaoquanvideoplus.util.LogUtils
import java.io.File

internal class SaveConverLambda(private val activity: CardPointMuxerActivity, private val coverPath: String?) : () -> Unit {

    override fun invoke() {
        val coverUrl = activity.imageToNetPath(File(coverPath))
        // An empty network path leaves the bean, the layout and the window untouched.
        if (coverUrl.isNotEmpty()) {
            val bitmap = BitmapFactory.decodeFile(coverPath)
            activity.mUploadVideoBean?.coverImg?.coverImgPath = coverUrl
            activity.mUploadVideoBean?.coverImg?.width = bitmap.width
            activity.mUploadVideoBean?.coverImg?.height = bitmap.height
            activity.mUploadVideoBean?.let { uploadVideoBean ->
                if (coverPath != uploadVideoBean.coverImg?.coverImgPath)
                    VideoUploadManager.doUpdateVideo(uploadVideoBean.id, uploadVideoBean.realWidth, uploadVideoBean.realHeight,
                            uploadVideoBean.title.toString(), coverUrl, "", uploadVideoBean.viewStatus, uploadVideoBean)
                activity.runOnUiThread {
                    // Missing sizes fall back to a width of 0 and a height of -1.
                    activity.configConverLayout(activity.mUploadVideoBean?.coverImg?.width ?: 0,
                            activity.mUploadVideoBean?.coverImg?.height ?: -1)
                    LogUtils.d(activity.TAG, "saveConver=$coverPath ${activity.mUploadVideoBean?.coverImg?.width}:${activity.mUploadVideoBean?.coverImg?.height}")
                    // The bitmap is only read for its size, so it is recycled once layout is done.
                    bitmap?.recycle()
                    ConverListWindow.dis()
                }
            }
        }
    }
}
