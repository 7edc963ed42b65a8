package com.cytelix.piaoquanvideoplus.videocreate.record

import android.os.Handler
import android.os.Message

import com.cytelix.piaoquanvideoplus.util.LogUtils

/**
 * Ticks are driven by message 4 on mHandle, and each tick re-posts itself after delayMs. The run()
 * loop only takes mLock and plays no part in the timing.
 */
class WaveUpdateTimerutils(val delayMs: Long) : Runnable {
    override fun run() {
        while (true) {
            synchronized(mLock) {

            }
        }
    }

    private var TAG = this::class.java.simpleName
    private val mLock = Object()

    /**
     * Handler() with no Looper binds to the thread that builds this object, so that thread must
     * own a Looper.
     */
    private val mHandle = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg?.what) {
                4 -> {
                    LogUtils.d(TAG, "通知更新 $delayMs")
                    // Re-posting from inside the handler keeps the tick going until pause() or
                    // stop() removes message 4; mStartTime marks the tick for the next pause.
                    mStartTime = System.currentTimeMillis()
                    sendEmptyMessageDelayed(4, delayMs)
                }
            }
        }
    }
    private var mNextDelayTime: Long = delayMs
    private var mPauseTime: Long = 0
    private var mStartTime: Long = 0

    //0 start 1 pause 2 resume 3 llstop
    private var mStatus: Int = 0


    fun start() {
        if (mStatus == 1) {
            // Time from the last tick (or start) to the pause; the rest of the delay is waited.
            // For example, a 400 ms delay paused 300 ms after a tick resumes after 100 ms.
            val pauseDelay = mPauseTime - mStartTime
            mNextDelayTime = if (pauseDelay >= delayMs) 0L else delayMs - pauseDelay
            // Moved back by the time already waited, so a second pause before the tick counts it.
            mStartTime = System.currentTimeMillis() - pauseDelay
            resume(mNextDelayTime)
        } else {
            mStartTime = System.currentTimeMillis()
            mStatus = 0
            mHandle.sendEmptyMessageDelayed(4, delayMs)
            LogUtils.d(TAG, "start mStartTime=$mStartTime delayMs=$delayMs")
        }
    }

    /**
     * Calling pause() twice overwrites mPauseTime with the later time.
     */
    fun pause() {
        mStatus = 1
        mPauseTime = System.currentTimeMillis()
        mHandle.removeMessages(4)
        LogUtils.d(TAG, "pause mPauseTime=$mPauseTime delayMs=$delayMs")
    }

    private fun resume(delayTime: Long) {
        mStatus = 2
        mHandle.sendEmptyMessageDelayed(4, delayTime)
        LogUtils.d(TAG, "resume resume=${delayTime} delayMs=$delayMs")
    }

    /**
     * stop() sets the status to 3, so a later start() goes through the fresh-start branch and
     * waits a full delayMs.
     */
    fun stop() {
        mStatus = 3
        mHandle.removeMessages(4)
        mPauseTime = 0
        mStartTime = 0
        LogUtils.d(TAG, "stop  delayMs=$delayMs")

    }
}
