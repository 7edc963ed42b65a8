/*
 * When run, shows a toast with a fixed failure message followed by the error text.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import com.cytelix.piaoquanvideoplus.util.ToastUtil

internal class ErrorToastRunnable(private val error: String?) : Runnable {
    override fun run() {
        ToastUtil.showToast("合成失败，请重试\n$error")
    }
}
