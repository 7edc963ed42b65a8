/*
 * Logs the text-change callback, then posts an OnTxtChangeNotifyRunnable wrapping this action onto
 * the activity's UI thread.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import com.cytelix.piaoquanvideoplus.util.LogUtils

internal class OnTxtChangeNotifyAction(val activity: VideoCreateActivity) : () -> Unit {
  override fun invoke() {
    LogUtils.d(activity.TAG, "onTxtChangeNotify clickCallback")
    activity.runOnUiThread(OnTxtChangeNotifyRunnable(this))
  }
}
