package com.cytelix.piaoquanvideoplus.common

import android.content.Context
import com.cytelix.module.common.PrefUtils

/**
 * After the first favourite by button, the video page teaches that a double tap favourites too:
 * this marks the guide as due.
 */
fun setDoubleTapGuide(context: Context) {
    if (!PrefUtils.getBoolean(context, "DOUBLE_TAP_GUIDE_SHOWN", false)) {
        PrefUtils.putBoolean(context, "DOUBLE_TAP_GUIDE_DUE", true)
    }
}
