/*
 * Shows a dialog with a title field, a 确定 row, and one row per suggested title from the app's
 * baseConfigInfo. The chosen text goes to the listener wrapped in a TitleEntity. As in the cover
 * window, one dialog is held at a time and show replaces any earlier one through dis. No row
 * closes the dialog, so the caller calls dis.
 */
package com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.widget

import android.app.Activity
import android.app.Dialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.adapter.TitleEntity
import com.cytelix.piaoquanvideoplus.util.dp
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity

/**
 * The title edit: the title typed (a hint when isHint) with 确定, and suggested titles to tap.
 */
object EditVideoTitleWindow {
    interface OnTitleSelectedListener {
        fun onItemSelected(item: IBaseModelEntity)
    }

    private var dialog: Dialog? = null

    @JvmStatic
    fun show(activity: Activity, isHint: Boolean, title: String, listener: OnTitleSelectedListener) {
        dis()
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16.dp, 16.dp, 16.dp, 16.dp)
        }
        // With isHint the given title is only a hint and the field starts empty, so 确定 without
        // typing sends an empty title.
        val edit = EditText(activity).apply { if (isHint) hint = title else setText(title) }
        root.addView(edit)
        root.addView(TextView(activity).apply {
            text = "确定"
            setPadding(0, 12.dp, 0, 12.dp)
            setOnClickListener { listener.onItemSelected(TitleEntity(edit.text.toString())) }
        })
        App.get().baseConfigInfo.rhythmVideoTitles.forEach { suggestion ->
            root.addView(TextView(activity).apply {
                text = suggestion
                setPadding(0, 8.dp, 0, 8.dp)
                setOnClickListener { listener.onItemSelected(TitleEntity(suggestion)) }
            })
        }
        dialog = Dialog(activity).apply {
            setContentView(root)
            show()
        }
    }

    @JvmStatic
    fun dis() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
