/*
 * Shows an UploadOptionsWindow popup on top of a BaseActivity that uses activity_upload_options
 * and opts out of full-screen display. The activity finishes when the popup reports that it
 * closed.
 */
package com.cytelix.piaoquanvideoplus.activity

import android.os.Bundle
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.MainActivity
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.videocreate.callback.OnPopupCloseListener
import com.cytelix.piaoquanvideoplus.videocreate.view.UploadOptionsWindow

class UploadOptionsActivity: BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_upload_options
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mainActivity = App.get().activities.find { it is MainActivity }

        UploadOptionsWindow.show(this, object : OnPopupCloseListener {
            override fun onClose() {
                finish()
            }
        })
    }

    override fun finish() {
        super.finish()
        // With zero animations, the activity disappears together with its popup, without a visible
        // transition.
        overridePendingTransition(0, 0);
    }

    override fun enableFullScreenDisplay(): Boolean = false
}
