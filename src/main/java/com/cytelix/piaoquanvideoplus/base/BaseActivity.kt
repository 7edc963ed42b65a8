/*
 * Base for the app's screens. onCreate applies the window flags a subclass asks for through its
 * hooks, then sets the layout from getLayoutId, so subclasses find their views after calling
 * super.onCreate. It tracks whether the screen is resumed and holds one lazily made waiting
 * dialog. On destroy it dismisses that dialog and clears mRxManager.
 */
package com.cytelix.piaoquanvideoplus.base

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.cytelix.module.http.http.RxManager

abstract class BaseActivity : AppCompatActivity() {
    val TAG: String = javaClass.simpleName

    val mRxManager = RxManager()

    var isResume = false
        private set

    private var resumedOnce = false

    abstract fun getLayoutId(): Int

    open fun enableFullScreenDisplay() = false

    open fun isStatusBarLightMode() = false

    /**
     * Called on every resume but the first.
     */
    open fun onNotFirstResume() {}

    /** The screen stays on while this page shows. */
    open fun keepScreenOn() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (enableFullScreenDisplay()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        if (isStatusBarLightMode()) {
            // This assignment replaces any other system UI flags already set on the decor view.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        if (keepScreenOn()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        setContentView(getLayoutId())
    }

    override fun onResume() {
        super.onResume()
        isResume = true
        // resumedOnce is set only after the check, so the first resume skips onNotFirstResume.
        if (resumedOnce) onNotFirstResume()
        resumedOnce = true
    }

    override fun onPause() {
        super.onPause()
        isResume = false
    }

    private var loadingDialog: ProgressDialog? = null

    /**
     * Shows or hides the screen's waiting dialog.
     */
    fun showLoadingDialog(show: Boolean) {
        if (show) {
            // Made once and reused. Back does not cancel it, so it stays until
            // showLoadingDialog(false).
            if (loadingDialog == null) loadingDialog = ProgressDialog(this).apply { setCancelable(false) }
            loadingDialog?.show()
        } else {
            loadingDialog?.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingDialog?.dismiss()
        mRxManager.clear()
    }
}
