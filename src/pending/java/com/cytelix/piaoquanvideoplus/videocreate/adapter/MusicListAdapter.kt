/*
 * Shows music entries in a multi-type list whose only registered view type is 0, using
 * adapter_music_list. Every way data enters the adapter tags each Music item with type 0 before
 * handing the data to the base class. Binding sets the name, the cover and a right margin on the
 * row. It then calls updateViewStatus, which maps the item's status and select flag onto the
 * loading indicator, the stop icon, the selection frame, the gougou views and the wave animation.
 * updateViewStatus is public, so it can refresh one holder's views on its own, without a full
 * rebind.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.Music
import com.cytelix.piaoquanvideoplus.imageloader.GlideImageView
import com.cytelix.piaoquanvideoplus.musicvideoplus.view.CenterTextView
import com.cytelix.piaoquanvideoplus.util.adapter.BaseMultiItemExpandAdapter
import com.cytelix.piaoquanvideoplus.util.getDp
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.Status
import com.cytelix.piaoquanvideoplus.view.AudioColumnView

class MusicListAdapter(data: MutableList<IBaseModelEntity>) :
    BaseMultiItemExpandAdapter<IBaseModelEntity, BaseViewHolder>(data) {

    /**
     * Type 0 is the only layout registered here, and it matches the value setItemType gives to
     * Music.
     */
    init {
        addItemType(0, R.layout.adapter_music_list)
    }

    /**
     * Tagging runs before the base call so items already carry their type when the list is
     * installed; a null list is passed through untagged.
     */
    override fun setList(list: Collection<IBaseModelEntity>?) {
        list?.let {
            it.forEach { item ->
                setItemType(item)
            }
        }
        super.setList(list)
    }

    /**
     * Only Music gets a type; any other entity keeps whatever itemType it already had.
     */
    private fun setItemType(item: IBaseModelEntity) {
        when (item) {
            is Music -> item.itemType = 0
        }
    }

    override fun setNewInstance(list: MutableList<IBaseModelEntity>?) {
        list?.let {
            it.forEach { item ->
                setItemType(item)
            }
        }
        super.setNewInstance(list)
    }


    override fun addData(newData: Collection<IBaseModelEntity>) {
        newData.forEach { data ->
            setItemType(data)
        }
        super.addData(newData)
    }

    /**
     * The single-item overloads tag the item the same way, so inserted items bind like those from
     * setList.
     */
    override fun addData(data: IBaseModelEntity) {
        setItemType(data)
        super.addData(data)
    }

    override fun addData(index: Int, data: IBaseModelEntity) {
        setItemType(data)
        super.addData(index, data)
    }

    override fun convert(holder: BaseViewHolder, item: IBaseModelEntity) {
        when {
            // Needs both the view type and the Music class; anything else is left unbound.
            holder.itemViewType == 0 && item is Music -> {
                show(item, holder, item.musicName, item.coverUrl)
                setLayoutParams(holder)
            }
        }
    }

    /**
     * Puts a right margin of 15.getDp() on the whole row, but only when the row's params are
     * RecyclerView.LayoutParams.
     */
    private fun setLayoutParams(holder: BaseViewHolder) {
        if (holder.itemView.layoutParams is RecyclerView.LayoutParams) {
            val layoutParam = holder.itemView.layoutParams as RecyclerView.LayoutParams
            layoutParam.rightMargin = 15.getDp()
            holder.itemView.layoutParams = layoutParam
        }
    }

    private fun show(
        item: IBaseModelEntity,
        holder: BaseViewHolder,
        musicName: String?,
        coverUrl: String?,
        isGoneSelectBtn: Boolean = false
    ) {
        holder.setText(R.id.music_name, musicName)
        // 更新view状态
        updateViewStatus(holder, item)
        // A null or empty coverUrl shows the music_icon_default mipmap instead of loading
        // anything; otherwise the URL is drawn as a circle image.
        if (coverUrl.isNullOrEmpty()) {
            holder.getView<GlideImageView>(R.id.music_icon)
                .setImageDrawable(context.getDrawable(R.mipmap.music_icon_default))
        } else {
            // 赋值
            holder.getView<GlideImageView>(R.id.music_icon)
                .displayCircleImage(coverUrl)
        }
    }

    /**
     * model可能使用的视图
     * 点歌的状态按钮 播放暂停都是IV_STOP
     * 背景select_next_bg
     */
    fun updateViewStatus(holder: BaseViewHolder, item: IBaseModelEntity) {
        // Each branch sets every view it relies on, because holders are reused and would otherwise
        // keep visibility from an earlier status; the wave view is started only in PLAYING and
        // stopped in PREPARE, IDLE and STOP.
        when (item.itemStatus.status) {
            // PREPARE shows only the loading indicator and its frame, with the title in the theme
            // colour; the wave is hidden and stopped.
            Status.PREPARE -> {//还未同步的状态
                holder.setGone(R.id.iv_stop, true)
                holder.setGone(R.id.select_next_bg, true)
                holder.setGone(com.cytelix.community.R.id.loading, false)
                holder.setGone(R.id.iv_gougou, true)
                holder.setGone(R.id.fl_gougou, false)
                holder.getView<CenterTextView>(R.id.music_name).setTextColor(context.resources.getColor(R.color.card_point_theme_color))
                val wave = holder.getView<AudioColumnView>(com.cytelix.community.R.id.voice_wave_view)
                wave.visibility = View.GONE
                wave.stop()
            }
            // PLAYING keeps the title in the theme colour and shows select_next_bg and the running
            // wave. It hides loading, iv_stop and iv_gougou, while fl_gougou stays visible.
            Status.PLAYING -> {//播放中的状态
                holder.getView<CenterTextView>(R.id.music_name).setTextColor(context.resources.getColor(R.color.card_point_theme_color))
                holder.setGone(R.id.select_next_bg, false)
                holder.setGone(R.id.iv_stop, true)//当前holder视图
                holder.setGone(com.cytelix.community.R.id.loading, true)
                holder.setGone(R.id.iv_gougou, true)
                val wave = holder.getView<AudioColumnView>(com.cytelix.community.R.id.voice_wave_view)
                wave.visibility = View.VISIBLE
                wave.start()
                holder.setGone(R.id.fl_gougou, false)
                holder.setGone(R.id.iv_gougou, true)
            }

            // IDLE hides loading, the stop icon and select_next_bg, and stops the wave. The title
            // colour and both gougou views follow select: true shows fl_gougou and iv_gougou with
            // the theme colour, while false hides them and uses c959595.
            Status.IDLE -> {//闲置的状态
                holder.getView<CenterTextView>(R.id.music_name).setTextColor(if (item.itemStatus.select) context.resources.getColor(
                    R.color.card_point_theme_color) else context.resources.getColor(R.color.c959595))
                holder.setGone(R.id.select_next_bg, true)
                holder.setGone(com.cytelix.community.R.id.loading, true)
                holder.setGone(R.id.iv_stop, true)
                val view = holder.getView<AudioColumnView>(com.cytelix.community.R.id.voice_wave_view)
                view.visibility = View.GONE
                view.stop()
                holder.setGone(R.id.fl_gougou, !item.itemStatus.select)
                holder.setGone(R.id.iv_gougou, !item.itemStatus.select)
            }

            // STOP always hides loading and the wave; the other views depend on select.
            Status.STOP -> {//暂停的状态
                holder.setGone(com.cytelix.community.R.id.loading, true)
                if (item.itemStatus.select) {//播放结束，点歌状态无设置
                    // Inside this branch select is true, so !select is false and both gougou views
                    // become visible.
                    holder.setGone(R.id.iv_gougou, !item.itemStatus.select)
                    holder.setGone(R.id.fl_gougou, !item.itemStatus.select)
                    holder.getView<CenterTextView>(R.id.music_name).setTextColor(context.resources.getColor(R.color.card_point_theme_color))
                } else {//播放结束，点歌状态设置,当前页的所有状态
                    // With select false, iv_stop, fl_gougou and select_next_bg are shown and the
                    // title uses the theme colour.
                    holder.setGone(R.id.iv_stop, false)
                    holder.setGone(R.id.fl_gougou, false)
                    holder.setGone(R.id.select_next_bg, false)
                    holder.getView<CenterTextView>(R.id.music_name).setTextColor(context.resources.getColor(R.color.card_point_theme_color))
                }
                val view = holder.getView<AudioColumnView>(com.cytelix.community.R.id.voice_wave_view)
                view.visibility = View.GONE
                view.stop()
            }
        }
    }
}
