package com.cytelix.piaoquanvideoplus.util

import com.cytelix.piaoquanvideoplus.App
import java.io.File

object FileUtils {
    /**
     * The folder the player caches videos in (made if missing), under the app's cache folder.
     */
    fun getCreateVideoCacheOutputDir(): String {
        val dir = File(App.get().externalCacheDir ?: App.get().cacheDir, "videoCache")
        dir.mkdirs()
        return dir.absolutePath
    }

    /**
     * The folder the card-point render writes into (made if missing), under the app's cache folder.
     */
    fun getCreateVideoMuxerOutputDir(): String {
        val dir = File(App.get().externalCacheDir ?: App.get().cacheDir, "muxer")
        dir.mkdirs()
        return dir.absolutePath
    }
}
