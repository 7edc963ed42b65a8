/*
 * A timeline view for voice recording with two jobs: it draws a scrolling bar "wave" while
 * recording, and it plays back the recorded parts in sequence under a draggable progress line.
 * Playback runs in one of two modes. When the current CreatePart has a merged voice file, only
 * that one file plays. Otherwise each RecordPartVoice in the shared list plays in order, and the
 * durations of finished parts are added up so the scroll line shows the total progress. A single
 * Handler drives the whole view: it receives the player's prepared, completed and progress
 * messages, and it runs three self-rescheduling loops that startPlayWave starts and stopPlayWave
 * removes. Each wave bar carries a marker equal to the part count at the time it was drawn.
 * Selection, cutting and caching all work only on the bars of the newest marker. Those bars are
 * copied into the last part's dbDatas, so resumeDBDatas can later redraw them.
 */
package com.cytelix.piaoquanvideoplus.view

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.cytelix.core.audio.AudioUtils
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.ThreadUtils
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.VideoUitls
import com.cytelix.piaoquanvideoplus.util.getDp
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.RecordPartVoice
import com.cytelix.piaoquanvideoplus.videocreate.muxer.MP3Muxer
import com.cytelix.piaoquanvideoplus.videocreate.record.WaveUpdateTimerutils
import com.cytelix.piaoquanvideoplus.videocreate.voice.AudioPlayer
import com.cytelix.piaoquanvideoplus.videocreate.voice.AudioPlayerManager
import com.cytelix.piaoquanvideoplus.videocreate.voice.Voice
import com.cytelix.piaoquanvideoplus.view.clipview.ScrollLine
import com.cytelix.piaoquanvideoplus.view.wave.AudioRecordView
import com.cytelix.piaoquanvideoplus.view.wave.DBData
import java.io.File
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList

class WaveControlView : RelativeLayout {
    private var TAG = this::class.java.simpleName;

    /**
     * Set by handlePause and cleared by handleResume and handleStop. It lets the play button tell
     * a paused player apart from one that has never started.
     */
    @Volatile
    private var isPause = false

    private var mPlayIndex = 0

    /**
     * A pending drag position in whole seconds of the total timeline, where 0 means none. A
     * prepare message applies it and then clears it.
     */
    @Volatile
    private var mSeekValue = 0

    //背景音乐拆分的集合
    private var mPlayLists: CopyOnWriteArrayList<RecordPartVoice>? = null

    /**
     * The path most recently handed to the player. seekTo compares against it to decide between
     * seeking in place and loading a different part.
     */
    private var mCurPlayUrl = ""


    /**
     * The summed progress of the parts that have already finished, in the unit the progress
     * messages use. Progress message 3 adds the current part's progress to this to get the overall
     * position.
     */
    private var mPlayerProgress = 0L
    private var mCurPartProgress = 0L

    /**
     * The cap on total length, compared against getAllDuration()/1000. A total of 600000 therefore
     * hits the limit.
     */
    private val RECORD_MAX_TIME = 600f;
    /**
     * Amplitudes replayed in a cycle as bar heights by drawWaveLine.
     */
    private var mWaveDBV = Constants.WAVE_DBV

    private var mMediaPlay: AudioPlayer? = null

    private var mCurDB = 0;
    /**
     * Index into mWaveDBV. It wraps back to 0 after the last entry.
     */
    private var mWaveDBV_Cursor = 0;
    private var mSelectedColor = Color.parseColor("#F1B35A")

    /**
     * The width of one bar slot, taken from getDp(2f). Bar counts, scroll widths and draw
     * intervals are all multiples or divisions of this value.
     */
    private var mDelayedWaveTime = getDp(2f).toFloat();
    private var mWaveWidth = 0;
    private var mRecordForceStopCallback: (() -> Unit)? = null
    private var mTimer: WaveUpdateTimerutils? = null;

    /**
     * True between a prepare message (or a finished drag) and the next completion or seek. The
     * completion branch only advances to the next part while this is true.
     */
    @Volatile
    private var isPrepared = false
    /**
     * What-codes for the view's own loops. Codes 0, 2 and 3 are handled as completion, prepared
     * and progress from the player this handler is given to.
     */
    private var HANDLER_PCM_UPDATE = 5;
    private var HANDLER_RECORD_WAVE_PROGRESS = 6;
    private var HANDLER_RECORD_TIPS_PROGRESS = 7;

