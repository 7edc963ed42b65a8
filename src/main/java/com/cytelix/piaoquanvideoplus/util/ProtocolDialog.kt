package com.cytelix.piaoquanvideoplus.util

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/**
 * Asks the user to agree to the user protocol and privacy policy; cancelable lets Back close it
 * without an answer.
 */
fun showProtocolDialog(activity: Activity, onAgree: () -> Unit, onRefuse: () -> Unit, cancelable: Boolean) {
    // With cancelable true, Back closes the dialog and neither onAgree nor onRefuse runs.
    AlertDialog.Builder(activity)
        .setTitle("用户协议与隐私政策")
        .setMessage("感谢您使用本应用！请您阅读并同意《用户协议》和《隐私政策》，我们将按照协议为您提供视频浏览、发布等服务。")
        .setCancelable(cancelable)
        .setPositiveButton("同意") { _, _ -> onAgree() }
        .setNegativeButton("不同意") { _, _ -> onRefuse() }
        .show()
}
