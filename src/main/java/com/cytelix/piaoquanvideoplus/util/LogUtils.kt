package com.cytelix.piaoquanvideoplus.util

import android.util.Log
import com.cytelix.piaoquanvideoplus.util.loginfo.LogRecordService

/**
 * The app's log: each line goes to logcat and to the recent lines LogRecordService keeps.
 */
object LogUtils {
    const val TAG = "LogUtils"

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        // Logged to logcat first. Only the last 30 recorded lines reach a player error report.
        LogRecordService.record(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
        LogRecordService.record(tag, msg)
    }
}
