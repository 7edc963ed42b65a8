/*
 * Runs one MediaCodec decode loop on the thread that calls run(): init() checks the file, builds
 * the extractor, reads parameters, prepares the renderer and the codec, then the loop feeds
 * extractor samples into the codec and drains decoded output. Output before the target time
 * (startTime, or mSeekTime while seeking) is released unrendered; the first frame at or past it
 * sets a wall-clock anchor, fires onSeekComplete and onPrepared, and later frames are paced
 * against that anchor before the subclass render() runs. Control methods called from other threads
 * set replay and wake the pacing wait on nAVSyncLock, so the loop calls seekAndPlay, which seeks
 * the extractor and recreates the codec. setRunStatus blocks or resumes the loop on mPauseLock.
 * stop() ends the loop, and the finally block stops the extractor, calls doneDecode and releases
 * the codec.
 */
package com.cytelix.piaoquanvideoplus.videocreate.codec.decode

import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import com.cytelix.piaoquanvideoplus.common.refreshStartPlayTime
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.VideoUitls
import com.cytelix.piaoquanvideoplus.videocreate.codec.extractor.IExtractor
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.startFixVideo
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

/**
 * 基础解码器
 */
abstract class BaseDecoder(private var mFilePath: String) : IDecoder {

    /**
     * Counts successful repairs; initCodec tries the repair path only while this is 0, and later
     * codec failures go to onError.
     */
    private var mReInit: Int = 0//重新解码数

    private val TAG = "BaseDecoder"

    var mDecodeListener: DecodeListener? = null
    /**
     * Receives onReplay only when the end is reached and autoReplay is on.
     */
    var mDecodeExtraListener: DecodeExtraListener? = null
    // 音视频解码器
    private var mCodec: MediaCodec? = null
    // 音视频数据读取器
    private var mExtractor: IExtractor? = null
    // 解码输入缓冲区
    private var mInputBuffers: Array<ByteBuffer?>? = null
    // 解码输出缓冲区
    private var mOutputBuffers: Array<ByteBuffer?>? = null
    // 解码数据信息
    private var mBufferInfo = MediaCodec.BufferInfo()

    // 解码器状态
    private var mState = DecodeState.STOP
    // 流数据是否结束
    private var mIsEOS: Boolean = false
    // 是否正在运行
    protected var mIsRunning = true
    /**
     * waitDecode blocks on this when configCodec returns false; notifyDecode, called by goOn and
     * stop, releases it.
     */
    private val mLock = Object()
    /**
     * sleepRender makes a timed wait on this; notifyAVSyncLock cuts the wait short so a new range
     * or seek is handled without waiting out the frame delay.
     */
    private val nAVSyncLock = Object()
    /**
     * Guards mIsPause; the loop waits here while paused, and setRunStatus(false) and stop() wake
     * it.
     */
    private val mPauseLock = Object()
    private var mIsPause = false
    /**
     * Wall-clock time of the last setRunStatus(true); resuming adds the paused span to the sync
     * anchor.
     */
    private var mPausedStartTimeMills: Long = 0

    // 视频宽高
    protected var mVideoWidth = 0
    protected var mVideoHeight = 0

    private var mStartPos: Long = 0//开始解码时间戳
    /**
     * initParams sets this to the duration when it is still 0.
     */
    private var mEndPos: Long = 0//结束解码时间戳
    /**
     * Track duration in milliseconds (KEY_DURATION is in microseconds); sleepRender divides by it
     * to get percent progress.
     */
    private var mDuration: Long = 0
    // 开始解码时间点
    @Volatile
    private var mStartTimeForSync = -1L
    // 是否需要音视频同步渲染（用于音频的播放——使用）
    private var mSyncRender = true

    private var mStartTime: Long = System.currentTimeMillis()

    /**
     * Receives the single sample buffer read by startReadFrame.
     */
    private var mLinkedQueue = LinkedBlockingQueue<ByteBuffer>()
    private var isStartReadFrame = false
    /**
     * While true, the loop targets mSeekTime instead of startTime and no progress is reported; it
     * is cleared when a frame reaches the target or the end is hit.
     */
    private var mSeeking: Boolean = false
    private var mSeekTime: Long = 0
    @Volatile
    private var prepared: Boolean = false
    /**
     * Passed as the mode argument to the extractor's seekTo.
     */
    private var mSeekMode: Int = 0
    // 控制自动重播
    private var autoReplay: Boolean = false
    // 控制重播
    private var replay: Boolean = false

