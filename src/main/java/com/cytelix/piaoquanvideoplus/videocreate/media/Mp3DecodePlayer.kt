/*
 * Loops one window of an MP3 on a dedicated thread. Each pass of play decodes the window with
 * jump3r into 16-bit PCM in memory, opens an AudioTrack at the file's rate and channel count, and
 * writes it in 100 ms chunks. The listener gets positions as ms in the music and a replay call at
 * each new round. Other threads steer the loop only through volatile flags: a changed window makes
 * it decode again, a seek moves the write offset, pause waits on the lock and stop ends it.
 */
package com.cytelix.piaoquanvideoplus.videocreate.media

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import de.sciss.jump3r.mp3.MP3Data
import de.sciss.jump3r.mp3.VBRTag
import de.sciss.jump3r.mpg.Common
import de.sciss.jump3r.mpg.Interface
import de.sciss.jump3r.mpg.MPGLib
import java.io.FileInputStream
import java.io.ByteArrayOutputStream

/**
 * Plays the window [startTime, endTime] (ms) of an MP3 over and over on its own thread: the
 * window is decoded (jump3r) to PCM and written to an AudioTrack; the position (ms in the music)
 * is told as it plays, and each new round as a replay.
 */
class Mp3DecodePlayer(private val path: String, startTime: Long, endTime: Long) {

    interface Mp3DecodePlayerListener {
        fun onMp3PlayProgress(pts: Long)
        fun onMp3Replay()
    }

    /**
     * Called on the decoding thread, never on the main thread.
     */
    var mp3DecodePlayerListener: Mp3DecodePlayerListener? = null

    /**
     * resumePlay and stopPlay notify waiters through this lock; the play thread waits on it while
     * paused.
     */
    private val lock = Object()
    @Volatile private var startTime = startTime
    @Volatile private var endTime = endTime
    @Volatile private var playing = false
    @Volatile private var paused = false
    /** The window was changed or a seek asked (ms in the music; -1: none). */
    @Volatile private var seekTime = -1L
    /**
     * Set by setStartAndEndTime so the inner loop leaves and the window is decoded again.
     */
    @Volatile private var windowChanged = false
    /**
     * Each startPlay starts a new thread and keeps it here.
     */
    private var thread: Thread? = null

    fun isPlaying() = playing

    fun setStartAndEndTime(start: Long, end: Long) {
        startTime = start
        endTime = end
        // Takes effect after the current chunk; the new window plays from its start.
        windowChanged = true
    }

    fun startPlay() {
        playing = true
        thread = Thread({ play() }, "mp3 decode player").apply { start() }
    }

    fun seekTo(time: Long) {
        // Applied by the play thread before its next chunk, then reset to -1.
        seekTime = time
    }

    fun pausePlay() {
        // Seen before the next chunk, so up to about one chunk more may still play.
        paused = true
    }

    fun resumePlay() {
        synchronized(lock) {
            paused = false
            // Wakes the play thread waiting in play.
            lock.notifyAll()
        }
    }

    fun stopPlay() {
        synchronized(lock) {
            // Also wakes a paused play thread, so stopping while paused still ends the thread.
            playing = false
            lock.notifyAll()
        }
    }

    /**
     * PCM bytes with the rate and channel count needed to open the AudioTrack.
     */
    private class Pcm(val data: ByteArray, val sampleRate: Int, val channels: Int)

