/*
 * Shows each tag's name in the chip's tv_mark and colours it by whether the tag's item status is
 * selected.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.Tag
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity

/**
 * The sub-tag chips; the selected one in the theme colour.
 */
class MarkAdapter<T : IBaseModelEntity>(data: MutableList<T>?) : BaseQuickAdapter<T, BaseViewHolder>(R.layout.adapter_mark, data) {
    override fun convert(holder: BaseViewHolder, item: T) {
        // Only Tag items are bound; any other entity leaves the recycled view's earlier text and
        // colour in place.
        if (item is Tag) {
            holder.setText(R.id.tv_mark, item.tagName)
                .setTextColorRes(R.id.tv_mark, if (item.itemStatus.select) R.color.card_point_theme_color else R.color.c959595)
        }
    }
}
