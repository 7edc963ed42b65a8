/*
 * Merges a list of recorded MP3 parts into one new file in the record output directory and reports
 * the result through a callback, off the caller's thread. selectedMergeType picks the path: 1 runs
 * an FFmpeg concat command, 2 decodes each part to PCM and re-encodes it with the native encoder,
 * and 3 hands the list to JavaMp3Merge. Path 2 is a chain: asyncMerge starts a decoder task for
 * one part, onData writes its PCM into the encoder, and onComplete moves to the next part until
 * the list runs out. Any other type value, including null, starts nothing and never calls the
 * callback.
 */
package com.cytelix.piaoquanvideoplus.videocreate.muxer

import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.FFmpeg
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.ThreadUtils
import com.cytelix.piaoquanvideoplus.videocreate.RecordPartVoice
import com.cytelix.piaoquanvideoplus.videocreate.codec.decode.MP3Decoder
import com.cytelix.piaoquanvideoplus.videocreate.codec.encode.IMP3Encoder
import com.cytelix.piaoquanvideoplus.videocreate.codec.encode.NativeMP3Encoder
import com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg.openFFmpegLog
import com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg.closeFFmpegLog

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 把所有的mp3音频文件合并成一个
 */
class MP3Muxer : IMP3Muxer, MP3Decoder.IDecodeCallback {

    private var TAG = this::class.java.simpleName

    /**
     * Set at the start of every merge, so exit always deletes the file of the latest merge, even
     * one that already succeeded.
     */
    private var mMergePath: String = ""

    //合成后的回调
    private var callback: ((isSuccess: Boolean, audioFilePath: String) -> Unit)? =
        null

    //编码
    private var mMp3Encoder: IMP3Encoder? = NativeMP3Encoder()
    private var mMP3Decoder: MP3Decoder? = null
    /**
     * Index of the part being decoded on path 2; onComplete moves it forward.
     */
    private var mCurIndex = 0

    /**
     * Kept only so the path-2 chain can fetch the next part from whichever thread delivers
     * onComplete.
     */
    private var mMergeRes: CopyOnWriteArrayList<RecordPartVoice>? = null

    /**
     * 把所有的mp3合成一个
     */
    override fun asyncMergeAudio(
        selectedMergeType: Int?,
        mp3Lists: CopyOnWriteArrayList<RecordPartVoice>,
        callback: (isSuccess: Boolean, audioFilePath: String) -> Unit
    ) {
        mMergePath = createMergeMp3()
        this.callback = callback
        mMergeRes = mp3Lists

        ThreadUtils.runChildThread {
            if (selectedMergeType == 1) //使用ffmpeg
            {
                // Builds a command such as "-i 'concat:a.mp3|b.mp3' -c:a copy out.mp3". The pipe
                // goes only between entries, and copy joins the streams without re-encoding.
                val ffmpegCmd = StringBuffer();
                ffmpegCmd.append(" -i ");
                ffmpegCmd.append(" 'concat:")
                for (index in 0 until mp3Lists.size) {
                    ffmpegCmd.append(mp3Lists.get(index).path)
                    if (index != mp3Lists.size - 1) {
                        ffmpegCmd.append("|")
                    }
                }
                ffmpegCmd.append("'")

                ffmpegCmd.append(" -c:a copy ");
                ffmpegCmd.append(mMergePath)

                openFFmpegLog()

                LogUtils.d(TAG, "mergeAudio cmd:${ffmpegCmd.toString()}")

                val excuteResult = FFmpeg.execute("${ffmpegCmd.toString()}")

                closeFFmpegLog()

                // Any non-success code reports false with an empty path.
                if (excuteResult == RETURN_CODE_SUCCESS) {
                    callback.invoke(true, mMergePath)
                } else {
                    callback.invoke(false, "")
                }
            } else if (selectedMergeType == 3) {

                print()

                //java自定义合成
                JavaMp3Merge.mergeMP3Files(mp3Lists, mMergePath)

                print()

                // Success is reported once mergeMP3Files returns, without checking what it wrote.
                callback.invoke(true, mMergePath)
            } else if (selectedMergeType == 2) //使用c++ mp3合并es
            {
                // The encoder must be open before the chain starts, because onData writes into it
                // straight away.
                mMp3Encoder?.init(mMergePath, Constants.AUDIO_SAMPLE_RATE, 1, 2)

                asyncMerge(0)
            }
        }
    }

    fun print() {
        LogUtils.d(TAG, "------")
    }

    private fun asyncMerge(index: Int) {
        // Ends the chain. With three parts, indices 0 to 2 are decoded and asyncMerge(3) releases
        // the encoder and reports. A null list ends at once with success.
        if (index >= (mMergeRes?.size ?: 0)) {
            mMp3Encoder?.release()

            callback?.invoke(true, mMergePath)

            LogUtils.d(TAG, "merge succeed $mMergePath")

            return
        } else {
            mCurIndex = index
            val partVoice = mMergeRes?.get(index)

            if (partVoice != null) {
                mMP3Decoder = MP3Decoder(partVoice.path)
                mMP3Decoder?.setDecodeCallback(this)
                // The decoder runs as a pooled task keyed by the part's toString and calls back
                // into this muxer.
                ThreadUtils.addTask(partVoice.toString(), mMP3Decoder!!)
            }
        }
    }


    override fun onStart(mSampleRate: Int, mChannels: Int, mPCMEncodeBit: Int) {
        LogUtils.d(TAG, "sampleRate:" + mSampleRate + " Channels:" + mChannels + " bit:" + mPCMEncodeBit)
    }

    /**
     * Stops the current decoder, frees the encoder and deletes the merge output.
     */
    fun exit() {
        mMP3Decoder?.stop()
        if (mMP3Decoder != null) {
            ThreadUtils.exitThreadPool(toString())
        }
        // A type-2 merge stopped midway still frees the encoder opened for it.
        mMp3Encoder?.release()

        if (mMergePath.isNotEmpty() && File(mMergePath).exists()) {
            File(mMergePath).delete()
        }
    }

    override fun onData(data: ByteArray) {
        //写入合成文件
        mMp3Encoder?.encode(data)
    }

    /**
     * Runs on the decoder's thread, so the next part is started from there.
     */
    override fun onComplete(filePath: String) {
        mCurIndex++
        LogUtils.d(TAG, "onComplete:$filePath $mCurIndex")
        asyncMerge(mCurIndex)
    }

    private fun createMergeMp3(): String {
        val dir = FileUtils.getCreateRecordMp3OutputDir()
        return dir + File.separator + "merge_" + System.currentTimeMillis() + ".mp3"
    }
}
