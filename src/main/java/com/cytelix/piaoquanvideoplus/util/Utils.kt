package com.cytelix.piaoquanvideoplus.util

import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.database.dao.VideoCache

object Utils {
    fun getVideoIdsFromCache(caches: List<VideoCache>): String = caches.joinToString(",") { it.videoId.toString() }

    /**
     * The videos of newList that oldList does not hold yet.
     */
    fun filterDuplicateVideo(oldList: MutableList<VideoBean>, newList: MutableList<VideoBean>): MutableList<VideoBean> {
        val shown = oldList.map { it.id }.toSet()
        return newList.filter { it.id !in shown }.toMutableList()
    }

    /**
     * A time in ms as ffmpeg's HH:mm:ss, without the milliseconds.
     */
    fun toDataFormat(ms: Long): String =
        String.format("%02d:%02d:%02d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60)
}
