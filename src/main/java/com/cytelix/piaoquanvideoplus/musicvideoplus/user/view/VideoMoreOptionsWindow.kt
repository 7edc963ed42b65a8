/*
 * Bottom sheet for a video with cancel and delete buttons. Both buttons close the sheet; delete
 * first reports to the caller through the listener given at construction.
 */
package com.cytelix.piaoquanvideoplus.musicvideoplus.user.view

import android.content.Context
import android.widget.RelativeLayout

import com.cytelix.community.R
import com.cytelix.piaoquanvideoplus.view.BaseBottomView

class VideoMoreOptionsWindow(
    ctx: Context?,
    backgroundAlpha: Boolean,
    videoMoreOptionListener: VideoMoreOptionListener
) : BaseBottomView(ctx, backgroundAlpha) {

    init {
        contentView.findViewById<RelativeLayout>(R.id.cancel)
            .setOnClickListener { dismiss() }
        contentView.findViewById<RelativeLayout>(com.cytelix.piaoquanvideoplus.R.id.delete)
            .setOnClickListener {
                // The listener runs before dismiss, so the caller handles the delete while the
                // sheet is still showing.
                videoMoreOptionListener.onDelete()
                dismiss()
            }
    }

    override fun getLayoutId(): Int = com.cytelix.piaoquanvideoplus.R.layout.layout_video_more_options

    interface VideoMoreOptionListener {
        fun onDelete()
    }
}
