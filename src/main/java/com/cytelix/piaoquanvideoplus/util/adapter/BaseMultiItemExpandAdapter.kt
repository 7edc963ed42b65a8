package com.cytelix.piaoquanvideoplus.util.adapter

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * A multi-type list adapter that can load more pages.
 */
abstract class BaseMultiItemExpandAdapter<T : MultiItemEntity, VH : BaseViewHolder>(data: MutableList<T>?) :
    BaseMultiItemQuickAdapter<T, VH>(data), LoadMoreModule
