package com.cytelix.piaoquanvideoplus.database.dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.cytelix.piaoquanvideoplus.database.AppDatabase
import com.cytelix.piaoquanvideoplus.bean.VideoBean

/**
 * A video the feed listed in an earlier run, with the feed data the server gives only in lists.
 */
class VideoCache(
    val videoId: Int,
    val pageSource: String,
    val recommendId: String?,
    val recommendLogVO: String
) {
    /**
     * Gives a freshly fetched copy of the video back its feed data and marks it as cached.
     */
    fun syncToVideoBean(bean: VideoBean) {
        bean.belongPageSource = pageSource
        bean.recommendId = recommendId
        bean.recommendLogVO = recommendLogVO
        bean.lastCachedVideo = true
    }
}

/**
 * Feed videos kept in SQLite so the next launch can show them first. A row handed out for a
 * launch is marked preview until the next launch resets it.
 */
object VideoCacheDao {
    private const val TABLE = "video_cache"
    /**
     * Three days is 259,200,000 ms.
     */
    private const val KEEP_MS = 3 * 24 * 3600 * 1000L

    /**
     * videoId is the primary key, so caching a video again replaces its row and its preview flag.
     */
    private val database = AppDatabase("video_cache.db") { db ->
        db.execSQL("CREATE TABLE $TABLE (videoId INTEGER PRIMARY KEY, pageSource TEXT, recommendId TEXT, " +
                "recommendLogVO TEXT, cacheTime INTEGER, preview INTEGER DEFAULT 0)")
    }

    private val helper: SQLiteOpenHelper get() = database.helper

    fun insertVideoCache(videos: MutableList<VideoBean>) {
        val db = helper.writableDatabase
        val now = System.currentTimeMillis()
        db.beginTransaction()
        try {
            videos.forEachIndexed { index, video ->
                db.insertWithOnConflict(TABLE, null, ContentValues().apply {
                    put("videoId", video.id)
                    put("pageSource", video.belongPageSource)
                    put("recommendId", video.recommendId)
                    put("recommendLogVO", video.recommendLogVO)
                    // Later items of a page count as newer, so a launch shows the page's tail.
                    put("cacheTime", now + index)
                    put("preview", 0)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Rows handed out by an earlier launch become available again; rows older than three days go.
     */
    fun resetPreviewAndClear() {
        val db = helper.writableDatabase
        db.execSQL("UPDATE $TABLE SET preview = 0")
        // Rows with a cacheTime earlier than now minus three days are deleted, wherever they were
        // handed out.
        db.delete(TABLE, "cacheTime < ?", arrayOf((System.currentTimeMillis() - KEEP_MS).toString()))
    }

    /**
     * The newest cached videos not yet handed out, at most limit; they are marked preview.
     */
    fun getBatchCachedVideos(limit: Int): List<VideoCache> {
        // This is writable because the rows read here are then marked.
        val db = helper.writableDatabase
        val caches = mutableListOf<VideoCache>()
        db.query(TABLE, arrayOf("videoId", "pageSource", "recommendId", "recommendLogVO"), "preview = 0",
            null, null, null, "cacheTime DESC", limit.toString()).use {
            while (it.moveToNext()) {
                // A null pageSource or recommendLogVO reads as "". recommendId stays nullable.
                caches.add(VideoCache(it.getInt(0), it.getString(1) ?: "", it.getString(2), it.getString(3) ?: ""))
            }
        }
        // Marking runs one statement per row, outside a transaction, after the cursor is closed.
        caches.forEach { db.execSQL("UPDATE $TABLE SET preview = 1 WHERE videoId = ?", arrayOf(it.videoId)) }
        return caches
    }

    /**
     * The newest cached video not yet handed out, when it was cached within the last minutes.
     */
    fun getSingleVideoCache(minutes: Int): VideoCache? {
        // Multiplying by 60_000L keeps the product in Long, so a large minutes value cannot
        // overflow Int. For example, 5 gives 300,000 ms.
        val since = System.currentTimeMillis() - minutes * 60_000L
        // The newest row is taken and marked even when it is too old. In that case null comes back
        // and the row stays out until the next reset.
        return getBatchCachedVideos(1).firstOrNull()?.takeIf { cache ->
            helper.readableDatabase.rawQuery("SELECT 1 FROM $TABLE WHERE videoId = ? AND cacheTime >= ?",
                arrayOf(cache.videoId.toString(), since.toString())).use { it.moveToFirst() }
        }
    }

    fun removeVideoCache(videos: List<VideoBean>) {
        val db = helper.writableDatabase
        // Each video is deleted by its own statement, and an id with no row deletes nothing.
        videos.forEach { db.delete(TABLE, "videoId = ?", arrayOf(it.id.toString())) }
    }
}
