/*
 * Decodes the video track at path straight onto a Surface with MediaCodec, feeding it samples from
 * VideoExtractor. Construction reads the track format, falling back to Constants.AVMUXER_FPS when
 * it has no frame rate, then creates and starts the decoder. startDecode loops, pushing one sample
 * and polling output each pass. It hands each frame at or after startTime to doDraw and then
 * renders it. It stops when doDraw returns true, or at endTime or end of stream unless auto replay
 * is on. With auto replay on, it seeks back to startTime and resets the codec instead. Because
 * startDecode releases the codec and extractor when it ends, each instance decodes once.
 */
package com.cytelix.piaoquanvideoplus.videocreate.muxer

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface

import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.codec.extractor.VideoExtractor

import java.io.IOException
import java.nio.ByteBuffer

/**
 * 视频数据解码,解码到具体的surface
 */
class VideoDecoderHelper @Throws(IOException::class) constructor(val path: String, val surface: Surface) {
    val TAG = "VideoDecoderHelper"
    var mExtractor: VideoExtractor
    var mCodec: MediaCodec

    /**
     * In milliseconds: seekAndReplay multiplies it by 1000, and it is compared with frame times in
     * ms.
     */
    var startTime: Long = 0

    /**
     * In milliseconds; zero or less means there is no end limit.
     */
    var endTime: Long = 0

    /**
     * Arrays from the older buffer API; the output set is fetched again on
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private var mInputBuffers: Array<ByteBuffer>? = null
    private var mOutputBuffers: Array<ByteBuffer>? = null

    private var mBufferInfo: MediaCodec.BufferInfo

    private var mFrameRate: Int = 0

    /**
     * When true, the next loop pass seeks to startTime and reconfigures the codec. It starts true,
     * so the first pass of startDecode does this too.
     */
    private var mReplay = false
    private var mAutoPlay = false

    /**
     * True once the end-of-stream input buffer is queued, so no more samples are read.
     */
    private var mIsEOS = false

    val frameRate: Int
        get() = mFrameRate

    init {
        mExtractor = VideoExtractor(path)
        mBufferInfo = MediaCodec.BufferInfo()
        mFrameRate = Constants.AVMUXER_FPS
        mReplay = true
        val mime = mExtractor.getFormat()!!.getString(MediaFormat.KEY_MIME)
        try {
            mFrameRate =
                mExtractor.getFormat()!!.getInteger(MediaFormat.KEY_FRAME_RATE)
        } catch (e: java.lang.Exception) {
            LogUtils.e(
                TAG,
                "mExtractor.getFormat()!!.getInteger(MediaFormat.KEY_FRAME_RATE) " + e.message
            )
            // the format may lack KEY_FRAME_RATE; keep the default fps
        }
        Log.e(TAG, "type = $mime , frameRate = $mFrameRate path" + path)
        try {
            mCodec = MediaCodec.createDecoderByType(mime)
            codecInit()
        } catch (e: Exception) {
            // An unsupported format: the extractor (and the codec, if made) are freed before the
            // constructor throws.
            release()
            throw e
        }
    }


    private fun codecInit() {
        val format = mExtractor.getFormat()
        LogUtils.d(TAG, "format:$format")
        mCodec.configure(format, surface, null, 0)
        mCodec.start()
        mInputBuffers = mCodec.inputBuffers
        mOutputBuffers = mCodec.outputBuffers

    }

    private fun seekAndReplay() {
        // The extractor seeks in microseconds, so 1500 ms becomes 1,500,000.
        mExtractor.seek(startTime * 1000)
        // reset leaves the codec unconfigured, so codecInit must configure and start it again, and
        // it fetches the buffer arrays anew.
        mCodec.reset()
        codecInit()
        mIsEOS = false
        mReplay = false
        // A fresh BufferInfo keeps the last pass's pts from counting as the current frame time.
        mBufferInfo = MediaCodec.BufferInfo()
    }

    fun setAutoReplay(autoReplay: Boolean) {
        mAutoPlay = autoReplay
    }

    private fun getCurrentFrameTime(): Long {
        // Converts to ms by truncating, so 2,345,678 µs gives 2345.
        return mBufferInfo.presentationTimeUs / 1000
    }

