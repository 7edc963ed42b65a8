/*
 * Binds a mixed list of CommentBean and SecondCommentBean items into two layouts chosen by item
 * type. Both kinds go through one shared bind for nick, text and praise, and each gets its own
 * praise click listener built with this adapter and the item. An item of any other class gets
 * nothing set.
 */
package com.cytelix.piaoquanvideoplus.community.adapter

import android.view.View
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.CommentBean
import com.cytelix.piaoquanvideoplus.bean.SecondCommentBean

/**
 * A video's comments, each followed by its replies: nick, text and the praise button with its count.
 */
class CommunityCommentSecondAdapter(data: MutableList<MultiItemEntity>) :
    BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data), LoadMoreModule {

    companion object {
        /**
         * These must equal the itemType that each item reports, since the base adapter picks the
         * layout by that value.
         */
        const val ITEM_TYPE_COMMENT = 1
        const val ITEM_TYPE_SECOND = 2
    }

    init {
        addItemType(ITEM_TYPE_COMMENT, R.layout.layout_item_comment)
        addItemType(ITEM_TYPE_SECOND, R.layout.layout_item_comment_second)
    }

    override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
        // It is fetched before the type check, so both layouts need a view with this id.
        val container = holder.getView<View>(R.id.comment_praise_container)
        if (item is CommentBean) {
            bind(holder, item.nickName, item.content, item.praise, item.praiseCount)
            // A new listener is set on every bind, so a recycled row always acts on the item it
            // now shows.
            container.setOnClickListener(CommentPraiseClickListener(this, item, container))
        } else if (item is SecondCommentBean) {
            bind(holder, item.nickName, item.content, item.praise, item.praiseCount)
            container.setOnClickListener(SecondCommentPraiseClickListener(this, item, container))
        }
    }

    private fun bind(holder: BaseViewHolder, nick: String?, content: String?, praise: Int, praiseCount: Int) {
        holder.setText(R.id.comment_nick, nick ?: "")
        holder.setText(R.id.comment_content, content ?: "")
        // A count of 12 shows as "赞 12"; null nick or content shows empty.
        holder.setText(R.id.comment_praise_count, "赞 $praiseCount")
        holder.setTextColor(R.id.comment_praise_count,
            ContextCompat.getColor(context, if (praise == 1) R.color.theme_color else R.color.c_999999))
    }
}
