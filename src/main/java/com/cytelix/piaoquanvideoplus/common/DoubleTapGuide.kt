package com.cytelix.piaoquanvideoplus.common

import android.content.Context
import com.cytelix.module.common.PrefUtils

/**
 * After the first favourite by button, the video page teaches that a double tap favourites too:
 * this marks the guide as due.
 */
fun setDoubleTapGuide(context: Context) {
    // The guide is only marked due while it has not been shown. A viewer who already knows the
    // double tap never gets it again.
    if (!PrefUtils.getBoolean(context, "DOUBLE_TAP_GUIDE_SHOWN", false)) {
        PrefUtils.putBoolean(context, "DOUBLE_TAP_GUIDE_DUE", true)
    }
}

/**
 * The viewer knows the double tap (used it, or saw its guide): the guide is not shown any more.
 */
fun setDoubleTapGuideKnown(context: Context) {
    PrefUtils.putBoolean(context, "DOUBLE_TAP_GUIDE_SHOWN", true)
}

/**
 * True when the guide is due and not shown yet; it then counts as shown, and the caller shows it.
 */
fun takeDueDoubleTapGuide(context: Context): Boolean {
    if (PrefUtils.getBoolean(context, "DOUBLE_TAP_GUIDE_SHOWN", false) || !PrefUtils.getBoolean(context, "DOUBLE_TAP_GUIDE_DUE", false)) {
        return false
    }
    // The guide counts as shown before true is returned, so any later call returns false and the
    // guide appears at most once.
    setDoubleTapGuideKnown(context)
    return true
}
