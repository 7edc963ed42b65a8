package com.cytelix.module.common

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {
    /**
     * Whether the device has a connected network now.
     */
    fun isConnected(context: Context): Boolean {
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing service or no active network gives false, not an exception.
        return cm?.activeNetworkInfo?.isConnected == true
    }
}
