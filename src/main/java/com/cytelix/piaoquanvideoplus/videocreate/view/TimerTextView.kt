/*
 * Shows short save-status messages driven by UploadEvent, then hides itself after a delay. onTips
 * sets the colour to white and picks a message by event type; error and offline outcomes then
 * switch the colour to red. Each state except start queues message 1 on the shared mHandler, and
 * that message makes the view INVISIBLE. start, tips and notNetErrorTips remove any pending
 * message 1 first, and detaching from the window drops it.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService.UploadType
import com.cytelix.piaoquanvideoplus.videocreate.service.UploadEvent
import org.jetbrains.anko.textColor

class TimerTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {
    private var TAG: String = javaClass.simpleName

    /**
     * Cancels a pending hide and queues none, so the saving text stays on screen until a later
     * event queues one.
     */
    fun start(){
        LogUtils.d(TAG, "start")
        mHandler.removeMessages(1)
        text = "自动保存中..."
        visibility = View.VISIBLE
    }

    /**
     * Does not remove an earlier pending message 1, so a hide queued before this call can fire
     * sooner than 1500 ms after it.
     */
    fun stop(){
        LogUtils.d(TAG, "stop")
        text = "内容已保存"
        visibility = View.VISIBLE
        mHandler.sendEmptyMessageDelayed(1, 1500L)
    }

    private fun tips(tips: String){
        LogUtils.d(TAG, "notNetTips")
        // A hide still pending from an earlier stop or tip would cut this one short.
        mHandler.removeMessages(1)
        textColor = Color.parseColor("#EE0051")
        text = tips
        visibility = View.VISIBLE
        mHandler.sendEmptyMessageDelayed(1, 1500L)
    }

    private fun notNetErrorTips(){
        LogUtils.d(TAG, "notNetErrorTips")
        mHandler.removeMessages(1)
        textColor = Color.parseColor("#EE0051")
        text = "内容保存失败"
        visibility = View.VISIBLE
        // The failure text gets a shorter 1000 ms delay than the 1500 ms used by stop and tips.
        mHandler.sendEmptyMessageDelayed(1, 1000L)
    }


    // Hides the view once a delayed message 1 arrives
    private val mHandler: Handler = object : Handler(){
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if(msg.what == 1){
                LogUtils.d(TAG, "View.INVISIBLE")
                visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Dropping the queued message keeps the handler from changing visibility on a view that has
     * left the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mHandler.removeMessages(1)
    }

    fun onTips(event: UploadEvent){
        // The colour is set before dispatch so the red left by an earlier error is undone for each
        // event; unlisted types keep the old text and visibility but still turn the text white.
        textColor = Color.parseColor("#FFFFFF")
        when(event.type){
            UploadType.START                  -> start()
            UploadType.STOP                   -> stop()
            UploadType.ERROR                  -> tips("同步失败:${event.errorMsg}")
            UploadType.NOT_NET_SAVE_SUCCESS   -> tips("本地内容已保存")
            UploadType.NOT_NET_SAVE_ERROR     -> notNetErrorTips()
            else -> {}
        }
    }
}
