package com.cytelix.piaoquanvideoplus.videocreate.activity

/**
 * On the UI thread: shows the edited part's text again.
 */
internal class OnTxtChangeNotifyRunnable(private val action: OnTxtChangeNotifyAction) : Runnable {
    /**
     * refreshParts touches views, so this must run on the UI thread.
     */
    override fun run() {
        action.activity.refreshParts()
    }
}
