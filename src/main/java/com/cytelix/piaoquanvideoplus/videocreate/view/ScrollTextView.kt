/*
 * Scrolls one line of text sideways as a marquee, using a linear Scroller, and ellipsizes the text
 * when it is stopped. startScroll waits mFirstScrollDelay through a handler message and then
 * scrolls the text width over mRollingInterval. computeScroll detects each finished run and either
 * stops (once mode) or restarts with the text entering from the right edge. pauseScroll saves the
 * current x so that resumeScroll can finish the rest in proportional time. stopScroll drops any
 * pending message and returns to x 0. mPaused, mXPaused and mFirst are shared by these methods and
 * the handler.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.Scroller
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.util.LogUtils

class ScrollTextView : TextView {


    protected var TAG = this::class.java.simpleName

    /**
     * Defaults when the layout sets no value: 10000 ms per full text width and 1000 ms before the
     * first scroll.
     */
    private val ROLLING_INTERVAL_DEFAULT = 10000 * 1
    private val FIRST_SCROLL_DELAY_DEFAULT = 1000 * 1
    val SCROLL_FOREVER = 100
    val SCROLL_ONCE = 101
    private var mScroller: Scroller? = null

    private var mRollingInterval: Int = 0
    private var mScrollMode: Int = 0
    private var mXPaused:Int = 0
    private var mFirstScrollDelay:Int = 0
    /**
     * Starts true because resumeScroll only runs while paused; mFirst selects the delayed first
     * start.
     */
    private var mPaused = true
    private var mFirst = true

    var FIRST_TYPE = 1

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initView(context, attrs, defStyle)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ScrollTextView)

        mRollingInterval = a.getInt(R.styleable.ScrollTextView_rolling_interval, ROLLING_INTERVAL_DEFAULT)
        mScrollMode = a.getInt(R.styleable.ScrollTextView_scroll_mode, SCROLL_FOREVER)
        mFirstScrollDelay = a.getInt(R.styleable.ScrollTextView_first_scroll_delay, FIRST_SCROLL_DELAY_DEFAULT)

        a.recycle()
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.END
    }

    fun startScroll() {
        ellipsize = null
        mXPaused = 0
        //since we may enter start from pause
        mPaused = true
        mFirst = true
        resumeScroll()
    }

    fun resumeScroll() {

        if (!mPaused) return

        setHorizontallyScrolling(true)

        // 首次使用时创建Scroller
        if (null == mScroller) {
            mScroller = Scroller(context, LinearInterpolator())
            setScroller(mScroller)
        }
        val len = calculateScrollingLen()
        // Distance and time scale with what remains. Text of 500 px, an interval of 10000 and
        // mXPaused 200 give 300 px in 6000 ms. After a loop, mXPaused is minus the view width, so
        // a 300 px view gives 800 px in 16000 ms.
        val mXEnd = len - mXPaused
        val tmpScrollDuration = (mRollingInterval * mXEnd * 1.0 / len).toInt()

        // mPaused stays true until the handler starts this delayed scroll.
        if (mFirst) {
            val m = mHandler.obtainMessage(FIRST_TYPE)
            m.arg1 = mXEnd
            m.arg2 = tmpScrollDuration
            mHandler.sendMessageDelayed(m, mFirstScrollDelay.toLong())
            LogUtils.d(TAG,"mFirstScrollDelay=" + mFirstScrollDelay)
        } else {
            // The third argument is a distance, so the scroll ends at mXPaused + mXEnd, which is
            // the text width.
            mScroller!!.startScroll(mXPaused, 0, mXEnd, 0, tmpScrollDuration)
            invalidate()
            mPaused = false
        }

    }

    fun pauseScroll() {
        // A first scroll still waiting for its delay is dropped too.
        mHandler.removeMessages(FIRST_TYPE)
        // Without a Scroller nothing has started, so only the pending message is dropped.
        val tempScroller = mScroller ?: return
        if (mPaused) return
        mPaused = true
        mXPaused = tempScroller.currX
        tempScroller.abortAnimation()
    }


    fun stopScroll() {
        LogUtils.d(TAG,"stopScroll")
        //如果有延迟的message,清理
        mHandler.removeMessages(FIRST_TYPE)
        ellipsize = TextUtils.TruncateAt.END
        val tempScroller = mScroller ?: return
        mPaused = true
        // A zero-length scroll to 0 resets the position, and mPaused keeps computeScroll from
        // starting another loop.
        tempScroller.startScroll(0, 0, 0, 0, 0)
    }

    private fun calculateScrollingLen(): Int {
        val rect = Rect()
        val strTxt = getText().toString()
        // Measures the current text with the view's own paint; only the horizontal extent of the
        // bounds is used.
        paint.getTextBounds(strTxt, 0, strTxt.length, rect)
        return rect.width()
    }

    override fun computeScroll() {
        super.computeScroll()
        val tmpScroller = mScroller ?: return
        // The super call lets TextView apply the Scroller's current x. A finished run that was not
        // paused means the text has scrolled fully off.
        if (tmpScroller.isFinished && !mPaused) {
            if (mScrollMode == SCROLL_ONCE) {
                stopScroll()
                return
            }
            mPaused = true
            // A negative offset of one view width places the text just beyond the right edge;
            // mFirst false skips the first delay.
            mXPaused = -1 * width
            mFirst = false
            resumeScroll()
        }
    }

    val isPaused: Boolean
        get() = mPaused

    protected var mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            val what: Int?
            if (msg != null) {
                what = msg.what
            } else {
                what = null
            }
            // Starts the first scroll from mXPaused, using the distance and duration that
            // resumeScroll stored in arg1 and arg2.
            if (what != null && what == FIRST_TYPE){
                LogUtils.d(TAG,"resumeScroll")
                mScroller!!.startScroll(mXPaused, 0, msg!!.arg1, 0, msg.arg2)
                invalidate()
                mPaused = false
            }
        }
    }


    /**
     * Takes effect at the next resumeScroll, which reads it for the duration.
     */
    fun setRndDuration(duration: Int) {
        mRollingInterval = duration
    }

    fun getRndDuration(): Int {
        return mRollingInterval
    }
    /**
     * 设置滚动方式
     * @param scrollMode[.SCROLL_FOREVER]或[.SCROLL_ONCE]
     */
    fun setScrollMode(scrollMode: Int) {
        mScrollMode = scrollMode
    }

    fun getScrollMode(): Int {
        return mScrollMode
    }

    /**
     * 设置第一次滚动延迟的时间，0为没有延迟
     * @param firstScrollDelay 延迟的时间
     */
    fun setScrollFirstDelay(firstScrollDelay: Int) {
        mFirstScrollDelay = firstScrollDelay
    }

    fun getScrollFirstDelay(): Int {
        return mFirstScrollDelay
    }


    /**
     * 计算文字的长度，并且和控件的宽度进行对比。
     * @return true代表文字长度比控件长
     */
    fun isNeedScroll(width:Int): Boolean {
        // Compares against the width passed in, not the view's own width.
        val text = text.toString()
        val textWidth = paint.measureText(text)
        LogUtils.d(TAG,"isNeedScroll=" + textWidth + " width:" + width)
        return if (textWidth > width) {
            true
        } else {
            false
        }
    }

}
