/*
 * Keeps one MediaPlayer at a time. playUrl first stops and releases any earlier player, then
 * prepares the new url asynchronously; once it is prepared, playback starts and a progress loop
 * begins on the handler. stop removes that loop before releasing, so no later tick reads a
 * released player.
 */
package com.cytelix.piaoquanvideoplus.videocreate.voice

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler

/**
 * Plays a music url; tells handler 2 once it plays, then 3 with the position (ms) in arg1 every
 * 200 ms.
 */
class AudioPlayer(private val context: Context?, private val handler: Handler) {
    private var player: MediaPlayer? = null

    private val progress = object : Runnable {
        override fun run() {
            val p = player ?: return
            handler.obtainMessage(3, p.currentPosition, 0).sendToTarget()
            handler.postDelayed(this, 200)
        }
    }

    fun playUrl(url: String) {
        stop()
        player = MediaPlayer().apply {
            try {
                setDataSource(url)
            } catch (e: Exception) {
                // Because apply is inline, this returns from playUrl, and player stays null after
                // the earlier stop.
                return
            }
            setOnPreparedListener {
                it.start()
                handler.sendEmptyMessage(2)
                handler.post(progress)
            }
            prepareAsync()
        }
    }

    fun seekTo(ms: Int) {
        player?.seekTo(ms)
    }

    fun stop() {
        handler.removeCallbacks(progress)
        player?.release()
        player = null
    }
}
