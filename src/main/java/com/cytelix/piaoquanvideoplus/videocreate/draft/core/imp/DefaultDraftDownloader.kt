/*
 * Streams a URL into a local file through OkHttp. The body goes into a ".part" file beside the
 * target and is renamed into place only after all of it has arrived, and the copy stops between
 * reads once the thread is interrupted. downloadAAC runs that download on a pool shared by all
 * instances, converts the AAC to an MP3 with FFmpeg and reports to the listener on the main
 * thread. cancel interrupts this instance's latest music task, so its download stops and its error
 * is not reported.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.ThreadUtils
import com.cytelix.piaoquanvideoplus.util.VideoUitls
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.IDraftDownloader
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Fetches draft materials and card-point music into local files; a file appears only once it has
 * fully arrived.
 */
class DefaultDraftDownloader : IDraftDownloader {
    /**
     * Created on the first download and reused for every later call on this instance.
     */
    private val client by lazy { OkHttpClient() }
    private var musicTask: Future<*>? = null

    /**
     * Blocks the calling thread; returns false when the body is missing or the status is not 2xx,
     * and true only if the final rename succeeds.
     */
    override fun download(url: String, path: String): Boolean {
        val target = File(path)
        val part = File("$path.part")
        target.parentFile?.mkdirs()
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body() ?: return false
            if (!response.isSuccessful) return false
            body.byteStream().use { input ->
                part.outputStream().use { out ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        // Checked before each read, so the interrupt from Future.cancel(true)
                        // stops the copy within one 8 KB buffer; the exception leaves the .part
                        // file behind and never creates the target.
                        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("下载已取消")
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                    }
                }
            }
        }
        // The target path appears only here, in one rename, so a reader never sees a half-written
        // file under that name.
        return part.renameTo(target)
    }

    /**
     * Fetches a music (AAC) as dir/name.aac and leaves an MP3 of it beside, for the player; the
     * listener hears on the main thread, with the AAC's path and the length (µs).
     */
    fun downloadAAC(dir: String?, name: String?, url: String?, listener: IDownloadListener) {
        // Each instance keeps one music task; starting another interrupts the previous one first.
        cancel()
        musicTask = executor.submit {
            try {
                val folder = dir ?: File(FileUtils.getCreateVideoCacheOutputDir(), "music").path
                val aac = File(folder, "${name.takeUnless { it.isNullOrEmpty() } ?: "music"}.aac")
                val mp3 = File(aac.path.removeSuffix(".aac") + ".mp3")
                // An MP3 already at that name means an earlier run finished, so neither the
                // download nor the conversion is repeated.
                if (!mp3.exists()) {
                    if (url.isNullOrEmpty() || !download(url, aac.path)) throw IOException("音乐下载失败")
                    val tmp = File(mp3.path + ".tmp.mp3")
                    // FFmpeg writes to a temporary name and the result is renamed afterwards, so a
                    // partly converted MP3 never passes the exists() check above; "-y" overwrites
                    // a leftover temporary file.
                    if (FFmpeg.execute(arrayOf("-y", "-i", aac.path, tmp.path)) != Config.RETURN_CODE_SUCCESS || !tmp.renameTo(mp3)) {
                        throw IOException("音乐转码失败")
                    }
                }
                // The length is read from the MP3 and multiplied by 1000; it is 0 when the file
                // cannot be read.
                val duration = runCatching { VideoUitls.getVideoInfo(mp3.path).duration * 1000 }.getOrDefault(0L)
                ThreadUtils.runMainThread { listener.complete(duration, aac.path) }
            } catch (e: Exception) {
                // A cancelled task has its interrupt flag set, so its failure is not reported.
                if (!Thread.currentThread().isInterrupted) ThreadUtils.runMainThread { listener.error(e.message) }
            }
        }
    }

    /** Stops the music download in progress; its listener hears nothing more. */
    fun cancel() {
        musicTask?.cancel(true)
    }

    interface IDownloadListener {
        fun complete(duration: Long, downloadPath: String)
        fun progress(total: Long, progress: Long)
        fun error(message: String?)
    }

    companion object {
        /**
         * Shared by every instance; a cached pool starts a new thread whenever no idle one is
         * free.
         */
        private val executor = Executors.newCachedThreadPool()
    }
}
