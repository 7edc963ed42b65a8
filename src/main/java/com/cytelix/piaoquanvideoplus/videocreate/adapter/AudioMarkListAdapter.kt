/*
 * Binds the music tag list and keeps track of which tag is selected. Each Tag row takes its check
 * mark, colours and background from itemStatus.select. setSelectStatus toggles the tapped tag and
 * clears any other selection, then redraws the whole list.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.Tag
import com.cytelix.piaoquanvideoplus.imageloader.GlideImageView
import com.cytelix.piaoquanvideoplus.util.adapter.BaseMultiItemExpandAdapter
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity

class AudioMarkListAdapter(data: MutableList<IBaseModelEntity>) :
  BaseMultiItemExpandAdapter<IBaseModelEntity, BaseViewHolder>(
    data
  ) {

  init {
    addItemType(0, R.layout.adapter_audio_mark_list)
  }

  override fun convert(
    helper: BaseViewHolder,
    item: IBaseModelEntity
  ) {
    // Items that are not Tag are left unbound.
    when (item) {
      is Tag -> {
        // iv_emoji is gone only for an empty, non-null tagEmoji. A null emoji keeps the view
        // visible, and it shows the alpha drawable set below.
        helper
          .setVisible(R.id.select_mark, item.itemStatus.select)
          .setGone(R.id.iv_emoji, if (item.tagEmoji?.isEmpty() == true) true else false)
          .setText(R.id.tv_music_name, item.tagName)
          .setTextColorRes(
            R.id.tv_music_name,
            if (item.itemStatus.select) R.color.music_tag_text_selected
            else R.color.music_tag_text
          ).setBackgroundResource(
            R.id.item,
            if (item.itemStatus.select) R.color.music_tag_background_selected
            else R.color.music_tag_background
          )



        item.tagEmoji?.let {
          if (it.isNotBlank()) {
            helper.getView<GlideImageView>(R.id.iv_emoji)
              .displayImage(it)
            // The early return skips the transparent fallback drawable once an emoji image is set.
            return
          }
        }
        helper.getView<GlideImageView>(R.id.iv_emoji)
          .setImageDrawable(context.getDrawable(R.drawable.alpha))
      }
    }
  }

  /**
   * The position acts as a toggle. Every selected item is cleared first, and the one at selectPos
   * is then selected only if it was not selected before. For example, tapping a selected tag
   * leaves nothing selected, and tapping another tag moves the selection to it.
   */
  fun setSelectStatus(selectPos: Int) {
    val list = arrayListOf<IBaseModelEntity>()

    data.forEach {
      if (it.itemStatus.select) {
        list.add(it)
      }
    }

    list.forEach {
      it.itemStatus.select = false
    }
    // selectPos must be a valid index into data. Otherwise this lookup throws after the selections
    // have already been cleared.
    val datum = data[selectPos]

    datum.itemStatus.select = datum !in list
    // refresh need update item
    notifyDataSetChanged()
  }


}