    /** Decodes the window to 16-bit little-endian PCM. */
    private fun decode(start: Long, end: Long): Pcm {
        val mpg = MPGLib()
        val intf = Interface()
        val common = Common()
        mpg.setModules(intf, common)
        intf.setModules(VBRTag(), common)
        /**
         * A fresh decoder state for each decode, so every window starts from the beginning of the
         * file.
         */
        val mp = mpg.hip_decode_init()
        val info = MP3Data()
        /**
         * Sized for the largest block of samples per channel that hip_decode can return.
         */
        val left = ShortArray(4608)
        val right = ShortArray(4608)
        val out = ByteArrayOutputStream()
        var decoded = 0L
        FileInputStream(path).use { input ->
            val buffer = ByteArray(4096)
            // A stop stops decoding as well, leaving a shorter buffer that the play loop then
            // skips.
            while (playing) {
                val n = input.read(buffer)
                if (n <= 0) break
                // Feeds the next bytes; a positive result is the number of samples per channel now
                // in left and right.
                var samples = mpg.hip_decode1_headers(mp, buffer, n, left, right, info)
                while (samples > 0) {
                    val rate = info.samplerate.toLong()
                    for (i in 0 until samples) {
                        // Each sample's time in ms from the file start; at 44100 Hz sample 88200
                        // is 2000 ms, kept only if start <= ms < end.
                        val ms = (decoded + i) * 1000 / rate
                        if (ms < start || ms >= end) continue
                        // OutputStream.write keeps the low 8 bits, so low byte then high byte
                        // gives little-endian 16-bit samples.
                        out.write(left[i].toInt()); out.write(left[i].toInt() shr 8)
                        if (info.stereo == 2) { out.write(right[i].toInt()); out.write(right[i].toInt() shr 8) }
                    }
                    decoded += samples
                    // Stops reading once decoded audio reaches the end of the window, without
                    // decoding the rest of the file.
                    if (decoded * 1000 / rate >= end) return Pcm(out.toByteArray(), info.samplerate, info.stereo)
                    // A zero-length call drains samples the decoder still holds from bytes it
                    // already took.
                    samples = mpg.hip_decode1_headers(mp, buffer, 0, left, right, info)
                }
            }
        }
        /**
         * At end of file the window ended early; a file that gave no frame still yields a rate of
         * 8000 and one channel for AudioTrack.
         */
        return Pcm(out.toByteArray(), info.samplerate.coerceAtLeast(8000), info.stereo.coerceAtLeast(1))
    }

    private fun play() {
        var track: AudioTrack? = null
        try {
            while (playing) {
                // Cleared before reading the window, so a change made during decoding triggers one
                // more pass.
                windowChanged = false
                val start = startTime
                val pcm = decode(start, endTime)
                // Two bytes per sample per channel: 4 for stereo, 2 for mono.
                val frameBytes = 2 * pcm.channels
                // The previous round's track is released before the next one opens.
                track?.release()
                track = AudioTrack(
                    AudioManager.STREAM_MUSIC, pcm.sampleRate,
                    if (pcm.channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(AudioTrack.getMinBufferSize(pcm.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT), 4096),
                    AudioTrack.MODE_STREAM
                ).apply { play() }
                var offset = 0
                // Wall-clock time at which position 0 of this round was written; pauses and seeks
                // move it.
                var roundStart = System.currentTimeMillis()
                // 100 ms of audio: 44100 Hz stereo gives 4410 * 4 = 17640 bytes.
                val chunk = pcm.sampleRate / 10 * frameBytes
                while (playing && !windowChanged) {
                    synchronized(lock) {
                        // The check and the wait happen under the lock that resumePlay and
                        // stopPlay notify, so a wake-up cannot be lost.
                        if (paused) {
                            track.pause()
                            val pausedAt = System.currentTimeMillis()
                            while (paused && playing) lock.wait()
                            // Time spent paused is added, so the pacing below does not treat it as
                            // played.
                            roundStart += System.currentTimeMillis() - pausedAt
                            track.play()
                        }
                    }
                    val seek = seekTime
                    if (seek >= 0) {
                        seekTime = -1
                        // Seek offset in bytes from the window start, clamped to the buffer. Start
                        // 2000 and seek 5000 at 44100 Hz stereo give 3000 * 44100 / 1000 * 4 =
                        // 529200.
                        offset = (((seek - start).coerceAtLeast(0) * pcm.sampleRate / 1000) * frameBytes).toInt()
                            .coerceAtMost(pcm.data.size)
                        // Moves the round start back by the seek distance so position and wall
                        // clock stay in step.
                        roundStart = System.currentTimeMillis() - (seek - start).coerceAtLeast(0)
                    }
                    if (offset >= pcm.data.size) {
                        // End of the window: the round restarts from offset 0 and the listener is
                        // told.
                        mp3DecodePlayerListener?.onMp3Replay()
                        offset = 0
                        roundStart = System.currentTimeMillis()
                        continue
                    }
                    val length = minOf(chunk, pcm.data.size - offset)
                    track.write(pcm.data, offset, length)
                    offset += length
                    // Played position in ms within the window: 17640 bytes at 44100 Hz stereo is
                    // 4410 frames, or 100 ms.
                    val position = offset.toLong() / frameBytes * 1000 / pcm.sampleRate
                    // The track blocks while its buffer is full; this keeps the same pace where it does not.
                    val ahead = position - (System.currentTimeMillis() - roundStart) - 100
                    // Sleeps only while writing is more than 100 ms ahead of real time.
                    if (ahead > 0) Thread.sleep(ahead)
                    // Reported as a time in the whole music, not in the window.
                    mp3DecodePlayerListener?.onMp3PlayProgress(start + position)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            track?.release()
            // Marks the player stopped even after an exception, so isPlaying reports false.
            playing = false
        }
    }
}
