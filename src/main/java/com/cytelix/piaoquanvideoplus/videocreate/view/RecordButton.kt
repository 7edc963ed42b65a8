/*
 * Draws a press-and-hold record button and turns its touch stream into gesture callbacks on an
 * OnGestureListener. A press queues a message that is delivered 300 ms later. A release before
 * that message is handled is reported as a click; after it, the handler has already sent onDown,
 * and the release sends onUp with a flag for whether mMinTime passed. Moves after the 300 ms mark
 * set isClose when the finger slides far enough up or left. While isDown holds, onDraw grows a
 * filled circle and then pulses its size, invalidating every frame until initState clears the
 * state.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.util.LogUtils

class RecordButton : AppCompatButton {

    private var TAG = this::class.java.simpleName

    //抬起时的状态颜色，边框颜色
    private var upColor: Int = 0

    //抬起时background半径，边框宽度
    private var upRadius: Float = 0.toFloat()

    //按下时颜色，半径
    private var downColor: Int = 0
    /**
     * Both radii stay 0 until the first layout sets them from the view width; downRadius is the
     * size the filled circle grows to.
     */
    private var downRadius: Float = 0.toFloat()

    //画笔
    private var paint: Paint? = null
    //当前背景半径
    private var currentRadius: Float = 0.toFloat()
    //当前彩环边框宽度
    private var currentStrokeWidth: Float = 0.toFloat()

    //背景半径变化速度
    private var radiusDis: Float = 0.toFloat()
    //彩环宽度变化速度
    private var strokeWidthDis: Float = 0.toFloat()
    //是否开始执行strokewidth跳动动画
    internal var changeStrokeWidth: Boolean = false
    //扩散时间是否执行strokewidth扩散
    internal var isAdd = false

    //白色环最小strokewidth
    private var minStrokeWidth: Float = 0.toFloat()
    //                                      白色环最大strokewidth
    private var maxStrokeWidth: Float = 0.toFloat()

    //是否处于录制中的标志
    var isDown: Boolean = false

    //录制取消的标志
    @Volatile
    private var isCancel: Boolean = false
    /**
     * While this message is still queued a release counts as a click, and once it is handled the
     * press counts as a recording hold.
     */
    private val HANDLE_DOWN = 0

    /**
     * The no-argument Handler binds to the constructing thread's looper; its single message tells
     * the listener that the press has become a hold.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            mOnGestureListener?.onDown()
        }
    }

    private var slideDis: Float = 0.toFloat()

    /**
     * True while the latest move counted as a slide-up or slide-left; it is passed to onUp as the
     * close flag.
     */
    var isClose = false

    /**
     * Raw screen coordinates are compared with raw move coordinates, so the swipe test does not
     * depend on the view's position.
     */
    private var downX: Float = 0.toFloat()
    private var downY: Float = 0.toFloat()

    private var mOnGestureListener: OnGestureListener? = null

    private var mDownTime = 0L

    /**
     * A press held longer than the 300 ms click window but shorter than this many milliseconds is
     * reported as too short to record.
     */
    private var mMinTime = 1000L

    private var mRecordIcon: Bitmap? = null

    constructor(context: Context) : this(context, null);

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs,0);

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        init(context,attrs,defStyleAttr);
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        LogUtils.d(TAG, "dispatchTouchEvent");
        return super.dispatchTouchEvent(event);
    }

    /**
     * The stroke starts at dp_10 and may pulse up to twice that, in steps of a quarter of dp_1;
     * radiusDis is how much the circle grows per drawn frame.
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        upColor = R.color.recordbutton_down_color
        downColor = R.color.recordbutton_down_color
        paint = Paint()
        paint!!.isAntiAlias = true
        paint!!.style = Paint.Style.STROKE
        currentStrokeWidth = resources.getDimension(R.dimen.dp_10)
        paint!!.strokeWidth = currentStrokeWidth
        slideDis = resources.getDimension(R.dimen.dp_10)
        radiusDis = resources.getDimension(R.dimen.dp_3)
        strokeWidthDis = resources.getDimension(R.dimen.dp_1)/4
        minStrokeWidth = currentStrokeWidth
        maxStrokeWidth = minStrokeWidth * 2
        mRecordIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.record_icon)

    }
    // 首次布局时计算按下、抬起时的半径
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // downRadius doubles as a first-layout flag, so the radii are computed once. For example,
        // width 200 px with a 20 px stroke gives downRadius 80 and upRadius 40.
        if (downRadius == 0f) {
            downRadius = width * 0.5f - currentStrokeWidth
            upRadius = width * 0.3f - currentStrokeWidth
        }
    }

    fun setCancel(cancel: Boolean) {
        isCancel = cancel
        // A cancel stops the recording state; clearing the cancel starts nothing.
        isDown = isDown && !isCancel
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when(event.action){
            MotionEvent.ACTION_DOWN->{
                // When the listener reports that recording is not possible, the press is consumed
                // without starting the timer or the drawing.
                if (null != mOnGestureListener && !mOnGestureListener!!.checkRecordStatus()) {
                    return true
                }

                (parent as ViewGroup).requestDisallowInterceptTouchEvent(true)
                downX = event.rawX
                downY = event.rawY
                // Starts the click window; up() treats a release while this message is pending as
                // a click.
                mHandler.sendEmptyMessageDelayed(HANDLE_DOWN,300)
                isDown = true
                isClose = false
                isCancel = false
                invalidate()
                mDownTime = System.currentTimeMillis()
            }

            MotionEvent.ACTION_MOVE -> {
                // After setCancel(true), the next move ends the gesture through up(); because
                // isCancel stays set, the later ACTION_UP is skipped.
                if (isCancel) {
                    up(event)
                    return true
                }
                // A move within the first 300 ms runs no swipe checks; the release decides
                // whether the gesture was a click.
                if (mHandler.hasMessages(HANDLE_DOWN)) {
                    return true
                }

                val moveY = event.rawY
                val moveX = event.rawX

                LogUtils.d(TAG,"downY " + downY + " moveY " + moveY + "  ")
                LogUtils.d(TAG,"downX " + downX + " moveX " + moveX + "  ")

                //向上滑动
                if (downY - moveY > height / 3 && downX - moveX < width / 2) {
                    isClose = true
                    mOnGestureListener?.moveTop(true)
                    LogUtils.d(TAG,"向上滑动取消发送 move: " + (downY - moveY))
                } else if (downY - moveY < height / 2 && downX - moveX > width / 3) {
                    isClose = true
                    mOnGestureListener?.moveLeft(true)
                    LogUtils.d(TAG,"向左滑动取消发送 move: " + (downX - moveX))
                } else {
                    mOnGestureListener?.moveTop(false)
                    isClose = false
                }
            }

            MotionEvent.ACTION_UP -> {
                LogUtils.d(TAG,"ACTION_UP " + (System.currentTimeMillis() - mDownTime) + " " + isCancel)

                // Skipped after a cancel, because the cancelling move or ACTION_CANCEL already
                // reset the state.
                if (!isCancel) {
                    up(event)
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                LogUtils.d(TAG,"ACTION_CANCEL")
                // When a parent takes the touch stream, the gesture ends with cancel() instead of
                // onClick or onUp.
                isCancel = true
                (parent as ViewGroup).requestDisallowInterceptTouchEvent(false)
                mOnGestureListener?.cancel()
                initState()
            }
        }
        return true;
    }

    private fun up(event: MotionEvent) {
        (parent as ViewGroup).requestDisallowInterceptTouchEvent(false)
        val upY = event.rawY
        val upX = event.rawX

        // A release yields exactly one outcome. If the message is still pending it is a click;
        // otherwise onUp is sent with false under mMinTime and true after it. A release at 700 ms
        // gives onUp(isClose, false).
        if (mHandler.hasMessages(HANDLE_DOWN)) {
            mOnGestureListener?.onClick()
        } else if (System.currentTimeMillis() - mDownTime < mMinTime) {
            //录制时间太短
            mOnGestureListener?.onUp(isClose, false)
        } else {
            mOnGestureListener?.onUp(isClose, true)
        }

        initState()
    }

    /**
     * Removing the pending message means a reset inside the 300 ms window also stops the late
     * onDown.
     */
    fun initState() {
        isDown = false
        changeStrokeWidth = false
        currentRadius = 0f
        currentStrokeWidth = minStrokeWidth
        mHandler.removeMessages(HANDLE_DOWN)
        invalidate()
    }

    fun setOnGestureListener(onGestureListener: OnGestureListener?) {
        this.mOnGestureListener = onGestureListener

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isDown) {
            paint?.color = ContextCompat.getColor(context, downColor)
            // Second phase: the stroke width moves by strokeWidthDis per frame and flips direction
            // only after passing a bound. The circle is filled, so the pulse shows as its radius,
            // which is width/2 minus the stroke. With width 200 and a stroke between 20 and 40 px,
            // the radius swings between about 80 and 60 px.
            if (changeStrokeWidth) {
                //strokeWidth跳动
                if (isAdd) {
                    currentStrokeWidth += strokeWidthDis
                    if (currentStrokeWidth > maxStrokeWidth) {
                        isAdd = false
                    }
                } else {
                    currentStrokeWidth -= strokeWidthDis
                    if (currentStrokeWidth < minStrokeWidth) {
                        isAdd = true
                    }
                }
                paint?.strokeWidth = currentStrokeWidth
                //固定中心圆半径，strokeWidth跳动即可
                currentRadius = width * 0.5f - currentStrokeWidth
            } else {
                //updateRadius
                if (currentRadius < downRadius) {
                    // First phase: the radius grows from 0 by radiusDis per frame. The frame after
                    // it reaches downRadius clamps it and switches to the pulse.
                    currentRadius += radiusDis
                } else if (currentRadius >= downRadius) {
                    //之后开始strokewidth累加动画
                    currentRadius = downRadius
                    isAdd = true
                    changeStrokeWidth = true
                }
            }

            val tempPaint = paint;
            if (tempPaint != null){
                tempPaint.style = Paint.Style.FILL

                canvas.drawCircle(width / 2f, height / 2f, currentRadius, tempPaint)
            }
            invalidate()
        }

    }

    /**
     * moveTop, cancel and moveLeft have empty defaults, so a listener must implement only onClick,
     * onUp, onDown and checkRecordStatus.
     */
    interface OnGestureListener{
        fun onClick();
        fun onUp(close: Boolean, isRecord: Boolean);
        fun onDown();
        fun moveTop(isClose: Boolean) {}
        fun checkRecordStatus(): Boolean;
        fun cancel() {}
        fun moveLeft(isSendShorVideo: Boolean) {}
    }

}
