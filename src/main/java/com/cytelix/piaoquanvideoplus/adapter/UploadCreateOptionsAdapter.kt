package com.cytelix.piaoquanvideoplus.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R

/**
 * What the editor can add to a picked video, each a tile of the chosen-video screen.
 */
enum class UploadCreateOption(val title: String) {
    AddVideo("添加素材"),
    AddMusic("添加音乐"),
    AddVoice("添加配音"),
    AddSubtitle("添加字幕")
}

/**
 * Tiles appear in the order of data; each shows only the option's title, set from the enum.
 */
class UploadCreateOptionsAdapter(layoutResId: Int, data: MutableList<UploadCreateOption>) :
    BaseQuickAdapter<UploadCreateOption, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: UploadCreateOption) {
        holder.setText(R.id.upload_create_option_title, item.title)
    }
}
