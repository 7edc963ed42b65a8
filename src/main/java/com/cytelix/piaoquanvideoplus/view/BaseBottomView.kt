package com.cytelix.piaoquanvideoplus.view

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

/**
 * A sheet at the bottom of the screen: contentView is inflated from getLayoutId() while the sheet
 * is built, and shown in a dialog; backgroundAlpha dims the screen behind it.
 */
abstract class BaseBottomView(ctx: Context?, backgroundAlpha: Boolean) {
    /**
     * ctx must not be null; a null fails here.
     */
    private val dialog = Dialog(ctx!!)

    /**
     * getLayoutId runs during this constructor, before a subclass's own fields are set, so it must
     * return a constant.
     */
    val contentView: View = LayoutInflater.from(ctx).inflate(getLayoutId(), null, false)

    init {
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // A transparent window background lets the layout's own background and corners show.
            setBackgroundDrawableResource(android.R.color.transparent)
            if (backgroundAlpha) addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            else clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }

    abstract fun getLayoutId(): Int

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
