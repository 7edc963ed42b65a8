package com.cytelix.piaoquanvideoplus.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.arthenica.mobileffmpeg.FFprobe
import java.io.File

object VideoUitls {
    /** A frame of the video at path (kind: MediaMetadataRetriever's option), null when none can be had. */
    fun getVideoThumbnail(path: String, kind: Int): Bitmap? = runCatching {
        // setDataSource throws for a missing or unreadable path, and runCatching turns that into
        // null.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            // kind decides which frame near time 0 is taken; OPTION_CLOSEST_SYNC, for example,
            // gives the nearest key frame.
            retriever.getFrameAtTime(0, kind)
        } finally {
            // Released in finally, so the retriever's native resources are freed even when no
            // frame comes back.
            retriever.release()
        }
    }.getOrNull()

    /** A video's frame size and length (ms). */
    class VideoInfo(val videoWidth: Int, val videoHeight: Int, val duration: Long)

    /**
     * The size and length of the video at path, as its container tells them; 0 for what it does
     * not tell.
     */
    fun getVideoInfo(path: String): VideoInfo {
        val retriever = MediaMetadataRetriever()
        try {
            // Unlike getVideoThumbnail, a path that cannot be opened throws out of here.
            retriever.setDataSource(path)
            // Width and height are read as stored, before any rotation, so a portrait recording
            // can report landscape sizes.
            fun value(key: Int) = retriever.extractMetadata(key)?.toLongOrNull() ?: 0L
            return VideoInfo(
                value(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt(),
                value(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt(),
                value(MediaMetadataRetriever.METADATA_KEY_DURATION)
            )
        } finally {
            retriever.release()
        }
    }

    /**
     * The media file's duration in µs, 0 when it cannot be read.
     */
    fun getDuration(path: String): Long =
        FFprobe.getMediaInformation(path)?.duration?.toDoubleOrNull()?.let { (it * 1000000).toLong() } ?: 0L

    /**
     * count frames spread over the video, as pictures in the upload folder dirName; null when
     * ffmpeg cannot make them.
     */
    fun getAverageVideoThumbnail(path: String, dirName: String, count: Int): List<String>? {
        // getDuration gives µs, so this is back to seconds: "12.5" from FFprobe becomes 12500000
        // µs, then 12.5 s.
        val seconds = getDuration(path) / 1000000.0
        // A zero length would divide by zero in the fps below.
        if (seconds <= 0) return null
        // The "x" leaf only makes getUploadTaskDir create autoFrameImage. Its parent is the folder
        // used.
        val dir = File(FileUtils.getUploadTaskDir("$dirName${File.separator}autoFrameImage${File.separator}x")).parentFile!!
        // Frames from an earlier run are cleared so the listing below holds only this run's.
        dir.listFiles()?.forEach { it.delete() }
        // fps = count / seconds spreads count frames over the length: 10 frames from a 20 s video
        // is fps=0.5, one every 2 s.
        val result = FFmpeg.execute(arrayOf("-i", path, "-vf", "fps=${count / seconds}", "-frames:v", count.toString(), "-y",
            "${dir.path}${File.separator}frame_%d.jpg"))
        if (result != Config.RETURN_CODE_SUCCESS) return null
        // The paths are sorted by name. The result is null when the folder cannot be listed.
        return dir.listFiles()?.map { it.path }?.sorted()
    }
}
