/*
 * Shows the parts of a video being created as a strip of rows. It has two row types: type 1 for a
 * part and type 2 for an add entry, which binds nothing here. A full bind sets the selection mask,
 * duration text, cover and operation icon. A partial bind, via Int payloads, refreshes only the
 * duration (1) or the cover (2), so a row can be updated without redrawing everything. The top
 * status flag switches rows between showing durations with a settings icon and hiding durations
 * with a play icon.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.MediaChangeAdapterObservableImp
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil
import com.cytelix.piaoquanvideoplus.videocreate.util.DrawUtils
import com.cytelix.piaoquanvideoplus.videocreate.voice.Voice

class VideoPartAdapter(data: List<MultiItemEntity>) :
    MediaChangeAdapterObservableImp<DispatchDraftHandleMessage, MultiItemEntity, BaseViewHolder>(data) {

    private var isTopStatus: Boolean = false

    init {
        addItemType(1, R.layout.layout_item_video_create_part)
        addItemType(2, R.layout.layout_item_video_create_part_add)
    }

    /**
     * Only stores the flag; rows reflect it the next time they are bound.
     */
    fun setTopStatus(status: Boolean) {
        this.isTopStatus = status
    }

    override fun convert(
        helper: BaseViewHolder,
        item: MultiItemEntity,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Payloads other than the Ints 1 and 2, and all type 2 rows, get nothing beyond the base
        // class handling.
        super.convert(helper, item, position, payloads)
        if (item.itemType == 1) {
            item as CreatePart
            for (payload in payloads) {
                when {
                    payload is Int -> {
                        when (payload) {
                            1 -> {
                                setPartDuration(helper, item)
                            }
                            2 -> {
                                setPartCover(helper, item)
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
        }
    }

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        if (item.itemType == 1) {
            item as CreatePart
            helper.setGone(R.id.part_selected_mask_view, !item.selected)
            helper.setGone(R.id.part_selected_indicator_view, !item.selected)
            helper.setGone(R.id.part_duration_text, isTopStatus)

            setPartDuration(helper, item)

            setPartCover(helper, item)

            // Outside top status the icon shows only when the list has more than two entries: with
            // 2 entries it is hidden, with 3 it is shown. In top status it is always shown.
            helper.setGone(R.id.part_operation_image, !(data.size > 2 || isTopStatus))
            helper.setImageResource(
                R.id.part_operation_image,
                if (isTopStatus) {
                    R.mipmap.play_progress_play
                } else {
                    R.mipmap.part_setting_icon
                }
            )
        }
    }

    private fun setPartCover(helper: BaseViewHolder, item: CreatePart) {
        // All three cover views are hidden first, so a reused row never keeps a cover from its
        // previous part; at most one is shown again below.
        helper.setGone(R.id.part_cover_image_voice, true)
        helper.setGone(R.id.part_cover_image_media, true)
        helper.setGone(R.id.part_cover_image_text, true)

        // Priority order: media cover first, then the voice icon when voiceSource is non-zero,
        // then the text icon for non-blank text; if none applies, no cover is shown.
        if (!item.mediaItemEntities.isNullOrEmpty()) {
            helper.setGone(R.id.part_cover_image_media, false)

            val firstMedia = item.mediaItemEntities[0]

            val imageView = helper.getView<ImageView>(R.id.part_cover_image_media)

            // The thumbnail copies the first media's scale choice: CENTER_INSIDE stays inside, and
            // every other type is cropped.
            imageView.scaleType = if (firstMedia.scaleType == DrawUtils.ScaleType.CENTER_INSIDE) ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.CENTER_CROP

            Glide.with(context)
                .load(firstMedia.coverPath)
                .asBitmap()
                .into(imageView)

        } else if (item.voiceSource != 0) {
            helper.setGone(R.id.part_cover_image_voice, false)

        } else if (item.originalText.isNotBlank()) {
            helper.setGone(R.id.part_cover_image_text, false)

        }

    }

    private fun setPartDuration(helper: BaseViewHolder, item: CreatePart) {
        val duration = CreateUtil.calculatePartDuration(item)
        // -1 from the calculation shows a waiting label instead of a time.
        if (duration == -1) {
            helper.setText(R.id.part_duration_text, "准备中")
        } else {

            LogUtils.d("时长：", item.toString())
            // An empty part shows a formatted 0. Any other duration is raised to at least 1000, so
            // a computed 400 is shown as 1000.
            if (item.isEmpty) {
                helper.setText(R.id.part_duration_text, Voice.formatVoiceDuration(0))
            } else {
                helper.setText(
                    R.id.part_duration_text,
                    Voice.formatVoiceDuration(duration.coerceAtLeast(1000))
                )
            }
        }
    }
}
