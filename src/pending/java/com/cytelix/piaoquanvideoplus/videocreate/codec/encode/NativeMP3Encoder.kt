/*
 * Encodes captured PCM audio into an MP3 file through a native LAME wrapper. Samples are cut into
 * 20 ms slices, checked for voice activity, boosted in volume and denoised before encoding. init
 * must run first: it opens the output stream and builds the encoder, slicer and WebRTC objects,
 * then sets mInitSuccess, which gates encode and release. Byte input is turned into shorts and
 * takes the short path, and each finished slice is appended to the file. release writes the
 * encoder's remaining frames, closes the file and frees native objects, so encode does nothing
 * until init runs again.
 */
package com.cytelix.piaoquanvideoplus.videocreate.codec.encode

import android.util.Log
import com.cytelix.core.audio.AudioUtils
import com.cytelix.core.jni.MP3lameJni
import com.cytelix.core.jni.UtilsJni
import com.cytelix.core.jni.WebRtcJni
import com.cytelix.core.utils.BufferSlice
import com.cytelix.core.utils.Ticker
import com.cytelix.piaoquanvideoplus.util.AudioUtils.bytesToShorts
import com.cytelix.piaoquanvideoplus.util.AudioUtils.shortsToBytes
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class NativeMP3Encoder : IMP3Encoder {
    private var TAG = javaClass.simpleName
    var mMP3lameJni: MP3lameJni? = null
    var file: FileOutputStream? = null
    var mInitSuccess = false
    private var isTestPCM = false
    private var oldPcm: FileOutputStream? = null
    private var newPcm: FileOutputStream? = null
    var mSampleRate: Int = AudioUtils.SAMPLE_RATE_IN_HZ
    var mAgc: WebRtcJni.WebRtcAgc? = null
    var mNs: WebRtcJni.WebRtcNs? = null
    var micLevelIn = 0
    val PCM_SLICE_MS = 20
    val PCM_UTILS = UtilsJni()
    var bufferSlice: BufferSlice? = null
    var vad: WebRtcJni.WebRtcVad = WebRtcJni.WebRtcVad(2)
    override fun init(outPath: String, sampleRate: Int, channels: Int, bitRate: Int): Int {
        val status = 1
        micLevelIn = 0
        mSampleRate = sampleRate
        mMP3lameJni = MP3lameJni(
            sampleRate,
            channels,
            sampleRate,
            bitRate,
            0
        )

        // The output file is deleted and recreated before it is opened, so each init starts from
        // an empty file.
        FileUtils.deleteOldFileAndCreateFile(outPath)

        try {
            // The elapsed time that encode checks is counted from this reset, so the 800 ms skip
            // applies to the start of each recording.
            Ticker.Instance().resetTime()
            file = FileOutputStream(outPath)
            if (isTestPCM) {
                val oldPath = FileUtils.getTempSpeechDir() + File.separator + "old.pcm"
                val newPath = FileUtils.getTempSpeechDir() + File.separator + "new.pcm"
                FileUtils.deleteOldFileAndCreateFile(oldPath)
                FileUtils.deleteOldFileAndCreateFile(newPath)
                oldPcm = FileOutputStream(oldPath)
                newPcm = FileOutputStream(newPath)
            }

            // Slice length in samples is sampleRate * 20 / 1000, e.g. 44100 Hz gives 882 samples.
            // Integer division truncates any remainder.
            bufferSlice = BufferSlice(sampleRate * PCM_SLICE_MS / 1000)
            mNs = WebRtcJni.WebRtcNs(sampleRate, 1)
            mAgc = WebRtcJni.WebRtcAgc(0, 255, 2, sampleRate)
            if (mAgc != null) {
                mAgc!!.setConfig(3, 20, true)
            }


        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            // The output cannot be written: the encoder is freed and init reports failure, so
            // encode calls return at once.
            mMP3lameJni?.release()
            mMP3lameJni = null
            mInitSuccess = false
            return -1
        }
        mInitSuccess = true
        // status is fixed at 1, so callers get 1 on success and -1 on failure.
        return if (mInitSuccess) status else -1
    }

    override fun getDB(byteArray: ByteArray): Int {
        // Only the utility object is used here, not encoder state, so getDB works before init and
        // after release.
        return PCM_UTILS.getPcmDB_bytes(byteArray, byteArray.size)
    }

    override fun getDB(shortArray: ShortArray): Int {
        return PCM_UTILS.getPcmDB_shorts(shortArray, shortArray.size)
    }

    override fun encode(shortArray: ShortArray) {
        if (!mInitSuccess) {
            return
        }
        val currTimes = Ticker.Instance().elapsedTime()
        // The duration argument is the input length in ms, e.g. 1024 samples at 44100 Hz gives
        // 1024 * 1000 / 44100 = 23 ms after integer division. The callback runs once for each
        // completed slice.
        bufferSlice?.input(
            shortArray, shortArray.size, currTimes.toInt(),
            shortArray.size * 1000 / mSampleRate, object : BufferSlice.ISliceOutput {
                override fun onOutput(pcmData: ShortArray, sliceLen: Int) {
                    // 复制一份片段数据交给vad检测
                    val len = pcmData.size
                    // The VAD gets its own copy of the slice, separate from the buffer that is
                    // then gained and denoised.
                    val data_copy = ShortArray(len)
                    System.arraycopy(pcmData, 0, data_copy, 0, pcmData.size)
                    val activity = vad.process(mSampleRate, data_copy, false)
                    LogUtils.d(TAG, "是否有声音 = $activity$len")

                    val elapsedTime = Ticker.Instance().elapsedTime()
                    // Slices that arrive within 800 ms of init are dropped without encoding,
                    // whatever the VAD reported.
                    if (elapsedTime <= 800) {
                        LogUtils.d(TAG, "没有声音  将不做处理 process = $activity" +shortArray.size)
                        return
                    }


                    Log.d(TAG, "初始化 micLevelIn=" + micLevelIn + " " + sliceLen)
                    //这里做音量增益处理
                    PCM_UTILS.adjustmentVolume(pcmData, pcmData.size, 8f)
                    //写入pcm老数据
                    if (isTestPCM && oldPcm != null) {
                        oldPcm!!.write(shortsToBytes(pcmData))
                    }

                    //这里做降噪处理 newDatas是降噪后的pcm数据
                    var newDatas: ShortArray? = mNs?.process(pcmData, PCM_SLICE_MS)

                    //写入新pcm数据
                    if (isTestPCM && newPcm != null) {
                        newPcm!!.write(shortsToBytes(newDatas))
                    }
                    // The denoised slice, not the gained raw one, is what reaches the MP3 encoder.
                    val data = mMP3lameJni?.encode(newDatas)
                    try {
                        if (data != null) {
                            LogUtils.d(
                                TAG, ("onAudioCaptured audioData size: " + shortArray.size + " micLevelIn:" + micLevelIn + " slice_copy size:" + len) +
                                        "  \"是否有声音 = $activity" + " newDatas=" + newDatas
                            )
                            // Encoded bytes are written only when the encoder returned some. A
                            // write failure is printed, that slice is lost, and later slices still
                            // encode.
                            file?.write(data)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            })
    }

    override fun encode(byteArray: ByteArray) {
        if (!mInitSuccess) {
            return
        }
        try {
            // Byte input is converted to samples and encoded like ShortArray input.
            encode(bytesToShorts(byteArray))
        } catch (e: java.lang.Exception) {
            // Failures in conversion or encoding are swallowed and logged only when they carry a
            // message.
            if (e.message != null) {
                LogUtils.d(TAG, e.message!!)
            }
        }
    }

    override fun release() {
        if (!mInitSuccess) {
            return
        }
        // The encoder's buffered frames are fetched and written before it is released, which
        // completes the end of the MP3 stream.
        val end: ByteArray? = mMP3lameJni?.flush()
        if (end != null) {
            file?.write(end)
        }
        mMP3lameJni?.release()

        file?.flush()
        file?.close()
        file = null
        mMP3lameJni = null
        // Clearing the flag makes a second release, or any later encode, return at once.
        mInitSuccess = false

        mAgc?.release()
        mNs?.release()
        bufferSlice?.clear()
        mAgc = null
        mNs = null

        if (isTestPCM) {
            oldPcm?.flush()
            oldPcm?.close()
            newPcm?.flush()
            newPcm?.close()
        }

        micLevelIn = 0
    }
}
