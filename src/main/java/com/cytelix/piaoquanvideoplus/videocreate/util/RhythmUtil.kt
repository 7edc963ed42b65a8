package com.cytelix.piaoquanvideoplus.videocreate.util

import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem

/**
 * Beats to cut at. Beat times come in µs; results are in ms. Speed 1 (快) takes every beat, 2 (中)
 * every second, 3 (慢) every third, counted from the first beat after the start.
 */
object RhythmUtil {
    private fun cuts(pointTimes: LongArray, rhythmSpeed: Int, after: Long) =
        pointTimes.filter { it > after }.filterIndexed { i, _ -> (i + 1) % rhythmSpeed.coerceAtLeast(1) == 0 }

    /**
     * The cut points inside the window [startTime, startTime + clipDuration] (ms), as ms from its
     * start: material i fills the time between cut i - 1 and cut i.
     */
    fun getAvailablePoints(pointTimes: LongArray, rhythmSpeed: Int, startTime: Long, clipDuration: Long): List<Long> =
        cuts(pointTimes, rhythmSpeed, startTime * 1000).map { it / 1000 - startTime }.filter { it < clipDuration }

    /**
     * The music (ms) from startTime (µs) that gives each material one interval; up to endTime (µs)
     * when the beats run out.
     */
    fun calculateMusicDuration(medias: List<AlbumMediaItem>, rhythmSpeed: Int, pointTimes: LongArray, startTime: Long, endTime: Long): Long =
        ((cuts(pointTimes, rhythmSpeed, startTime).getOrNull(medias.size - 1) ?: endTime) - startTime) / 1000
}
