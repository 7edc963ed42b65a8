package com.cytelix.piaoquanvideoplus.util

import android.app.ActivityManager
import android.content.Context
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.database.dao.VideoCache
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * toDataFormat turns 3725500 ms into "01:02:05". Hours are not wrapped at 24, so 90000000 ms is
 * "25:00:00".
 */
object Utils {
    /** Whether the app's service of that class runs now. */
    @Suppress("DEPRECATION")
    fun isServiceRunning(context: Context, className: String): Boolean =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningServices(Int.MAX_VALUE)
            .any { it.service.className == className }

    /** A time in ms in the pattern's form, null without a time. */
    fun getDateByTimestamp(pattern: String, timestamp: Long?): String? =
        timestamp?.let { SimpleDateFormat(pattern, Locale.CHINA).format(Date(it)) }

    /**
     * Ids 3 and 7 give "3,7"; an empty list gives "".
     */
    fun getVideoIdsFromCache(caches: List<VideoCache>): String = caches.joinToString(",") { it.videoId.toString() }

    /**
     * The videos of newList that oldList does not hold yet.
     */
    fun filterDuplicateVideo(oldList: MutableList<VideoBean>, newList: MutableList<VideoBean>): MutableList<VideoBean> {
        // Videos are compared by id alone. Duplicates within newList itself are kept.
        val shown = oldList.map { it.id }.toSet()
        return newList.filter { it.id !in shown }.toMutableList()
    }

    /**
     * A time in ms as ffmpeg's HH:mm:ss, without the milliseconds.
     */
    fun toDataFormat(ms: Long): String =
        String.format("%02d:%02d:%02d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60)
}
