package com.cytelix.piaoquanvideoplus.videocreate.record

import android.media.AudioFormat
import com.devyk.ikavedit.audio.AudioCapture
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.ThreadUtils
import com.cytelix.piaoquanvideoplus.util.VideoUitls
import com.cytelix.piaoquanvideoplus.videocreate.RecordPartVoice
import com.cytelix.piaoquanvideoplus.videocreate.codec.encode.IMP3Encoder
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Description 录音管理当前只能同时处理一条数据任务。一次录音，切割为多个录音文件进行操作。
 */
class AudioRecordControl : IRecorder, AudioCapture.OnRecordListener {

    private var mMp3Encoder: IMP3Encoder? = null
    private var mRecordLists: CopyOnWriteArrayList<RecordPartVoice>? = null
    private var TAG = javaClass.simpleName

    private var db_callback: ((Int) -> Unit)? = null
    private var start_callback: (() -> Unit)? = null
    //完成录音处理回调
    private var stop_callback: (() -> Unit)? = null
    //当前已录音的时长
    private var mCurRecordPcmTime: Long = 0

    @Volatile
    private var isEncoder: Boolean = false

    // Set by startRecord and cleared by stopRecord, so a start worker that finishes after a stop
    // stops the capture it has just started.
    @Volatile
    private var isRecordRequested: Boolean = false


    private fun initAudioRecord() {
        AudioCapture.init()
        AudioCapture.addRecordListener(this)
    }

    fun setMP3Encoder(encoder: IMP3Encoder?) {
        mMp3Encoder = encoder
    }

    fun setRecordLists(recordLists: CopyOnWriteArrayList<RecordPartVoice>) {
        mRecordLists = recordLists
    }

    override fun onStart(sampleRate: Int, channels: Int, sampleFormat: Int) {
        // Any channel mask other than CHANNEL_IN_MONO counts as stereo, so the encoder gets 1 or 2
        // channels.
        val channelCount = if (AudioFormat.CHANNEL_IN_MONO == channels) 1 else 2
        val recordMp3 = createRecordMp3()
        LogUtils.d(TAG, "创建录音文件：$recordMp3 sampleRate：$sampleRate $channelCount $sampleFormat")
        // Duration starts at 0 and is filled in only after recording completes, from the finished
        // file.
        mRecordLists?.add(RecordPartVoice(recordMp3, 0L))
        //初始化编码器
        mMp3Encoder?.init(recordMp3, sampleRate, channelCount, 128)
        start_callback?.invoke()
    }

    /**
     * 创建录音生成的MP3文件
     */
    private fun createRecordMp3(): String {
        return FileUtils.getCreateRecordMp3OutputDir() + File.separator + "record_" + System.currentTimeMillis() + ".mp3"
    }


    override fun <T> onData(arrays: T) {
        if (arrays is ByteArray) {

            // Frames are dropped until startRecord's worker thread sets isEncoder and onStart has
            // added a part; mRecordLists must be set before recording, or the !! throws.
            if (isEncoder && mRecordLists!!.size > 0) {
                mMp3Encoder?.encode(arrays)
                val db = mMp3Encoder?.getDB(arrays) ?: 0
                db_callback?.invoke(db)
                LogUtils.d(TAG, "开始编码 分贝值 ${mMp3Encoder?.getDB(arrays)} ")
            }
        } else if (arrays is ShortArray) {
            if (isEncoder && mRecordLists!!.size > 0) {
                // The level is read before encoding and the same value goes to db_callback; a null
                // encoder reports 0.
                var db = mMp3Encoder?.getDB(arrays) ?: 0
                //分贝值在1-80之间时输出日志
                if ((1..80).contains(db)) {
                    LogUtils.d(TAG, "开始编码 分贝值 start $db ")
                }
                mMp3Encoder?.encode(arrays)
                LogUtils.d(TAG, "开始编码 分贝值 end ${mMp3Encoder?.getDB(arrays)} ")
                db_callback?.invoke(db)
            }
        }
    }

    override fun onRecordComplete() {
        super.onRecordComplete()
        LogUtils.d(TAG, "onComplete")
        // Runs off the capture thread: the encoder is released first so the file is closed before
        // its duration is read. The completion callback is taken now, so a startRecord made before
        // the child task runs keeps its own.
        val callback = stop_callback
        ThreadUtils.runChildThread {
            release()
            val list = mRecordLists
            if (list != null && list.size > 0) {
                // Only the newest part is measured; earlier parts kept their duration when they
                // completed.
                val part = list[list.size - 1]
                part.duration = VideoUitls.getDuration(part.path)
                LogUtils.d(TAG, "录音的时长:" + part.duration)
                callback?.invoke()
            }
            // Cleared even when no part exists, so a later completion cannot fire an old callback;
            // a newer session's callback stays.
            if (stop_callback === callback) stop_callback = null
        }
    }

    override fun startRecord(
            db: (Int) -> Unit,
            startCallback: () -> Unit,
            completeCallback: () -> Unit
    ) {
        db_callback = db

        start_callback = startCallback

        stop_callback = completeCallback

        // A second start while frames are already being encoded only swaps the callbacks.
        if (!isEncoder) {
            isRecordRequested = true
            ThreadUtils.runChildThread {
                try {
                    initAudioRecord()
                    if (!AudioCapture.isRecording()) {
                        AudioCapture.startRecording()
                    }
                    isEncoder = true
                    // A stopRecord made while capture was starting found nothing to stop yet.
                    if (!isRecordRequested) stopRecord()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // On failure capture is stopped and frames stay ignored; the completion callback
                    // fires at once with no new part, so the caller does not wait on.
                    val callback = stop_callback
                    stop_callback = null
                    stopRecord()
                    isEncoder = false
                    callback?.invoke()
                }
            }
        }
    }

    override fun stopRecord() {
        LogUtils.d(TAG, "停止编码")
        // Cleared at once so onData stops encoding before capture has actually stopped on the
        // worker thread; the request is cleared first, so a start worker still running sees it.
        isRecordRequested = false
        isEncoder = false
        ThreadUtils.runChildThread {
            if (AudioCapture.isRecording()) {
                AudioCapture.stopRecording()
                AudioCapture.release()
            }
        }
    }


    override fun release() {
        mMp3Encoder?.release()
        start_callback = null
        db_callback = null
    }

    fun isExistsRecordFile(): Boolean {
        return (if (mRecordLists != null) mRecordLists!!.size else 0) > 0
    }

    fun getRecordRes(): CopyOnWriteArrayList<RecordPartVoice>? {
        return mRecordLists
    }

    fun removePreRecordFile(): Boolean {
        if (mRecordLists?.size ?: 0 > 0) {
            //删除最后一个录音片段
            val removedPart = mRecordLists!!.removeAt(mRecordLists!!.size - 1)
            //删除录音文件
            LogUtils.d(TAG, "删除录音文件：" + removedPart)
            if (File(removedPart.path).exists()) {
                File(removedPart.path).delete()
            }
            return true
        }
        return false
    }
}
