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
}