    /**
     * Range bounds in milliseconds; an endTime of 0 means no end limit, because the end check
     * requires endTime > 0.
     */
    private var startTime: Long = 0L
    private var endTime: Long = 0L

    /**
     * When true, seekAndPlay replaces startTime with the actual seek position. Example: target
     * 3000 ms, seek lands at 2500000 µs, so startTime becomes 2500 and frames from 2500 ms are
     * rendered instead of dropped.
     */
    private var isSyncSeekResultTime = false

    /**
     * These two flags make isCanReUse true only between a successful init and the exit of the
     * loop.
     */
    private var isRunningStart = false
    private var isRunningEnd = false

    /**
     * Frames dropped before the target since the last seekAndPlay; logged when a resetAndSeek
     * completes.
     */
    private var moveFrameCount = 0

    /**
     * Hook called from pullBufferFromDecoder on INFO_OUTPUT_FORMAT_CHANGED, after mOutFormat has
     * been stored.
     */
    open fun onOutputFormatChanged(mCodec: MediaCodec?, mOutFormat: MediaFormat?) {

    }

    /**
     * Seeks and recreates the codec through seekAndPlay, then reads one sample of up to 10240
     * bytes into a new buffer and queues it.
     */
    fun startReadFrame(){
        seekAndPlay()
        val allocate = ByteBuffer.allocate(10240)
        mExtractor!!.readBuffer(allocate)
        mLinkedQueue.put(allocate)
    }

    /**
     * Only replaces the path; init reads it when run starts, so it takes effect only if called
     * before run.
     */
    override fun setDataSource(path: String) {
        mFilePath = path
    }


    /**
     * Seeks the extractor to mSeekTime when seeking, otherwise to startTime, converting ms to µs.
     * Then initCodec releases and recreates the codec rather than flushing it. The anchor is reset
     * to -1 so the next frame at the target sets a fresh one. Clearing replay and the EOS flag
     * lets feeding restart.
     */
    private fun seekAndPlay(){
        val seekResult: Long = if (mSeeking) {
            mExtractor!!.seekTo(mSeekTime * 1000, mSeekMode)
        } else {
            mExtractor!!.seekTo(startTime* 1000, mSeekMode)
        }
        seekStartTime = System.currentTimeMillis()
        val targetStartTime = if (mSeeking) mSeekTime else startTime
        if (isSyncSeekResultTime) {
            startTime = seekResult / 1000
            Log.e(TAG,"seekResult = ${ seekResult / 1000} , targetStartTime = $targetStartTime , deltaTime = ${targetStartTime - seekResult / 1000} , realStartTime = $startTime")
        }else{
            Log.e(TAG,"seekResult = ${ seekResult / 1000} , targetStartTime = $targetStartTime , deltaTime = ${targetStartTime - seekResult / 1000}")
        }

        Log.e(TAG,"mCodec?.flush()")
        initCodec()

        mStartTimeForSync = -1L
        mState = DecodeState.DECODING
        // A fresh BufferInfo reads as 0 ms in getCurTimeStamp until the first new output arrives,
        // so an old timestamp cannot trigger the end check.
        mBufferInfo = MediaCodec.BufferInfo()
        replay = false
        mIsEOS = false
        mStartTime = System.currentTimeMillis()
        mDecodeListener?.onSeekStart()
        moveFrameCount = 0
        Log.e(TAG,"sleep time , seek and replay , mStartTimeForSync =${mStartTimeForSync} ")
    }

