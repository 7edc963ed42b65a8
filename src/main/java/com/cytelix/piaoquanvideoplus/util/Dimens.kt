package com.cytelix.piaoquanvideoplus.util

import com.cytelix.piaoquanvideoplus.App

/** This many dp in pixels on this screen, rounded. */
val Int.dp: Int
    get() = (this * App.get().resources.displayMetrics.density + 0.5f).toInt()

/** This many dp in pixels. */
@JvmName("dpOf")
fun getDp(dp: Int): Int = dp.dp

/**
 * Java calls this intGetDp. It gives the same as dp: 3 dp at density 2.75 is 8.
 */
@JvmName("intGetDp")
fun Int.getDp(): Int = dp
