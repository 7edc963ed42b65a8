/*
 * Builds each recommend card from a VideoBean. The full bind sizes the cover from cardWidth and
 * the video's real width and height, loads cover and avatar, and shows the topic, title and nick.
 * A rebind with payloads skips all of that and only redraws the favourite count and icon through
 * the same convertFavorite.
 */
package com.cytelix.piaoquanvideoplus.community.adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader

/**
 * The recommend feed's cards: cover sized to the video's shape within the card width, topic (a tap
 * opens it), title, author and favourite count. A rebind with a payload updates only the
 * favourite count.
 */
class CommunityRecommendGridVideoAdapter(
    private val cardWidth: Int,
    layoutResId: Int,
    data: MutableList<VideoBean>
) : BaseQuickAdapter<VideoBean, BaseViewHolder>(layoutResId, data), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: VideoBean) {
        val cover = holder.getView<ImageView>(R.id.recommend_cover)
        // Portrait videos get a 4:3 tall card, landscape ones a 3:4 card.
        val coverHeight = if (item.realHeight >= item.realWidth) cardWidth * 4 / 3 else cardWidth * 3 / 4
        // The params are assigned back so that the view takes the new size; the same object is
        // changed in place.
        cover.layoutParams = cover.layoutParams.apply {
            width = cardWidth
            height = coverHeight
        }
        ImageLoader.getInstance().displayImage(item.coverImg?.coverImgPath, cover, R.color.c_eeeeee)
        holder.setText(R.id.recommend_title, item.title ?: "")
        // The topic view is shown or hidden on every bind, so a recycled card from a video with a
        // topic doesn't keep it.
        holder.setGone(R.id.recommend_topic, item.topicInfo == null)
        item.topicInfo?.let {
            holder.setText(R.id.recommend_topic, it.name)
            holder.getView<View>(R.id.recommend_topic).setOnClickListener(TopicInfoClickListener(it, this, holder))
        }
        holder.setText(R.id.recommend_nick, item.user?.nickName ?: "")
        ImageLoader.getInstance().displayCircleImage(item.user?.avatarUrl, holder.getView(R.id.recommend_avatar), R.mipmap.pic_personage)
        convertFavorite(holder, item)
    }

    override fun convert(holder: BaseViewHolder, item: VideoBean, payloads: List<Any>) {
        // Any payload takes this path, whatever it holds.
        convertFavorite(holder, item)
    }

    private fun convertFavorite(holder: BaseViewHolder, item: VideoBean) {
        // favoriteds is shown as the raw number; favorited picks the filled or empty icon.
        holder.setText(R.id.recommend_favorite_count, item.favoriteds.toString())
        holder.setImageResource(R.id.recommend_favorite_icon,
            if (item.favorited) R.mipmap.ic_favorite_selected else R.mipmap.ic_favorite_normal)
    }
}