    private var count = 0;
    private var mCreatePart: CreatePart? = null

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the view. Both AudioPlayer and AudioPlayerManager receive it.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg?.what) {
                //准备播放
                2 -> {
                    LogUtils.d(TAG, "准备播放");
                    updataPlayIconStatus(true);
                    isPrepared = true;
                    //拖动状态
                    if (mSeekValue > 0) {
                        // The value is in seconds, so multiplying by 1000 gives the player a
                        // millisecond position. Clearing it afterwards stops the play button from
                        // seeking to it again.
                        mMediaPlay?.seekTo(mSeekValue * 1000)
                        mSeekValue = 0;
                    }
                }
                //播放完成
                0 -> {
                    // In merged mode there is only one file, so completion ends playback, unless a
                    // drag is pending. In list mode completion chains to the next part.
                    if (mCreatePart?.tempRecordMergedVoice != null) {
                        // 说明这个是显示的混合音乐
                        if (mSeekValue == 0) {
                            playComplete();
                        }
                    } else {
                        // Resetting isPrepared here means a second completion for the same part
                        // cannot skip a part. seekTo also clears the flag, so a completion caused
                        // by re-seeking does not advance either.
                        if (isPrepared) {
                            ++mPlayIndex;
                            mPlayerProgress += mCurPartProgress; //累加总时长
                            LogUtils.d(TAG, "HANDLER_COMPLETE mPlayerProgress " + mPlayerProgress);
                            playNext(mPlayIndex);
                            isPrepared = false
                        }
                    }
                }

                //播放进度
                3 -> {
                    // arg1 is the position within the current part. Adding mPlayerProgress gives
                    // the overall position.
                    mCurPartProgress = msg!!.arg1.toLong()

                    //自然播放进度 总进度
                    val totalProgress =
                            mPlayerProgress + mCurPartProgress
                    //进度超出总时长
                    if (totalProgress >= getAllDuration()) {
                        LogUtils.d(TAG, "播放进度 超出了播放总进度")
                        return;
                    }

                    // Example: 30000 finished, 5000 into the current part, total 90000. The call
                    // is setProgress(35, 90, 35000).
                    findViewById<ScrollLine>(R.id.scroll_line)
                            .setProgress(
                                    (totalProgress / 1000),
                                    (getAllDuration() / 1000).toInt(),
                                    totalProgress.toInt()
                            )
                    LogUtils.d(
                            TAG,
                            "播放进度 当前 " + mCurPartProgress + " 总进度" + totalProgress + " " + mPlayerProgress
                    );
                }

                HANDLER_PCM_UPDATE -> {
                    drawWaveLine()
                }

                HANDLER_RECORD_WAVE_PROGRESS -> {
                    LogUtils.d(
                            TAG,
                            " WaveCount()=${getDBData().size}/${getNeedDrawWaveCount()} 延迟=${updateWaveTime().toLong()}"
                    )
                    // Each pass draws one bar and reschedules itself one bar interval later. The
                    // loop ends on its own once the bar count exceeds the number of slots that fit
                    // in the view.
                    if (getDBData().size > getNeedDrawWaveCount()) return
                    sendEmptyMessageDelayed(
                            HANDLER_RECORD_WAVE_PROGRESS,
                            updateWaveTime().toLong()
                    )
                    drawWaveLine()
                }

                HANDLER_RECORD_TIPS_PROGRESS -> {
                    //更新提示
                    sendEmptyMessageDelayed(HANDLER_RECORD_TIPS_PROGRESS, 100)
                    // The tips loop reschedules before it checks, so after the cap is reached the
                    // callback fires again every 100 ms. This continues until stopPlayWave removes
                    // the messages.
                    if (updateTips()) {
                        mRecordForceStopCallback?.invoke()
                    }
                }
            }
        }
    }

    /**
     * Appends one white bar whose height comes from the cycled table. Its marker is the current
     * part count, or 1 while the list is null or empty; that is how later selection finds the
     * newest part's bars.
     */
    private fun drawWaveLine() {
        if (mWaveDBV_Cursor > mWaveDBV.size - 1) {
            mWaveDBV_Cursor = 0
        }
        findViewById<AudioRecordView>(R.id.pcm_wave_view)
                .update(
                        DBData(
                                mWaveDBV[mWaveDBV_Cursor],
                                Color.WHITE,
                                mPlayLists?.size?.takeIf { it != 0 } ?: 1
                        )
                )
        ++mWaveDBV_Cursor
    }


    /**
     * Posted to the main thread because it touches views and the audio focus.
     */
    private fun playComplete() {
        ThreadUtils.runMainThread {
            updataPlayIconStatus(false);
            LogUtils.d(TAG, "mPlayerProgress " + mPlayerProgress)
            initScrollLine()
            releaseAudioFocus();
        }
    }

    /**
     * 播放下一个
     * @param index Int
     */
    private fun playNext(index: Int, seekValue: Long? = 0) {
        // The bounds check uses index, but the lookup below reads mPlayIndex. Every caller keeps
        // the two equal: the completion branch passes mPlayIndex, and the others set mPlayIndex to
        // 0 before passing 0. seekValue is in player milliseconds, and null or 0 means play from
        // the start.
        if (mMediaPlay == null) {
            initAudioPlayer()
        }
        //说明是编辑视频
        if (mCreatePart != null) {
            if (mCreatePart?.tempRecordMergedVoice != null) {
                //说明是结束了的
                if (index >= 1) {
                    // In merged mode index 1 means the single file has finished. Everything is
                    // reset and the player is released, so the next play builds a new one.
                    ThreadUtils.runMainThread {
                        updataPlayIconStatus(false);
                        mPlayIndex = 0;
                        mPlayerProgress = 0L;
                        LogUtils.d(TAG, "mPlayerProgress " + mPlayerProgress)
                        initScrollLine()
                        releaseAudioFocus();
                        mMediaPlay?.stop();
                        mMediaPlay = null;
                    }
                    return;
                }
                //只播放 合成的 背景音乐
                //获取最新的合成的背景音乐
                if (!File(mCreatePart?.tempRecordMergedVoice?.path).exists()) return;
                // The player is started before the seek is applied. A missing file returns
                // silently and leaves the icon as it was.
                mMediaPlay?.playUrl(mCreatePart?.tempRecordMergedVoice?.let { it.path })
                mCurPlayUrl = mCreatePart?.tempRecordMergedVoice?.path ?: ""
                //seek到当前时间
                if (seekValue == 0L || seekValue == null) return;

                mMediaPlay?.seekTo(seekValue.toInt())
                return;
            }
        }

        //判断是否大于lists当前的长度

        if (index >= (mPlayLists?.size ?: 0)) {
            // Running past the last part resets the index, the accumulated progress and the scroll
            // line, then releases the player.
            ThreadUtils.runMainThread {
                updataPlayIconStatus(false);
                mPlayIndex = 0;
                mPlayerProgress = 0L;
                LogUtils.d(TAG, "mPlayerProgress " + mPlayerProgress)
                initScrollLine()
                releaseAudioFocus();
                mMediaPlay?.stop();
                mMediaPlay = null;
            }
            return;
        }
        //获取Lists 中的item
        val voice = mPlayLists?.get(
                mPlayIndex
        )
        // A null path or a missing file stops the chain here without resetting state.
        val path = voice?.path;
        if (path == null || !File(path).exists()) return;

        mMediaPlay?.playUrl(path)
        mCurPlayUrl = path
        if (seekValue == 0L || seekValue == null) return;
        mMediaPlay?.seekTo(seekValue.toInt())

    }


    //恢复绘制
    fun resumeDBDatas() {
        //重置宽度
        findViewById<AudioRecordView>(R.id.pcm_wave_view).recreate()
        //如果有可播放的item，显示进度条和文字
        val hasBgMusic = mPlayLists?.size ?: 0 > 0;
        // Only the last part's dbDatas are replayed, because inCacheDBData stores the entire bar
        // list there. Bars without an oldHeight get a random height from 0 to 29999.
        if (hasBgMusic) {
            //显示wave 以及字段
            mPlayLists?.apply {
                (mPlayLists?.size ?: 0).let { this[it - 1] }
                    .let {
                        it.dbDatas?.forEach { scrollTransformLineBean ->
                            scrollTransformLineBean.fft =
                                scrollTransformLineBean.oldHeight ?: Random().nextInt(30000)
                            findViewById<AudioRecordView>(R.id.pcm_wave_view).update(
                                scrollTransformLineBean
                            )
                        }
                    }
            }
            showScrollLine(true)
        }
        //页面更新：时间，滑动条宽度和进度
        updateRecordTime()
        changeRecordProgress()
        updateScrollLine()
        // Posted so that it runs after layout, when the scroll line has its size.
        findViewById<ScrollLine>(R.id.scroll_line)
            ?.post(object : Runnable {
                override fun run() {
                    initScrollLine()
                }
            })
    }

    /**
     * 加载数据
     * @param createPart CreatePart
     */
    fun initWaveData(createPart: CreatePart) {
        // The part must be set before resumeDBDatas runs, so that playback and merge logic see it.
        mCreatePart = createPart
        resumeDBDatas()
    }

    constructor(context: Context?) : this(context, null) {

    }

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0) {

    }

    /**
     * Resets the line to position 0, with the maximum given in whole seconds of getAllDuration.
     */
    fun initScrollLine() {
        findViewById<ScrollLine>(R.id.scroll_line).setProgress(
            0L,
            (getAllDuration() / 1000).toInt(),
            0
        )
    }

    /**
     * The displayed time is capped at the limit. Example: a total of 700000 gives 700 ≥ 600, so
     * 600000 is formatted instead.
     */
    private fun updateRecordTime() {
        val allDuration = getAllDuration()
        val allAudioDuration =
            getAllAudioDuration((if ((allDuration / 1000) >= RECORD_MAX_TIME) (RECORD_MAX_TIME * 1000).toLong() else allDuration).toInt())
        findViewById<TextView>(R.id.tv_record_time).text = allAudioDuration
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
    }

    /**
     * Runs for every constructor, because each one ends at the three-argument super call.
     */
    init {
        init(context)
    }

    /**
     * Inflates the layout into this view first, because both setup calls look up child views by
     * id.
     */
    fun init(context: Context?) {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_video_create_voice_wave_control_view, this)
        initClickHandle()
        initScrollListener()
    }

    /**
     * onStartProgress fires while dragging. It updates the seek label and stores the drag
     * position, and it seeks at once only when a player exists and reports playing, or reports
     * null.
     */
    private fun initScrollListener() {
        findViewById<ScrollLine>(R.id.scroll_line).addOnScrollProgressCallback(object :
            ScrollLine.OnScrollLineListener {
            override fun onStartProgress(progress: Int) {
                //获取总时长

                val duration = getAllDuration()
                // The drag value is treated as milliseconds. Example: 75400 is clamped to the
                // total, shown as 75400, and stored as seekValue 75.
                val range = Utils.range(progress.toFloat(), 0f, duration.toFloat())
                LogUtils.d(
                    TAG,
                    "进度：$progress range:$range " + duration + " " + Voice.formatVoiceDuration(duration.toInt())
                )

                //超过最大录制时长时显示最大值
                if (range / 1000 >= RECORD_MAX_TIME) {
                    // Past the cap the label is frozen at the maximum, while mSeekValue still gets
                    // the real position.
                    findViewById<ScrollLine>(R.id.scroll_line).updateSeekText(
                        Voice.formatVoiceDuration(
                            (RECORD_MAX_TIME * 1000).toInt()
                        )
                    )
                } else {
                    findViewById<ScrollLine>(R.id.scroll_line).updateSeekText(
                        Voice.formatVoiceDuration(
                            range.toInt()
                        )
                    )
                }

                //播放 ：计算每个播放点在时间的位置

                val seekValue = range.toInt() / 1000
                mSeekValue = seekValue

                if (mMediaPlay != null && mMediaPlay?.isPlaying() != false) {
                    seekTo(seekValue)
                }
            }

            override fun onUp() {
                // Lifting the finger re-arms completion handling, which seekTo disabled.
                isPrepared = true
            }

        })
    }

    /**
     * @param to 具体播放的时间
     */
    fun seekTo(to: Int) {
        // to is in seconds of the whole timeline. Clearing isPrepared keeps a completion caused by
        // the jump from advancing mPlayIndex.
        isPrepared = false
        //说明是视频编辑
        if (mCreatePart != null) {
            // In merged mode the seconds map straight onto the one file. The method returns here
            // whether or not the path is empty.
            if (mCreatePart?.tempRecordMergedVoice != null) {
                if ((mCreatePart?.tempRecordMergedVoice?.path?.length
                        ?: 0) > 0
                ) {
                    mPlayIndex = 0;
                    if (mMediaPlay == null) {
                        initAudioPlayer();
                        playNext(mPlayIndex, to * 1000L);
                    } else {
                        playNext(0, to * 1000L);
                    }
                    isPrepared = true;

                }
                return;
            }
        }
        //由position 所在的时间点 找到所在的具体位置
        val findSeekValues = findSeekValues(to.toLong())
        LogUtils.d(TAG, "找到了对应的 seek 的点：$findSeekValues");
        mPlayIndex = findSeekValues.index ?: 0

        // The same file can be seeked in place, and the pending value is dropped. A different file
        // is loaded with the part-relative offset, and mSeekValue stays set for the prepare
        // handler.
        if (findSeekValues.path == mCurPlayUrl) {
            mMediaPlay?.seekTo(findSeekValues.seekValue.toInt() * 1000)
            mSeekValue = 0
        } else {
            playNext(mPlayIndex, findSeekValues.seekValue * 1000)
        }

    }

    //一次推算 加到一起看看时间是否超过 每一首 音乐的时长
    /**
     * @param value 当前播放的时间 外部时间
     * 内部时间
     */
    private fun findSeekValues(value: Long): SeekValue {
        // Walks the parts in order, adding each duration in seconds until the running total
        // reaches value. It returns the part, the offset within it and its index, and sets
        // mPlayerProgress to the time before that part. If value lies beyond the end, it returns
        // the last part with its full duration as the offset.
        var result = SeekValue("", 0);

        var curDuration = 0L;
        var totalTime = 0L; //总的时间

        var index = 0;
        mPlayLists?.forEach continuing@{
            val millisecond = if (it.duration > 0L) {
                it.duration
            } else {
                VideoUitls.getDuration(it.path)
            }
            // Example: parts of 30 s and 45 s, value 50. Part 0 falls short, so the total becomes
            // 30. Part 1 gives 75 ≥ 50, so mPlayerProgress = 30000 and the offset is 50 - 30 = 20.
            curDuration = millisecond / 1000000 // 秒
            LogUtils.d(TAG, "path:${it.path}：duration$curDuration")
            //如果当前播放时间 大于第一首音乐 看seek的点是否在一首里边
            // 根据当前时间 逆推  value 在那里
            if (index == 0 && curDuration > value) {
                // The value lies inside the first part, so nothing has been played before it.
                mPlayerProgress = 0L
                return SeekValue(it.path, value, index, curDuration)
            }
            // 相加之后 大于拖动的 seek点
            if ((totalTime + curDuration) >= value) {
                //保存进度
                // 判断是否大于0
                if (mPlayerProgress > 0 || index > 0) {
                    // Shifts the finished-parts base to the start of the chosen part, so later
                    // progress messages show the right total.
                    mPlayerProgress = totalTime * 1000
                    //因为当前时间 是在 当前的音频之外拖动所以修正

                }

                // 判断如果 总时间-当前时间总数 大于当前音频长度，那么说明距离当前音频结束较近
                val seekValue = if (((totalTime + curDuration) - value) >= curDuration) {
                    curDuration - 1
                } else {
                    value - totalTime
                }
                LogUtils.d(
                    TAG,
                    "findSeekValues mPlayerProgress= ${mPlayerProgress} ${totalTime} index=$index value= $value seek=${seekValue} curDuration=$curDuration"
                )
                return SeekValue(it.path, seekValue, index, curDuration)
            } else {
                // Records the part just passed as the fallback result, for when no part reaches
                // value.
                totalTime += curDuration;
                result.path = it.path
                result.seekValue = curDuration
                result.index = index;
            }
            LogUtils.d(TAG, "findSeekValues 没有 seek 到点 ~")
            ++index;

        }
        return result;
    }

    //获取 波浪的的宽度
    private fun getWaveWidth(function: () -> Unit) {
        // Reads the wave view's width. If layout has not happened yet, it retries once after
        // layout. If the width is still 0 then, the callback is dropped.
        mWaveWidth = findViewById<AudioRecordView>(R.id.pcm_wave_view).width
        if (mWaveWidth == 0) {
            findViewById<AudioRecordView>(R.id.pcm_wave_view).post(object : Runnable {
                override fun run() {
                    mWaveWidth = findViewById<AudioRecordView>(R.id.pcm_wave_view).width
                    // The callback depends on a nonzero width, because updateWaveTime divides by a
                    // count derived from it.
                    if (mWaveWidth != 0) {
                        function();
                        LogUtils.d(
                            TAG,
                            "更新延迟时间:${updateWaveTime()} mWaveWidth${mWaveWidth} ${mDelayedWaveTime}"
                        )

                    }
                }
            })

        } else {
            LogUtils.d(TAG, "更新延迟时间:${updateWaveTime()} mWaveWidth${mWaveWidth} ${mDelayedWaveTime}")
            function()
        }
    }


    /**
     * Any old player is stopped before replacement, so two players never feed the same handler.
     */
    private fun initAudioPlayer() {
        mMediaPlay?.let {
            it.stop()
            mMediaPlay = null
        }
        mMediaPlay = AudioPlayer(context, mHandler);
    }

    private fun initClickHandle() {
        findViewById<RelativeLayout>(R.id.ll_play).setOnClickListener {
            handleAudioPlayer()
        }
    }

    /**
     * 播放
     */
    private fun handleAudioPlayer() {
        // A pending drag position takes priority: pressing play seeks to it; a seek done in place
        // clears it and the press goes on to pause or resume.
        if (mSeekValue > 0) {
            seekTo(mSeekValue);
            if (mSeekValue > 0) return
        }
        //判断是否播放中
        if (handlePause()) return;
        //申请播放焦点
        registerAudioFocus();
        if (handleResume()) return;
        // Neither a pause nor a resume applied, so playback starts fresh from part 0.
        updataPlayIconStatus(true);
        mPlayIndex = 0;
        playNext(0)
    }

    /**
     * 恢复播放
     * @return Boolean
     */
    fun handleResume(): Boolean {
        // Returns true when it handled the press, so the caller does not also start playback from
        // part 0.
        if (isPause) {
            updataPlayIconStatus(true);
            mMediaPlay?.resume();
            isPause = false;
            return true
        }
        return false
    }

    /**
     * 暂停播放
     * @return Boolean
     */
    fun handlePause(): Boolean {
        // Also gives up audio focus. The focus-loss callback calls this same method.
        if (mMediaPlay != null && mMediaPlay?.isPlaying() == true) {
            updataPlayIconStatus(false);
            mMediaPlay?.pause();
            isPause = true;
            releaseAudioFocus();
            return true
        }
        return false
    }

    /**
     * 停止播放
     * 释放播放器
     */
    fun handleStop() {
        // Acts only on a playing or paused player. After this, the next play creates a new
        // AudioPlayer.
        if (mMediaPlay != null && (mMediaPlay?.isPlaying() == true || isPause)) {
            mMediaPlay?.stop()
            mMediaPlay = null;
            isPause = false
            updataPlayIconStatus(false)
        }
    }

    /**
     * 是否展示滑动条
     * @param isShow Boolean
     */
    fun showScrollLine(isShow: Boolean) {
        // GONE rather than INVISIBLE, so the line takes no space when hidden.
        val line = findViewById<ScrollLine>(R.id.scroll_line)
        line.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * The list is kept by reference, so parts the caller adds later change the durations, markers
     * and play order seen here.
     */
    fun setDataSource(lists: CopyOnWriteArrayList<RecordPartVoice>) {
        // 设置数据 --- 特别注意：引用
        mPlayLists = lists;
        //一次性将所有的音乐给加载
        AudioPlayerManager.getInstance(context)?.clearAll();
        // The manager is cleared first, so only this list's paths stay registered with the
        // handler.
        mPlayLists?.forEach {
            // 往单例添加音乐文件
            AudioPlayerManager.getInstance(context)?.setDataSource(it.path, mHandler)
        }

    }

    /**
     * 开始截取wave
     * 来表明录音开始
     */
    fun startPlayWave() {
        // Starts recording display. Selections are cleared first, so new bars do not inherit a
        // selected colour.
        forceRecover()

        getWaveWidth {
            // The timer is created once, with a period computed without per-part padding. Later
            // calls only restart it.
            if (mTimer == null) {
                //实例化对象，传入时间波纹传递的时间
                mTimer = WaveUpdateTimerutils(updateWaveTime(0f).toLong());
            }
            mTimer?.start();
        }


        // Removing before sending ensures only one PCM update message is queued.
        mHandler.removeMessages(HANDLER_PCM_UPDATE)
        mHandler.sendEmptyMessage(HANDLER_PCM_UPDATE)
        mHandler.obtainMessage(HANDLER_RECORD_WAVE_PROGRESS).sendToTarget();
        mHandler.obtainMessage(HANDLER_RECORD_TIPS_PROGRESS).sendToTarget()
        // Any playback is stopped and the line is reset, because recording changes the total
        // length.
        handleStop();
        initScrollLine()
    }

    //更新 waveline 的时间
    fun updateWaveTime(): Int {
        // The milliseconds per bar that spread 600 s across the available slots. Example: if the
        // width is 600 px, a slot is 6 px and there are 2 parts, the count is (600 - 12)/6 = 98,
        // giving 6122 ms. A zero count yields a float infinity, which toInt turns into
        // Int.MAX_VALUE rather than throwing.
        try {
            return (RECORD_MAX_TIME / getNeedDrawWaveCount() * 1000).toInt()
        } catch (e: Exception) {
            LogUtils.d(TAG, "updateWaveTime 出错了~ " + e.message);
        }
        return 5;
    }

    //更新波浪线的时间
    fun updateWaveTime(padding: Float): Float {
        // The same formula with explicit padding. startPlayWave passes 0, so no space is reserved
        // for part gaps.
        return RECORD_MAX_TIME / getNeedDrawWaveCount(padding) * 1000;
    }


    //有效需要绘制的个数
    fun getNeedDrawWaveCount(padding: Float = ((mPlayLists?.size ?: 0) * mDelayedWaveTime)): Float {
        // The padding defaults to one slot per part, which leaves room for the separator bars.
        return (mWaveWidth - padding) / mDelayedWaveTime
    }

    //真是已经绘制的个数
    private fun alreadyExisting(): Float {
        // The pixel width covered by the bars drawn so far.
        return if (findViewById<AudioRecordView>(R.id.pcm_wave_view).getDBData().size == 0) {
            0f
        } else {
            (findViewById<AudioRecordView>(R.id.pcm_wave_view).getDBData().size * mDelayedWaveTime)
        }
    }

    fun updataPlayIconStatus(isPlay: Boolean) {
        findViewById<ImageView>(R.id.play_icon_status).setImageResource(if (isPlay) R.mipmap.audio_play_icon else R.mipmap.audio_stop_icon)
    }

    // 暂停录音仅仅展示播放标志 ，不展示播放控制
    fun updataPlayViewShowStatus(isShow: Boolean) {
        findViewById<RelativeLayout>(R.id.ll_play).visibility =
                if (isShow) View.VISIBLE else View.INVISIBLE;

    }

    /**
     * Stops the recording display. With record true, it first appends a transparent separator bar,
     * so the next part's bars stay visually apart. It then caches the bars and pauses the timer.
     */
    fun stopPlayWave(record: Boolean) {
        mCurDB = 0;
        mHandler.removeMessages(HANDLER_PCM_UPDATE)
        //判空 是否记录绘制
        if (record) {
            updateStopWave();
        }
        updateRecordTime()
        LogUtils.d(
                TAG,
                "波浪线的宽 ${findViewById<AudioRecordView>(R.id.pcm_wave_view).getDBData().size}"
        )
        updateScrollLine()
        mHandler.removeMessages(HANDLER_RECORD_WAVE_PROGRESS);
        mHandler.removeMessages(HANDLER_RECORD_TIPS_PROGRESS);

        inCacheDBData()
        // 暂停定时器
        mTimer?.pause()
    }

    /**
     * 即将更新的dbdata 全部保存一份
     */
    private fun inCacheDBData() {
        // Replaces the last part's dbDatas with the current bar list. That single list is what
        // resumeDBDatas replays, so every edit method calls this after changing bars.
        var cpDBDatas: MutableList<DBData>? = null;
        if (mPlayLists != null && (mPlayLists?.size ?: 0) > 0) {
            cpDBDatas = mPlayLists?.run {
                (mPlayLists?.size ?: 0).let { this[it - 1] }
                    .dbDatas
            }
            cpDBDatas?.apply {
                clear();
                addAll(getDBData())
            }
        }
    }

    /**
     * 更新 滑动条的宽度
     */
    fun updateScrollLine() {
        //真实有效宽度
        var virtualWidth = if (findViewById<AudioRecordView>(R.id.pcm_wave_view).getDBData().size == 0) {
            mDelayedWaveTime
        } else {
            (findViewById<AudioRecordView>(R.id.pcm_wave_view).getDBData().size + 1) * mDelayedWaveTime
        }
        LogUtils.d(TAG, "updateScrollLine 初始 width=$virtualWidth")


        //有分段时减去一个间隔
        if ((mPlayLists?.size ?: 0) >= 1) {
            // Example: 10 bars at 6 px give (10 + 1) × 6 = 66, and with at least one part the
            // result is 60. The line itself is as wide as the wave view, and at least 40dp.
            virtualWidth -= mDelayedWaveTime;
        }
        LogUtils.d(TAG, "updateScrollLine 校正 width=$virtualWidth")

        //滑动条宽度，最小40dp
        val parentWidth = findViewById<AudioRecordView>(R.id.pcm_wave_view).width.let {
            if (it <= getDp(40)) getDp(40) else it
        }
        val layoutParams = findViewById<ScrollLine>(R.id.scroll_line).layoutParams as FrameLayout.LayoutParams
        layoutParams.width = parentWidth;
        findViewById<ScrollLine>(R.id.scroll_line).layoutParams = layoutParams
        findViewById<ScrollLine>(R.id.scroll_line).setMaxWidth(virtualWidth.toInt())

    }


    /**
     * Adds a separator only when the last bar is not already transparent (Color.TRANSPARENT is 0).
     * Repeated stops therefore add one gap rather than several.
     */
    private fun updateStopWave(index: Int? = getDBDataMarker()) {
        if (findViewById<AudioRecordView>(R.id.pcm_wave_view).getDBData().size > 0) {
            val lastColor =
                    findViewById<AudioRecordView>(R.id.pcm_wave_view).getDBData()[findViewById<AudioRecordView>(
                            R.id.pcm_wave_view
                            ).getDBData().size - 1].color
            if (lastColor == null || lastColor != 0) {
                findViewById<AudioRecordView>(R.id.pcm_wave_view).update(
                        DBData(
                                Random().nextInt(25000),
                                Color.TRANSPARENT,
                                index
                        )
                )
            }
        }
        LogUtils.d(TAG, "updateStopWave");
    }

    /**
     * Empties the wave, then recomputes the scroll width and time label from the empty state.
     */
    fun dbClear() {
        findViewById<AudioRecordView>(R.id.pcm_wave_view).recreate()
        updateScrollLine()
        changeRecordProgress()
    }

    /**
     * Only the callback is used elsewhere; the tips loop invokes it once the time cap is reached.
     */
    fun setPCMData(db: Int, recordForceStopCallback: () -> Unit) {
        mCurDB = db;
        mRecordForceStopCallback = recordForceStopCallback
        if (mWaveWidth == 0) {
        }
    }

    //更新提示描述
    private fun updateTips(): Boolean {
        // Returns true when the total reaches 600 s, and in that case leaves the label unchanged.
        // Below the cap it refreshes the label and returns false.
        val timeMillis = getAllDuration()
        val allAudioDuration = getAllAudioDuration(
                timeMillis.toInt()
        )
        val takeTime = timeMillis / 1000L

        LogUtils.d(
                TAG,
                "更新延迟时间:${updateWaveTime()} mWaveWidth${mWaveWidth} ${mDelayedWaveTime} ${timeMillis}"
        )
        if (takeTime >= RECORD_MAX_TIME) {
            return true;
        } else {
            //时间更新
            findViewById<TextView>(R.id.tv_record_time).text = allAudioDuration;
        }
        return false
    }

    //获取dbData
    fun getDBData() = findViewById<AudioRecordView>(R.id.pcm_wave_view).getDBData();
    /**
     * The marker the newest bars carry: the part count, or 1 for a null or empty list.
     * drawWaveLine uses the same value.
     */
    fun getDBDataMarker(): Int = mPlayLists?.let {
        if (mPlayLists?.size != 0)
            mPlayLists?.size!!
        else 1
    } ?: 1

    private fun getAllAudioDuration(timeMillis: Int): CharSequence {

        return Voice.formatVoiceDuration(timeMillis)
    }

    /**
     * Sums each part's stored duration, or the probed duration when the stored one is 0, and
     * divides the sum by 1000. A positive result under 1000 is raised to 1000. Example: 450000 →
     * 450 → 1000. 3500000 → 3500. An empty list → 0.
     */
    private fun getAllDuration(): Long {
        var allCount: Long = 0
        mPlayLists?.forEach {
            allCount += if (it.duration > 0) it.duration else VideoUitls.getDuration(it.path)
        }
        //转化为毫秒
        LogUtils.d(TAG, "getAllDuration $allCount")
        return (allCount / 1000).takeIf { it in 1..999 }?.let { 1000L } ?: (allCount / 1000)

    }

    //音乐是否 超过最大值
    fun isMaxRecordMp3Time(): Boolean {
        // Uses the same 600 s threshold as the time label and the tips loop.
        val allDuration = getAllDuration()
        if ((allDuration / 1000) >= RECORD_MAX_TIME) {
            return true
        } else {
            return false
        }
    }

    //删除选中区域
    fun delPreDBData() {
        // Deletes only the selected bars of the newest marker. Earlier parts cannot be removed
        // here.
        val dbData = findViewById<AudioRecordView>(R.id.pcm_wave_view).getDBData()
        val allSelected = findSelected(dbData)
        dbData.removeAll(allSelected)
        findViewById<AudioRecordView>(R.id.pcm_wave_view).invalidate()
        // 每添加一个，相应的 提示信息 跟着变化
        updateScrollLine()
        handleStop()
        changeRecordProgress()
        // 当前进度校正
        initScrollLine()
        // Re-merges when a CreatePart is loaded, because the recorded content changed.
        mCreatePart?.let { recordComplete(it) } ?: run {

        }
        inCacheDBData()
    }

    //改变 录制时长，以及进度条
    fun changeRecordProgress() {
        ThreadUtils.runMainThread {
            updateRecordTime();
        }

    }

    /**
     * 剪切选中区域
     */
    fun removePreRecord(function: () -> Unit) {
        //判断是否已选中区域
        val dbData = findViewById<AudioRecordView>(R.id.pcm_wave_view).getDBData()
        // Works in two steps. The first call marks every bar of the newest marker as selected and
        // recolours the visible ones. A later call, finding them selected, runs function instead.
        val selected = findSelected(dbData);
        if (selected.isNotEmpty()) {
            //已经选中区域
            function()
        } else {
            //判断是否超出了播放的 播放器列表个数决定
            val currentItems = dbData.filter { it.marker == mPlayLists?.size }
            // Transparent separator bars keep colour 0 but are still marked selected, so a delete
            // removes them as well.
            currentItems.forEach {
                if (it.color != 0)
                    it.color = mSelectedColor
                it.isSelected = true
            }
        }
        findViewById<AudioRecordView>(R.id.pcm_wave_view).invalidate()
        inCacheDBData()
    }

    //强制删除选中区域
    fun forcePreDelete() {
        // Removes every bar of the newest marker without checking selection, then follows the same
        // refresh and re-merge steps as delPreDBData.
        val dbData = findViewById<AudioRecordView>(R.id.pcm_wave_view).getDBData()
        //判断是否超出了播放的 播放器列表个数决定
        val currentItems = dbData.filter { it.marker == mPlayLists?.size }

        currentItems.forEach {
            it.isSelected = true

        }
        dbData.removeAll(currentItems);
        findViewById<AudioRecordView>(R.id.pcm_wave_view).invalidate()
        // 每添加一个，相应的 提示信息 跟着变化
        updateScrollLine()
        handleStop()
        changeRecordProgress()
        //当前进度校正
        initScrollLine()
        mCreatePart?.let { recordComplete(it) } ?: run {

        }

        inCacheDBData()
    }

    /**
     * Returns the bars that are selected and carry the given marker. The default marker is the
     * current part count, which may be null.
     */
    private fun findSelected(dbData: ArrayList<DBData>, size: Int? = mPlayLists?.size): ArrayList<DBData> {
        val needDelItems = ArrayList<DBData>();
        dbData.forEach {
            // 选中的
            if (it.isSelected == true) {
                //当前 波形不足个数
                if (it.marker == size) {
                    needDelItems.add(it);
                }
            }
        }
        return needDelItems

    }

    /**
     * All selected bars, whatever their marker.
     */
    fun findSelected() = findViewById<AudioRecordView>(R.id.pcm_wave_view).getDBData()
        .filter { it.isSelected == true } as ArrayList<DBData>


    /**
     * 恢复所有的选中 不判断当前个数 --- 保证不会附着继承当前的样式
     */
    fun forceRecover() {
        // Clears selection on every marker. Only bars showing the selection colour are turned back
        // to white, so transparent separators keep their colour.
        findSelected().forEach {
            if (it.color == mSelectedColor && it.color != 0) {
                it.color = Color.WHITE
            }
            it.isSelected = false
        }
        findViewById<AudioRecordView>(R.id.pcm_wave_view).invalidate()
        inCacheDBData()
    }

    /**
     * 恢复当前的选中
     */
    fun recover() {
        val dbData = findViewById<AudioRecordView>(R.id.pcm_wave_view).getDBData()
        // Like forceRecover, but only for the newest marker, and without caching afterwards.
        findSelected(dbData, mPlayLists?.size ?: 0).forEach {
            if (it.color == mSelectedColor && it.color != 0) {
                it.color = Color.WHITE
            }
            it.isSelected = false
        }
        findViewById<AudioRecordView>(R.id.pcm_wave_view).invalidate()
    }

    //申请音频焦点
    private fun registerAudioFocus() {
        // Of the four callbacks, only the second, logged as focus lost, pauses playback. The
        // others only log.
        AudioUtils.requestAudioFocus(
                context,
                { LogUtils.d(TAG, "获得了焦点") },
                {
                    LogUtils.d(TAG, "失去了焦点")
                    handlePause();
                },
                {
                    LogUtils.d(
                            TAG,
                            " 短暂的失去音频焦点，停止所有的音频播放"
                    )
                },
                {
                    LogUtils.d(
                            TAG,
                            "临时性失去了音频焦点，可以播放，允许低音量播放"
                    )
                }
        );
    }

    /**
     * 释放焦点
     */
    private fun releaseAudioFocus() {
        // Called on pause and when playback ends, pairing with registerAudioFocus on play.
        AudioUtils.abandonAudioFocus();
    }

    //================音频合并=======================

    /**
     * @param currentPart list
     * 合成
     */
    fun recordComplete(currentPart: CreatePart) {
        // Stores the part so playNext and seekTo switch to merged mode once a merged voice exists.
        mCreatePart = currentPart;
        LogUtils.d(TAG, "开始合并 ---")
        // Except for status 5, the old merged voice is cleared first. While an asynchronous merge
        // is running, playback and seeking therefore fall back to the part list.
        if (currentPart.recordVoiceStatus != 5) currentPart.tempRecordMergedVoice = null;
        mergeMp3(currentPart, {
            currentPart.tempRecordMergedVoice = it;
            LogUtils.d(TAG, "合并结束--- ${currentPart.tempRecordMergedVoice}");
        });
        // Refreshes the time label and scroll width, which depend on getAllDuration.
        ThreadUtils.runMainThread {
            updateRecordTime()
            updateScrollLine()
        }
    }


    /**
     * Produces the merged voice through the callback: a single part is used as is, and several
     * parts go through MP3Muxer, whose result arrives later.
     */
    private fun mergeMp3(createPart: CreatePart, callback: (RecordPartVoice?) -> Unit) {
        // Status 5 reuses the existing merged voice, which recordComplete keeps for it.
        if (createPart.recordVoiceStatus == 5) {
            callback(createPart.tempRecordMergedVoice)
        } else {
            if (createPart.recordVoiceParts.size == 1) {
                //只有一个 就不要合并了，直接
                callback(createPart.recordVoiceParts[0])

            } else {
                // The merge is asynchronous, so tempRecordMergedVoice is only set when this
                // callback runs.
                MP3Muxer().asyncMergeAudio(3, createPart.recordVoiceParts) { _, mergedVoice ->
                    callback(mergedVoice)
                }
            }
        }

    }

}
