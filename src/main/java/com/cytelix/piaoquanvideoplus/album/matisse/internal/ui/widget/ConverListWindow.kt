/*
 * Shows a dialog of cover candidates in a three-column grid above a 从相册选择 row, and reports taps to
 * the caller's listener. Only one dialog is held at a time: show first calls dis, which dismisses
 * any dialog still showing and forgets it. Neither a cell tap nor the album row closes the dialog,
 * so the caller does that through dis. Any dismissal, including one through dis, reaches onDismiss
 * of the listener that dialog was shown with.
 */
package com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.widget

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.adapter.ConverEntity
import com.cytelix.piaoquanvideoplus.util.dp
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity

/**
 * The cover choice: frames of the video (the selected one marked) and 从相册选择.
 */
object ConverListWindow {
    interface OnConverSelectedListener {
        fun onItemSelected(item: IBaseModelEntity)
        fun onOpenPhoneSelected()
        fun onDismiss() {}
    }

    private var dialog: Dialog? = null

    @JvmStatic
    fun show(activity: Activity, videoPath: String, convers: ArrayList<IBaseModelEntity>, listener: OnConverSelectedListener) {
        dis()
        val adapter = object : BaseQuickAdapter<IBaseModelEntity, BaseViewHolder>(R.layout.layout_item_conver, convers) {
            override fun convert(holder: BaseViewHolder, item: IBaseModelEntity) {
                // Only ConverEntity items carry a path; for any other item Glide is given null
                // instead of a file.
                Glide.with(context).load((item as? ConverEntity)?.path).centerCrop().into(holder.getView<ImageView>(R.id.conver_image))
                // Selected cells show at full opacity and the rest are dimmed to 0.6. A changed
                // status shows only once a cell is bound again.
                holder.itemView.alpha = if (item.itemStatus.isSelect()) 1f else 0.6f
            }
        }
        // The position indexes convers directly, not the adapter's data.
        adapter.setOnItemClickListener { _, _, position -> listener.onItemSelected(convers[position]) }
        val list = RecyclerView(activity).apply {
            layoutManager = GridLayoutManager(activity, 3)
            this.adapter = adapter
        }
        val album = TextView(activity).apply {
            text = "从相册选择"
            gravity = Gravity.CENTER
            setPadding(0, 12.dp, 0, 12.dp)
            setOnClickListener { listener.onOpenPhoneSelected() }
        }
        dialog = Dialog(activity).apply {
            setContentView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(list)
                addView(album)
            })
            setOnDismissListener { listener.onDismiss() }
            show()
        }
    }

    @JvmStatic
    fun dis() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
