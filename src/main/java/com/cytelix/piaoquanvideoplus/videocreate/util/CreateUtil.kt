package com.cytelix.piaoquanvideoplus.videocreate.util

import android.media.MediaScannerConnection
import java.io.File
import android.os.Environment
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.videocreate.CreateGlobalInfo
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart

object CreateUtil {
    /**
     * Copies the video into the phone's camera folder, tells the media store, then hands the copy's
     * path to callback (on a worker thread).
     */
    fun saveVideoToAlbum(path: String, callback: (String) -> Unit) {
        Thread {
            // Created if missing.
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").apply { mkdirs() }
            // The name carries the current time, so each save makes a new file; copyTo may
            // overwrite.
            val target = File(dir, "card_point_${System.currentTimeMillis()}.mp4")
            // If the copy fails, callback is never called.
            if (runCatching { File(path).copyTo(target, true) }.isSuccess) {
                // The scan makes the copy show in the gallery.
                MediaScannerConnection.scanFile(App.get(), arrayOf(target.path), arrayOf("video/mp4"), null)
                callback(target.path)
            }
        }.start()
    }

    /** The folder a creation's working files go in (made if missing). */
    fun getTaskDrafCachetDir(): String = File(FileUtils.getCreateVideoCacheOutputDir(), "draft").apply { mkdirs() }.path

    /** The canvas takes the size of the first medium, else a portrait 720x1280. */
    fun setCanvasToDefault(globalInfo: CreateGlobalInfo, createParts: List<CreatePart>) {
        // The first medium of known size across all parts in order; media with a width or height
        // of 0 are skipped.
        val first = createParts.firstNotNullOfOrNull { part -> part.mediaItemEntities.firstOrNull { it.width > 0 && it.height > 0 } }
        globalInfo.canvasWidth = first?.width ?: 720
        globalInfo.canvasHeight = first?.height ?: 1280
    }
}