    /**
     * Only STOP becomes START. In START, the first frame at the target renders without pacing and
     * then switches the state to PAUSE.
     */
    final override fun run() {
        if (mState == DecodeState.STOP) {
            mState = DecodeState.START
        }

        // When init fails, this returns before the try block, so isRunningStart stays false and
        // the finally block does not run.
        if (!init()) return
        isRunningStart = true
        try {
            while (mIsRunning) {
                // 暂停的线程会一直阻塞；标志在锁内检查，setRunStatus(false) 或 stop() 的唤醒不会丢失
                synchronized(mPauseLock) {
                    // The flag is checked inside the lock, so a notify from setRunStatus(false) or
                    // stop() cannot slip in between the check and the wait.
                    if (mIsPause && mIsRunning) mPauseLock.wait()
                }
                if (!mIsRunning || mState == DecodeState.STOP) {
                    mIsRunning = false
                    break
                }
                // Any other state triggers seekAndPlay, which sets DECODING. This covers PAUSE
                // after the first shown frame and FINISH after reaching the end with autoReplay
                // on, so playback restarts from the target.
                if(mState !== DecodeState.START &&
                    mState !== DecodeState.DECODING &&
                    mState !== DecodeState.SEEKING) {
                    Log.i(TAG,"进入等待：$mState")
                    seekAndPlay()

                }

                // Set by the control methods from other threads; seekAndPlay clears it.
                if(replay) {
                    seekAndPlay()
                }
                // After the end-of-stream buffer is queued, feeding stops but output is still
                // drained until the EOS flag comes out.
                if (!mIsEOS) {
                    // 从视频中分离出一帧，把原始数据发送给解码器
                    mIsEOS = pushBufferToDecoder()
                }

                val index = pullBufferFromDecoder()
                if (index >= 0) {
                    val outputBuffer = mCodec?.getOutputBuffer(index)
                    // The listener gets every video output, including frames later dropped as
                    // before the target.
                    if (isVideo()) {
                        mDecodeListener?.onData(mCodec?.getOutputImage(index), outputBuffer!!, mBufferInfo)
                    }
                    // Example: startTime 2000 ms. A frame at 1960 ms is released unrendered and
                    // counted; a frame at 2000 ms is rendered.
                    if (getCurTimeStamp() >= (if (mSeeking) mSeekTime else startTime)) {
                        mSeeking = false
                        if (mStartTimeForSync == -1L) {
                            // Anchor = now − pts, so a frame with pts P is due at anchor + P.
                            // Example: now 100000, pts 2000 gives 98000, and a frame at pts 2040
                            // is due at 100040.
                            mStartTimeForSync = System.currentTimeMillis() - getCurTimeStamp()
                            mDecodeListener?.onSeekComplete()
                        }
                        if (!prepared) {
                            prepared = true
                            mDecodeListener?.onPrepared()
                            if (resetAndSeekStartTime > 0L) {
                                Log.e(TAG, "-------resetAndSeek cost time = ${System.currentTimeMillis() - resetAndSeekStartTime} , moveFrameCount = $moveFrameCount")
                            }
                        }
                        // Only DECODING is paced, so the first frame in START shows at once.
                        if (mSyncRender && mState == DecodeState.DECODING) {
                            // 音视频同步
                            sleepRender()
                        }
                        // 调用子类的实现，渲染解码数据
                        if (mSyncRender) {
                            // withoutSync() turns off both pacing and this call, but the buffer is
                            // still released with render set to true.
                            render(mCodec!!.getOutputBuffer(index)!!, mBufferInfo)
                        }
                        mCodec!!.releaseOutputBuffer(index, true)
                        if (mState == DecodeState.START) {
                            mState = DecodeState.PAUSE
                        }
                    } else {
                        // 未到目标时间的帧直接丢弃
                        mCodec!!.releaseOutputBuffer(index, false)
                        moveFrameCount++
                        mStartTime = System.currentTimeMillis()
                    }
                    // 根据状态，调用结束的逻辑
                    if (endTime > 0L && endTime <= getCurTimeStamp()) {
                        mState = DecodeState.FINISH
                        mSeeking = false
                        Log.i(TAG, "解码至指定位置结束$endTime")
                        if (!autoReplay) break
                        mDecodeExtraListener?.onReplay()
                    } else if ((mBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.i(TAG, "解码结束")
                        mState = DecodeState.FINISH
                        mSeeking = false
                        if (!autoReplay) break
                        mDecodeExtraListener?.onReplay()
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception in the loop is reported here, then cleanup runs in the finally block.
            mDecodeListener?.onError(e)
        }finally {
            // Marks the loop as over, then stops the extractor, lets the subclass finish, and
            // finally releases the codec.
            isRunningEnd = true
            mExtractor?.stop()
            doneDecode()
            release()
        }
    }

    /**
     * 初始化操作
     */
    private fun init(): Boolean {
        // 1. 检查参数
        if (mFilePath.isEmpty() || !File(mFilePath).exists()) {
            Log.w(TAG, "文件路径为空")
            return false
        }

        // Subclass checks run before any extractor is built.
        if (!check()) return false

        // 2. 初始化数据提取器
        mExtractor = initExtractor(mFilePath)
        // Each step returns false at the first failure, and run() then exits without decoding.
        if (mExtractor == null || mExtractor!!.format == null) {
            Log.w(TAG, "无法解析文件")
            return false
        }

        // 3. 初始化参数
        if (!initParams()) return false

        // 4. 初始化渲染器
        if (!initRender()) return false

        // 5. 初始化解码器
        if (!initCodec()) return false

        // Positions the extractor at startTime (ms to µs) before the first samples are read; the
        // result is only logged.
        val seekResult = mExtractor!!.seek(startTime*1000)
        Log.e(TAG,"seekResult = $seekResult")

        return true
    }

    /**
     * 初始化参数
     */
    private fun initParams(): Boolean {
        try {
            val format = mExtractor!!.format!!
            // Microseconds to milliseconds. A missing key throws, which is reported through
            // onError and makes init fail.
            mDuration = format.getLong(MediaFormat.KEY_DURATION) / 1000
            if (mEndPos == 0L) mEndPos = mDuration
            initSpecParams(mExtractor!!.format!!)
        } catch (e: Exception) {
            mDecodeListener?.onError(e)
            return false
        }
        return true
    }

    /**
     * 初始化解码器
     */
    private fun initCodec(): Boolean {
        try {
            // Called from init and from every seekAndPlay, so each seek discards the old codec and
            // creates a new one for the track's MIME type.
            val type = mExtractor!!.format!!.getString(MediaFormat.KEY_MIME)
            // 记住，对于视频是视频格式，对于音频是音频格式
            mCodec?.release()
            mCodec = MediaCodec.createDecoderByType(type!!)
            if (!configCodec(mCodec!!, mExtractor!!.format!!)) {
                // A false return from configCodec blocks this thread with no timeout until goOn or
                // stop calls notifyDecode; the codec is then started anyway.
                waitDecode()
            }
            // 启动 MediaCodec ，等待传入数据
            mCodec!!.start()
            mInputBuffers = mCodec?.getInputBuffers()
            mOutputBuffers = mCodec?.getOutputBuffers()
        } catch (e: Exception) {
            LogUtils.d(TAG, "修复视频 $e $mReInit")
            // Only the first failure tries a repair; after a successful repair, further failures
            // go straight to onError. Both paths return false.
            if(mReInit > 0){
                mDecodeListener?.onError(e)
            }else{
                // The callback runs on this thread inside reInitCodec. On success the decoder
                // switches to the repaired file and tells the listener its path.
                reInitCodec {
                    if (it.isNotEmpty() && File(it).exists()){
                        mFilePath = it
                        LogUtils.d(TAG, "修复视频 reInitCodec $e $mReInit $it $mDecodeListener $this")
                        mDecodeListener?.fixComplete(it)
                        mReInit++
                    }else{
                        mDecodeListener?.onError(e)
                    }
                }
            }
            return false
        }
        return true
    }

    /**
     * Releases the codec, which also sets STOP, then re-encodes the file with width and height
     * rounded up to multiples of 16. Example: 1080 % 16 = 8, so 1080 / 16 * 16 + 16 = 1088, while
     * 1920 stays 1920. If the file does not exist, the callback never runs.
     */
    private fun reInitCodec(callBack: (String) -> Unit){
        release()
        if (File(mFilePath).exists()) {
            var videoInfo = VideoUitls.getVideoInfo(mFilePath)
            val width = if((videoInfo.videoWidth).toInt() % 16 > 0) (videoInfo.videoWidth).toInt() / 16 * 16 + 16 else videoInfo.videoWidth.toInt()
            val height = if((videoInfo.videoHeight).toInt() % 16 > 0) (videoInfo.videoHeight).toInt() / 16 * 16 + 16 else videoInfo.videoHeight.toInt()
            val fixFileName =
                if (File(mFilePath).name.endsWith(".mp4", true)) "_fix_${File(mFilePath).name}" else "${File(mFilePath).name}_fix_.mp4"
            val outputFilePath = "${FileUtils.fixVideo}/${fixFileName}"

            mDecodeListener?.startFix()

            val result = startFixVideo(videoInfo,mFilePath, outputFilePath,width,height)

            // A result of 0 passes the new path; any other result passes an empty string, which
            // the caller treats as failure.
            if (result == 0) {
                callBack(outputFilePath)
            } else {
                callBack("")
            }

        }
    }

    /**
     * 是否是视频
     */
    private fun isVideo(): Boolean {
        // True for MIME types such as "video/avc" and false for "audio/mp4a-latm"; called on every
        // output frame.
        val mime = mExtractor!!.format!!.getString(MediaFormat.KEY_MIME)
        return mime.contains("video")
    }

    /**
     * 检查子类参数
     */
    abstract fun check(): Boolean

    /**
     * 初始化数据提取器
     */
    abstract fun initExtractor(path: String): IExtractor?

    /**
     * 初始化子类自己特有的参数
     */
    abstract fun initSpecParams(format: MediaFormat)

    /**
     * 配置解码器
     */
    abstract fun configCodec(codec: MediaCodec, format: MediaFormat): Boolean

    override fun getRotationAngle(): Int {
        return 0
    }

    override fun getTrack(): Int {
        return 0
    }

    /**
     * 将解码数据送入解码器
     * @return true，解码完成；false，解码中
     */
    private fun pushBufferToDecoder(): Boolean {
        var isEndOfStream = false

        // Waits up to 1000 µs for an input slot; if none is free, nothing is fed this iteration
        // and false is returned.
        val inputBufferIndex = mCodec!!.dequeueInputBuffer(1000)
        if (inputBufferIndex >= 0) {
            val inputBuffer: ByteBuffer? = mCodec!!.getInputBuffer(inputBufferIndex)
            val sampleSize = mExtractor!!.readBuffer(inputBuffer!!)
            val stamp = mExtractor!!.currentTimestamp

            // A negative sample size means the extractor has no more data, so an empty buffer
            // carrying the end-of-stream flag is queued.
            if (sampleSize < 0) {
                mCodec!!.queueInputBuffer(
                    inputBufferIndex, 0, 0,
                    0, MediaCodec.BUFFER_FLAG_END_OF_STREAM
                )
                isEndOfStream = true
            } else {
                // The extractor's timestamp (µs) becomes the frame's presentation time, which
                // getCurTimeStamp later reads back in ms.
                mCodec!!.queueInputBuffer(inputBufferIndex, 0, sampleSize, stamp, 0)
            }
        }

        return isEndOfStream
    }

    /**
     * 解码数据并送入渲染器
     * @return 返回当前缓冲索引
     */
    private fun pullBufferFromDecoder(): Int {
        // 查询是否有解码完成的数据，index >=0 时，表示数据有效，并且 index 为缓冲区索引
        val outIndex = mCodec!!.dequeueOutputBuffer(mBufferInfo, 1000)
        // Waits up to 1000 µs. Every info code returns -1, so the loop skips output handling for
        // that iteration.
        when (outIndex) {
            MediaCodec.INFO_TRY_AGAIN_LATER -> {
            }
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                mOutFormat = mCodec?.getOutputFormat()
                LogUtils.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED .. ${mOutFormat}" )
                onOutputFormatChanged(mCodec,mOutFormat)
            }
            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                LogUtils.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED .. " )
            }
            else -> {
                return outIndex
            }
        }
        return -1
    }

    /**
     * For a VideoDecoder, finds the real dimensions of a YUV420 output buffer (1.5 bytes per
     * pixel). It starts from the crop rectangle and, when slice-height is missing, tries
     * power-of-two alignments until width × height × 3 / 2 equals bufferSize. Example: 1920×1080
     * with bufferSize 3133440 matches at alignment 16 as 1920×1088. Any other decoder gets [0, 0].
     */
    fun checkVideo(bufferSize: Int, byteBuffer: ByteBuffer):IntArray{
        val videoSize = if (this is VideoDecoder) {
            // 媒体格式
            val videoFormat = mCodec?.outputFormat
            // 通过解码器媒体格式获取解码视频软件真正帧宽高
            var frameWidth: Int? = videoFormat?.getInteger("width")
            LogUtils.d("check-video", "原始 width:" + frameWidth + " ")
            videoFormat!!
            if (videoFormat.containsKey("crop-left") && videoFormat.containsKey("crop-right")) {
                // Crop bounds are inclusive, hence the +1.
                frameWidth = videoFormat.getInteger("crop-right") + 1 - videoFormat.getInteger("crop-left")
            }
            var frameHeight:Int = videoFormat.getInteger("height")

            LogUtils.d("check-video", "原始 height:" + frameHeight + " ")
            if (videoFormat.containsKey("crop-top") && videoFormat.containsKey("crop-bottom")) {
                frameHeight = videoFormat.getInteger("crop-bottom") + 1 - videoFormat.getInteger("crop-top")
            }
            // 通过解码器媒体格式获取宽步长
            val stride = runCatching { videoFormat.getInteger("stride") }.getOrDefault(0)
            val verticalStride =
                runCatching { videoFormat.getInteger("slice-height") }.getOrDefault(0)
            var alignWidth: Int = frameWidth!!
            // 解码器帧真正大小（缓冲区大小），可能包含一些裁剪区域非正常显示的黑边区域
            var encodeFrameWidth = stride
            var encodeFrameHeight = verticalStride

            if (verticalStride == 0) {
                if (stride == 0) {
                    // 如果宽高步长都不存在：依次尝试 16~128 的对齐
                    var stridei = 16
                    // Tries width alignments 16 to 128, each with height alignments from 16 up to
                    // the current width alignment.
                    label@ while (stridei <= 128) {
                        var verticalStridei = 16
                        while (verticalStridei <= stridei) {
                            encodeFrameWidth = ((alignWidth - 1) / stridei + 1) * stridei
                            encodeFrameHeight = ((frameHeight - 1) / verticalStridei + 1) * verticalStridei
                            if( encodeFrameWidth * encodeFrameHeight * 3 / 2 == bufferSize){
                                break@label
                            }
                            verticalStridei = verticalStridei shl 1
                        }
                        stridei = stridei shl 1
                    }
                }else{
                    // 只存在宽步长
                    var verticalStridei = 16
                    while (verticalStridei <= 128) {
                        encodeFrameHeight = ((frameHeight - 1) / verticalStridei + 1) * verticalStridei
                        if (encodeFrameWidth * encodeFrameHeight * 3 / 2 == bufferSize){
                            break
                        }
                        verticalStridei = verticalStridei shl 1
                    }
                }
                // No alignment matched, so the cropped size is used.
                if(encodeFrameWidth * encodeFrameHeight * 3 / 2 != bufferSize){
                    encodeFrameWidth = alignWidth
                    encodeFrameHeight = frameHeight
                }
            }
            // The cropped size is kept when it already fills the buffer exactly; otherwise the
            // aligned size found above is used.
            if(alignWidth * frameHeight * 3 / 2 != bufferSize){
                frameHeight = encodeFrameHeight
                alignWidth = encodeFrameWidth
            }
            LogUtils.d("check-video", "width:$mVideoWidth videoHeight:$mVideoHeight 字节对齐 alignWidth:${alignWidth} 字节对齐 alignHeight:${frameHeight}")
            intArrayOf(alignWidth,frameHeight)
        }else{
            intArrayOf(0,0)
        }
        return videoSize
    }

    /**
     * Copies in_h rows, skipping rows at or past out_h; each copied row takes out_w bytes from a
     * source row of in_w bytes.
     */
    private fun yuvCopy( src:ByteArray, offset:Int, in_w:Int, in_h:Int,  dest:ByteArray,  out_w:Int,  out_h:Int) {
        for (i in 0 until in_h) {
            if (i < out_h) {
                System.arraycopy(src, offset + in_w * i, dest, out_w * i, out_w)
            }
        }
    }

    /**
     * 音视频同步
     */
    private fun sleepRender() {
        // 将图像帧按照时间戳顺序播放
        val passTime = System.currentTimeMillis() - mStartTimeForSync
        val curTime = getCurTimeStamp()
        val deltaTime = curTime - passTime
        // Percent of the track played. Example: 2040 × 100 / 10000 gives 20.
        val proTime = (getCurTimeStamp() * 100 / getDuration()).toInt()
        isVideo()
        if (!mSeeking) {
            mDecodeListener?.onProgress(proTime, curTime)
        }
        if(!isVideo()) Log.e(TAG,"sleep time = $deltaTime ，curTime = $curTime ,  mStartTimeForSync = $mStartTimeForSync")
        // 对于 seek 到的帧不需要 sleep，不然 seek 的时间会很长
        if (deltaTime > 0 && !replay) {
            synchronized(nAVSyncLock) {
                try {
                    nAVSyncLock.wait(deltaTime)
                } catch (e: Exception) {
                    Log.e(TAG,"sleep time = ${e.message})")
                    Log.e(TAG, "nAVSyncLock $e")
                }
            }

        }
    }

    /**
     * notify wakes a single waiter; only the decode thread waits on this lock.
     */
    private fun notifyAVSyncLock() {
        Log.e(TAG,"sleep time notifyAVSyncLock , mStartTimeForSync = $mStartTimeForSync")
        synchronized(nAVSyncLock) {
            nAVSyncLock.notify()
            Log.e(TAG,"sleep time notify success")
        }
    }

    /**
     * 渲染
     */
    abstract fun render(
        outputBuffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo
    )

    /**
     * 结束解码
     */
    abstract fun doneDecode()

    /**
     * 释放解码器
     */
    private fun release() {
        try {
            Log.i(
                TAG,
                "解码停止，释放解码器 $this , isVideoDecode = ${isVideo()}"
            )
            // Also reached from reInitCodec, so a repair attempt leaves the state at STOP.
            mState = DecodeState.STOP
            mIsEOS = false
            try {
                mCodec?.stop()
            } finally {
                // 未启动的解码器 stop 会抛异常，仍需释放
                mCodec?.release()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 等待解码
     */
    private fun waitDecode() {
        try {
            synchronized(mLock) {
                mLock.wait()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 通知解码
     */
    protected fun notifyDecode() {
        synchronized(mLock) {
            mLock.notifyAll()
        }
    }

    /**
     * Only sets DECODING, just as goOn does; the loop is actually blocked through
     * setRunStatus(true).
     */
    override fun pause() {
        mState = DecodeState.DECODING
    }

    override fun goOn() {
        mState = DecodeState.DECODING
        notifyDecode()
    }

    override fun seekTo(pos: Long): Long {
        return 0
    }

    /**
     * Wakes both the pause wait and waitDecode so the loop can see mIsRunning is false. A pending
     * timed sync wait is not notified here and runs to its end.
     */
    override fun stop() {
        mState = DecodeState.STOP
        mIsRunning = false
        synchronized(mPauseLock) { mPauseLock.notifyAll() }
        notifyDecode()
    }

    override fun isDecoding(): Boolean {
        return mState == DecodeState.DECODING
    }

    override fun isSeeking(): Boolean {
        return mState == DecodeState.SEEKING
    }

    override fun isStop(): Boolean {
        return mState == DecodeState.STOP
    }

    override fun getWidth(): Int {
        return VideoUitls.getVideoInfo(mFilePath).videoWidth?.run { toInt() } ?: 0
    }

    override fun getHeight(): Int {
        return VideoUitls.getVideoInfo(mFilePath).videoHeight?.run { toInt() } ?: 0
    }

    override fun getDuration(): Long {
        return mDuration
    }

    /**
     * Presentation time in ms of the last dequeued output, including frames that were dropped.
     */
    override fun getCurTimeStamp(): Long {
        return mBufferInfo.presentationTimeUs / 1000
    }

    override fun getMediaFormat(): MediaFormat? {
        return mExtractor?.format
    }

    override fun getFilePath(): String {
        return mFilePath
    }

    override fun seekAndPlay(pos: Long): Long {
        return 0L
    }

    /**
     * Disables both pacing and render and returns this decoder so calls can be chained.
     */
    override fun withoutSync(): IDecoder {
        mSyncRender = false
        return this
    }
    private var seekStartTime = -1L

    /**
     * Stores the mode and flag, runs the subclass hook and wakes the pacing wait. The new
     * startTime is sought on the next iteration because replay is set.
     */
    fun setStartTime(startTime: Long,mode:Int = 0,isSyncSeekResultTime:Boolean = false) {
        mSeekMode = mode
        this.isSyncSeekResultTime = isSyncSeekResultTime
        resetPlayRangeTime()
        notifyAVSyncLock()
        this.startTime = startTime
        replay = true
    }

    /**
     * Sets a new range, clears prepared so onPrepared fires again, and resumes a paused loop so
     * the seek can happen.
     */
    fun setStartAndEndTime(startTime:Long,endTime:Long){
        this.startTime = startTime
        this.endTime = endTime
        prepared = false
        mSeeking = false
        refreshStartPlayTime()
        setRunStatus(false)
        replay = true
        notifyAVSyncLock()
    }

    /**
     * Setting replay also seeks back to startTime, not only moving the end.
     */
    fun setEndTime(endTime: Long) {
        resetPlayRangeTime()
        replay = true
        this.endTime = endTime
        notifyAVSyncLock()
    }
    /**
     * Subclass hook run by setStartTime, setEndTime and resetAndSeek.
     */
    open fun resetPlayRangeTime(){
    }

    fun setPlayListener(playListener: DecodeListener?) {
        mDecodeListener = playListener
    }

    fun setAutoReplay(autoReplay:Boolean){
        this.autoReplay = autoReplay
    }

    /**
     * Seeks inside the current range. Until a frame reaches mSeekTime, frames are dropped and no
     * progress is reported.
     */
    fun setCurrentTime(currentTime:Long){
        mSeekTime = currentTime
        mSeeking = true
        replay = true
        notifyAVSyncLock()
    }

    // 定义一个接口，用于回调解码信息
    interface DecodeListener {

        fun onData(image:Image?,byteBuffer: ByteBuffer,mBufferInfo: MediaCodec.BufferInfo){

        }

        fun startFix(){

        }

        fun onPrepared()

        fun fixComplete(newPath:String)

        fun onError(e:Exception)

        fun onSeekComplete()

        fun onSeekStart()

        fun onProgress(progress:Int,pts:Long)

        fun onSizeChange(
            hasCrop: Boolean,
            width: Float,
            height: Float,
            left: Float,
            top: Float,
            right: Float,
            bottom: Float
        ) {

        }
    }interface DecodeExtraListener {
        fun onReplay()
    }

    /**
     * Null until the codec reports INFO_OUTPUT_FORMAT_CHANGED.
     */
    fun getOutMediaFormat(): MediaFormat? {
        return mOutFormat
    }
    private var mOutFormat: MediaFormat? = null

    /**
     * Pausing records the time. Resuming wakes the loop and shifts the anchor by the paused span,
     * so frames are not rushed. Example: paused at 100000 and resumed at 103000, so the anchor
     * moves 3000 ms later.
     */
    open fun setRunStatus(pause: Boolean) {
        mIsPause = pause
        if (!pause) {
            synchronized(mPauseLock) {
                mPauseLock.notifyAll()
                val pauseTimestamp = System.currentTimeMillis() - mPausedStartTimeMills
                if (mStartTimeForSync != -1L) {
                    mStartTimeForSync += pauseTimestamp
                }
            }
        } else {
            mPausedStartTimeMills = System.currentTimeMillis()
        }
    }

    fun isPrepared():Boolean{
        return prepared
    }
    private var resetAndSeekStartTime = -1L
    /**
     * Like setStartTime, but it also clears prepared and seeking, resumes a paused loop, and by
     * default snaps startTime to the actual seek position.
     */
    fun resetAndSeek(startTime: Long, mode: Int,isSyncSeekResultTime: Boolean = true) {
        // 1. 重置 解码器
        // 2. 重置 解码器状态，设置在一开始
        // 3. 设置解码器 解码起点
        resetAndSeekStartTime = System.currentTimeMillis()
        prepared = false
        mSeeking = false
        this.startTime = startTime
        mSeekMode = mode
        this.isSyncSeekResultTime = isSyncSeekResultTime
        replay = true
        setRunStatus(false)
        notifyAVSyncLock()
        resetPlayRangeTime()
    }
    /**
     * True only after init succeeded and before the loop exited.
     */
    fun isCanReUse(): Boolean{
        return isRunningStart && !isRunningEnd
    }
}
