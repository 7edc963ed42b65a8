package com.cytelix.piaoquanvideoplus.activity.manage

/**
 * Receives the result of a screen started for one.
 */
interface OnResultListener<T> {
    /**
     * t is the result payload; its meaning depends on requestCode and resultCode.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, t: T)
}
