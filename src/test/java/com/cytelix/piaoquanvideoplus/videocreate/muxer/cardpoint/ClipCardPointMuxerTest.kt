/*
 * Runs ClipCardPointMuxer on media files under stubs/server/media and checks what it writes with
 * the machine's ffprobe program. The muxer reports back through its callback; each outcome is
 * queued as a kind and value pair, and next() takes them in arrival order. The test thread waits
 * on that queue, so the assertions follow the muxer's asynchronous calls in order: the finished
 * clip first, then the version with the end card.
 */
package com.cytelix.piaoquanvideoplus.videocreate.muxer.cardpoint

import android.net.Uri
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class ClipCardPointMuxerTest : AppTest() {
    /**
     * A blocking queue, because the muxer may call back on another thread. onStartMuxer and
     * onProgress add nothing, so it holds only outcomes.
     */
    private val events = LinkedBlockingQueue<Pair<String, String?>>()
    private val callback = object : CardPointMuxerCallback {
        override fun onError(error: String?) { events.add("error" to error) }
        override fun onStartMuxer() {}
        override fun onComplete(outputPath: String) { events.add("complete" to outputPath) }
        override fun onVideoAddTailComplete(outputPath: String) { events.add("tail" to outputPath) }
        override fun onProgress(progress: Int) {}
    }

    private fun media(name: String, mime: String) = AlbumMediaItem().apply {
        uri = Uri.fromFile(File("stubs/server/media/$name").absoluteFile)
        mimeType = mime
        width = 180
        height = 320
    }

    /**
     * The csv output with no prefix is bare values. format=duration gives one number such as 4.02,
     * and stream=codec_type gives one line per stream.
     */
    private fun probe(path: String, what: String) = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", what,
        "-of", "csv=p=0", path).start().inputStream.bufferedReader().readText().trim()

    private fun render(medias: List<AlbumMediaItem>) = ClipCardPointMuxer(
        File("stubs/server/media/beat.aac").absolutePath, 1000, 5000, listOf(1500L), medias
    ).apply { setCardPointMuxerCallback(callback); start() }

    /**
     * A null from poll means no callback came within 60 s, which fails the test instead of hanging
     * it.
     */
    private fun next() = events.poll(60, TimeUnit.SECONDS) ?: throw AssertionError("no callback")

    @Test
    fun twoMaterialsRenderTheClipWithMusicThenWithTheEndCard() {
        render(listOf(media("video.mp4", "video/mp4"), media("cover_red.png", "image/png")))
        val (kind, path) = next()
        assertEquals("complete", kind)
        assertTrue(path!!.endsWith("complete.mp4"))
        // Allows 0.2 s either way, so a 3.9 s or 4.15 s file still passes.
        assertEquals(4.0, probe(path, "format=duration").toDouble(), 0.2)
        assertTrue(probe(path, "stream=codec_type").lines().containsAll(listOf("video", "audio")))
        val (tailKind, tailPath) = next()
        // Comparing the pair reports both the kind and the file name in a single assertion.
        assertEquals("tail" to true, tailKind to tailPath!!.endsWith("tail_video.mp4"))
        // The end-card file is expected to run about 2 s longer than the clip.
        assertEquals(6.0, probe(tailPath, "format=duration").toDouble(), 0.3)
    }

    @Test
    fun aMaterialThatCannotBeReadReportsAnError() {
        // No missing.mp4 is expected to exist, so the muxer must end with onError rather than
        // complete.
        render(listOf(media("missing.mp4", "video/mp4")))
        assertEquals("error", next().first)
    }
}
