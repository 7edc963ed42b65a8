/*
 * Applies a title picked in the title window to the activity's upload bean and sends the change to
 * the server. The bean's title is set before the request so that the update carries the new value.
 * The failure callback puts the old title back on the bean. Both callbacks switch to the UI thread
 * to redraw the title label from the bean and close the window.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.widget.TextView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.adapter.TitleEntity
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.widget.EditVideoTitleWindow
import com.cytelix.piaoquanvideoplus.common.upload.VideoUploadManager
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity

internal class ItemSelectedLambda(private val listener: CardPointMuxerActivity.TitleSelectedListener, private val item: IBaseModelEntity) : () -> Unit {
    override fun invoke() {
        // Becomes false once a changed, non-blank title is found. From then on, closing the window
        // is left to the request callbacks.
        var flag = true
        if (item is TitleEntity) {
            // A non-title item, or a title equal to the current one, sends no request.
            if (item.title != listener.activity.mUploadVideoBean?.title) {
                // A blank or whitespace-only title is ignored, so the old title stays.
                if (item.title!!.trim().isNotEmpty()) {
                    flag = false
                    val oldTitle = listener.activity.mUploadVideoBean?.title
                    listener.activity.mUploadVideoBean?.title = item.title
                    // Nothing is sent if the activity has no upload bean.
                    listener.activity.mUploadVideoBean?.let { bean ->
                        VideoUploadManager.doUpdateVideo(bean.id, bean.realWidth, bean.realHeight, bean.title.toString(), listener.activity.mUploadVideoBean?.coverImg?.coverImgPath, "", bean.viewStatus, bean, {
                            listener.activity.runOnUiThread {
                                LogUtils.d(listener.activity.TAG, "updateTitle=$item ${item.title}")
                                val tvTitle = listener.activity.findViewById<TextView>(R.id.tv_title)
                                tvTitle.text = bean.title.toString()
                                EditVideoTitleWindow.dis()
                            }
                        }, {
                            // On failure the earlier title comes back on the bean and the label.
                            bean.title = oldTitle
                            listener.activity.runOnUiThread {
                                LogUtils.d(listener.activity.TAG, "updateTitle=$item ${item.title}")
                                val tvTitle = listener.activity.findViewById<TextView>(R.id.tv_title)
                                tvTitle.text = bean.title.toString()
                                EditVideoTitleWindow.dis()
                            }
                        })
                    }
                }
            }
        }
        // Covers the cases where no request went out, such as an unchanged or blank title, so the
        // window still closes.
        if (flag) {
            listener.activity.runOnUiThread { EditVideoTitleWindow.dis() }
        }
    }
}
