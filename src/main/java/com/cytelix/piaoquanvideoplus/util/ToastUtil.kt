package com.cytelix.piaoquanvideoplus.util

import android.view.Gravity
import android.widget.Toast
import com.cytelix.piaoquanvideoplus.App

object ToastUtil {
    fun showToast(text: String) {
        // The application context is used, so the toast outlives the screen that showed it.
        Toast.makeText(App.get(), text, Toast.LENGTH_SHORT).show()
    }

    /**
     * The app's toast for player and network notices, shown in the middle of the screen.
     */
    fun showXMToast(text: String) {
        Toast.makeText(App.get(), text, Toast.LENGTH_SHORT).apply { setGravity(Gravity.CENTER, 0, 0) }.show()
    }
}
