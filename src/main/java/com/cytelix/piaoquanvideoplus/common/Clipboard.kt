package com.cytelix.piaoquanvideoplus.common

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.ViewTreeObserver
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.bean.VideoBean

/**
 * The clipboard can be read only while the window has focus, so block runs once it has.
 */
fun safeGetClipboardContent(activity: Activity, block: () -> Unit) {
    val decorView = activity.window.decorView
    // When the window already has focus, block runs at once and no listener is added.
    if (decorView.hasWindowFocus()) {
        block()
        return
    }
    decorView.viewTreeObserver.addOnWindowFocusChangeListener(object : ViewTreeObserver.OnWindowFocusChangeListener {
        override fun onWindowFocusChanged(hasFocus: Boolean) {
            if (hasFocus) {
                // The listener is removed before block runs. Focus that is lost and regained later
                // then never runs block a second time.
                decorView.viewTreeObserver.removeOnWindowFocusChangeListener(this)
                block()
            }
        }
    })
}

/**
 * The clipboard's text, empty when it holds none.
 */
private fun clipboardText(context: Context): String {
    // primaryClip is null when the clipboard holds nothing.
    val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
    if (clip == null || clip.itemCount == 0) return ""
    // coerceToText also turns a URI or intent item into text. The result is trimmed, so text of
    // whitespace alone counts as empty.
    return clip.getItemAt(0).coerceToText(context)?.toString()?.trim() ?: ""
}

/**
 * The query parameters of a shared video link (…?videoId=12&shareId=…) on the clipboard.
 */
private fun clipboardShareParams(context: Context): Map<String, String> =
    Regex("[?&]([A-Za-z]+)=([^&\\s]*)").findAll(clipboardText(context))
        .associate { it.groupValues[1] to it.groupValues[2] }
        .takeIf { it["videoId"]?.toIntOrNull() != null } ?: emptyMap()

/**
 * Reports the play info of a video link the user copied (from a share) to the server.
 */
fun getClipboardReportData(context: Context, callback: (Map<String, String>) -> Unit) {
    // Nothing is sent unless the clipboard holds a link with a numeric videoId. For example,
    // "…?videoId=12&shareId=ab" gives {videoId=12, shareId=ab}. When a name repeats, the last
    // value wins.
    val params = clipboardShareParams(context)
    if (params.isEmpty()) return
    mRxManager.add(RequestService.getInstance().report("clipboard", params)
        .subscribe(object : BaseResponseSubscriber<String>() {
            override fun responseOnNext(t: String) {
                // callback runs only after the server accepts the report.
                callback(params)
            }
        }))
}

/**
 * Fetches the video of a copied video link.
 */
fun getClipboardVideoBean(context: Context, callback: (VideoBean) -> Unit) {
    // No request is made without a numeric videoId.
    val videoId = clipboardShareParams(context)["videoId"]?.toIntOrNull() ?: return
    mRxManager.add(RequestService.getInstance().getVideoDetail(videoId)
        .subscribe(object : BaseResponseSubscriber<VideoBean>() {
            override fun responseOnNext(t: VideoBean) {
                callback(t)
            }
        }))
}

/**
 * Hands on the clipboard's text when it holds any.
 */
fun getClipboardCutBoardInfo(context: Context, callback: (String) -> Unit) {
    clipboardText(context).takeIf { it.isNotEmpty() }?.let(callback)
}
