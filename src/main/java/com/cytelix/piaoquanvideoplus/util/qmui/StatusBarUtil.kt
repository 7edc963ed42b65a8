package com.cytelix.piaoquanvideoplus.util.qmui

import android.view.View
import android.view.Window

object StatusBarUtil {
    /**
     * Dark status bar icons (for a light page); true when the system lets the app set them.
     */
    fun setStatusBarLightMode(window: Window): Boolean {
        // The light-status-bar flag is added to the current ones, so any other flags already set
        // stay.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        return true
    }
}