    /**
     * doDraw receives the frame time in microseconds and returns true to stop decoding; release
     * always runs when the loop ends, including after an exception, which is then thrown on to
     * the caller.
     */
    fun startDecode(doDraw: (pts: Long) -> Boolean) {
        // Caps restarts caused by input EOS with no output ready: counts 0 to 99 allow 100
        // restarts, and the next such case breaks the loop.
        val TIMES = 100
        var i = 0
        Log.e(TAG, "startDecode , autoPlay = $mAutoPlay")
        try {
            do {
                if (mReplay) {
                    seekAndReplay()
                }
                if (!mIsEOS) {
                    mIsEOS = pushBufferToDecoder()
                }
                var index = pullBufferFromDecoder()
                // Up to ten more polls of about 1 ms each, giving the decoder time to produce a
                // frame after the push.
                var tryTime = 10
                while (index < 0 && tryTime-- > 0) {
                    index = pullBufferFromDecoder()
                }
                Log.e(TAG, "mIsEOS = $mIsEOS , index = $index")

                // All input is queued and nothing more came out, so playback restarts from
                // startTime and the restart counts against TIMES.
                if (index < 0 && mIsEOS) {
                    if (i++ < TIMES)
                        mReplay = true
                    else
                        break
                }
                LogUtils.d(TAG, "index=$index")
                //搜索合适的位置
                if (index >= 0) {

                    // Frames before startTime are released with render false, so they are dropped
                    // from the surface.
                    if (getCurrentFrameTime() >= startTime) {

                        if (mBufferInfo.size > 0) {

                            // doDraw sees the pts before the frame goes to the surface; an empty
                            // buffer is released without calling it.
                            val endEncode = doDraw(
                                mBufferInfo.presentationTimeUs
                            )

                            Log.e(
                                TAG,
                                "endEncode = " + endEncode + " , encode buffer.info size = ${mBufferInfo.size}  , pts = ${mBufferInfo.presentationTimeUs} , flags = ${mBufferInfo.flags}"
                            )

                            mCodec.releaseOutputBuffer(index, true)

                            if (endEncode) {
                                break
                            }
                        } else {
                            mCodec.releaseOutputBuffer(index, true)
                        }
                    } else {
                        mCodec.releaseOutputBuffer(index, false)
                    }
                    Log.e(TAG, "end? = " + mBufferInfo.flags)
                    // Checked for every output buffer, dropped ones included. With endTime 5000, a
                    // frame at 5000 ms ends playback, or with auto replay restarts it.
                    if (endTime > 0 && endTime <= getCurrentFrameTime()) {
                        Log.e(
                            TAG,
                            "play  endtime = $endTime , currentTime = ${getCurrentFrameTime()} , autoPlay = $mAutoPlay"
                        )
                        mReplay = true
                        if (!mAutoPlay) {
                            break
                        }
                    } else if ((mBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.e(TAG, "play auto complete , autoPlay = $mAutoPlay")
                        mReplay = true
                        if (!mAutoPlay) {
                            break
                        }
                    }
                }
            } while (true)
        } catch (e: Exception) {
            // The error is logged and thrown on; finally still releases the codec.
            e.message?.let { Log.e(TAG, it) }
            e.printStackTrace()
            throw e
        } finally {
            release()
        }

    }

    private fun pushBufferToDecoder(): Boolean {
        // Waits up to 1000 µs for an input slot. If none is free it returns false and the next
        // pass tries again.
        val inputBufferIndex = mCodec.dequeueInputBuffer(1000)
        if (inputBufferIndex >= 0) {

            val inputBuffer = mInputBuffers!![inputBufferIndex]

            val sampleSize = mExtractor.readBuffer(inputBuffer)

            // A negative size means the track has no more samples. An empty buffer flagged
            // end-of-stream is queued, and true marks input as finished.
            if (sampleSize < 0) {
                mCodec.queueInputBuffer(
                    inputBufferIndex, 0, 0,
                    0, MediaCodec.BUFFER_FLAG_END_OF_STREAM
                )

                return true
            } else {

                mCodec.queueInputBuffer(
                    inputBufferIndex,
                    0,
                    sampleSize,
                    mExtractor.currentTimestamp,
                    0
                )
            }
        }
        return false
    }

    private fun pullBufferFromDecoder(): Int {
        val index = mCodec.dequeueOutputBuffer(mBufferInfo, 1000)
        LogUtils.d(TAG, "pullBufferFromDecoder  $index")
        // Status codes are turned into -1, so the caller sees only a buffer index or -1. Format
        // changes need no handling because output goes to the surface.
        when (index) {
            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                mOutputBuffers = mCodec.outputBuffers
            }
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            }
            MediaCodec.INFO_TRY_AGAIN_LATER -> {
            }
            else -> return index
        }
        return -1
    }

    fun release() {
        // Errors are logged, not thrown, because this runs from startDecode's finally and from a
        // failing constructor.
        try {
            Log.i(TAG, "解码停止，释放解码器")
            mIsEOS = false
            mExtractor.stop()
            try {
                mCodec.stop()
            } finally {
                // stop throws for a codec never started; it is released all the same
                mCodec.release()
            }
        } catch (e: Exception) {
            LogUtils.d(TAG, "release  $e")
        }

    }
}
