/*
 * Binds entities as title chips. Only Tag items get text, from tagName, with the colour following
 * itemStatus.select. The search image is hidden on every bind and shown again only for the tag
 * named "搜索", which also gets a start margin. Other entity types leave the title as the reused
 * holder last had it.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.Tag
import com.cytelix.piaoquanvideoplus.util.getDp
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity

class MusicTitleAdapter (data: MutableList<IBaseModelEntity>)  : BaseQuickAdapter<IBaseModelEntity, BaseViewHolder>(R.layout.adapter_music_title_adapter, data) {

    override fun convert(holder: BaseViewHolder, item: IBaseModelEntity) {
        // Hidden first so that a recycled holder that last showed the search tag does not keep its
        // icon visible.
        holder.setGone(R.id.iv_music_serach, true)
        if(item is Tag){
            holder.setText(com.cytelix.community.R.id.tv_title,item.tagName)
            var tvTitle = holder.getView<TextView>(com.cytelix.community.R.id.tv_title)
            var ivSearch = holder.getView<ImageView>(R.id.iv_music_serach)
            if(item.tagName == "搜索"){
                setLeftMarge(ivSearch,12.getDp())
                holder.setGone(R.id.iv_music_serach,false)
                setRightMarge(tvTitle,26.getDp())
            }
            setRightMarge(tvTitle,26.getDp())
            holder.setTextColorRes(com.cytelix.community.R.id.tv_title,if(item.itemStatus.select){R.color.card_point_theme_color}else{R.color.c959595})
        }
    }
    private fun setLeftMarge(text: View, value: Int) {
        // Margins change only when the view sits in a LinearLayout; with any other params the call
        // does nothing. Assigning layoutParams back is what makes the view lay out again with the
        // new margin.
        if (text.layoutParams is LinearLayout.LayoutParams) {
            val params = text.layoutParams as LinearLayout.LayoutParams
            params.marginStart = value
            text.layoutParams = params
        }
    }

    private fun setRightMarge(text: View, value: Int) {
        if (text.layoutParams is LinearLayout.LayoutParams) {
            val params = text.layoutParams as LinearLayout.LayoutParams
            params.rightMargin = value
            text.layoutParams = params
        }
    }
}
