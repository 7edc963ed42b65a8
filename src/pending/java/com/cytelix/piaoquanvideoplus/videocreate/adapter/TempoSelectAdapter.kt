/*
 * Binds tempo options as cards, labelling each TempoConfig by its numeric type and styling it by
 * its select flag. The six type values fall into three pairs. In each pair one value shows the
 * fixed label "自定义" and the other shows its customFast as a multiplier; in the middle pair that
 * value also shows customSlow. A total time given through setSpeedTotalTime dims unselected cards
 * when it is below 6, and no card is dimmed until it is set.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import android.graphics.Typeface
import android.os.Build
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.musicvideoplus.view.TempoConfig
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity

class TempoSelectAdapter(data: MutableList<IBaseModelEntity>) : BaseQuickAdapter<IBaseModelEntity, BaseViewHolder>(R.layout.adapter_tempo_select, data) {

    /**
     * Null until setSpeedTotalTime is called. It is read on every bind, so a new value shows only
     * on cards bound after it is set.
     */
    private var mTotalTime: Long? = null
    override fun convert(holder: BaseViewHolder, item: IBaseModelEntity) {
        when (item) {
            is TempoConfig -> {
                LogUtils.d(
                    "TempoSelectAdapter",
                    "curPos=${holder.layoutPosition} ${data.size}"
                )
                // A type other than these six sets neither title, so a recycled holder keeps its
                // earlier labels and slow-title visibility.
                when (item.type) {
                    // Single-label pair: the slow title is hidden and only the fast title carries
                    // text.
                    78643.0, 91750.0 -> {

                        holder.setText(com.cytelix.community.R.id.tv_rhy_fast_title, "")
                        holder.setGone(com.cytelix.community.R.id.tv_rhy_slow_title, true)
                        if (item.type == 91750.0) {
                            holder.setText(com.cytelix.community.R.id.tv_rhy_fast_title, "自定义")
                        } else {
                            // The first position gets a word prefix: customFast 2.0 at position 0
                            // reads "循环2x", and at any other position just "2x". toInt() drops the
                            // fraction, so 1.5 shows as 1.
                            val curPos = holder.layoutPosition
                            if (curPos == 0) {
                                holder.setText(com.cytelix.community.R.id.tv_rhy_fast_title, "循环" + item.customFast?.toInt() + "x")
                            } else {
                                holder.setText(com.cytelix.community.R.id.tv_rhy_fast_title, "" + item.customFast?.toInt() + "x")
                            }
                        }
                    }
                    // Two-label pair: the slow title is made visible, and the custom value fills
                    // it with "快慢速".
                    69905.0, 87381.0 -> {
                        holder.setText(com.cytelix.community.R.id.tv_rhy_fast_title, "")
                        holder.setGone(com.cytelix.community.R.id.tv_rhy_slow_title, false)
                        if (item.type == 87381.0) {
                            holder.setText(com.cytelix.community.R.id.tv_rhy_fast_title, "自定义")
                            holder.setText(com.cytelix.community.R.id.tv_rhy_slow_title, "快慢速")
                        } else {
                            // Uses toString rather than toInt, so fractions stay: customFast 1.5
                            // and customSlow 0.5 give "1.5x" and "0.5x", and 2.0 gives "2.0x".
                            holder.setText(com.cytelix.community.R.id.tv_rhy_fast_title, item.customFast.toString() + "x")
                            holder.setText(com.cytelix.community.R.id.tv_rhy_slow_title, item.customSlow.toString() + "x")
                        }
                    }
                    // Same layout as the first pair, with "跳跃" as the first-position prefix.
                    83012.0, 74274.0 -> {

                        holder.setText(com.cytelix.community.R.id.tv_rhy_fast_title, "")
                        holder.setGone(com.cytelix.community.R.id.tv_rhy_slow_title, true)
                        if (item.type == 74274.0) {
                            holder.setText(com.cytelix.community.R.id.tv_rhy_fast_title, "自定义")
                        } else {
                            val curPos = holder.layoutPosition
                            if (curPos == 0) {
                                holder.setText(com.cytelix.community.R.id.tv_rhy_fast_title, "跳跃" + item.customFast?.toInt() + "x")
                            } else {
                                holder.setText(com.cytelix.community.R.id.tv_rhy_fast_title, "" + item.customFast?.toInt() + "x")
                            }

                        }
                    }
                }
                holder.getView<CardView>(R.id.cv_tempo_change).alpha = 1f
                // Selected cards get the selected background, the theme colour and bold text.
                // Unselected cards reset all three, which a reused holder needs after it showed a
                // selected item.
                if (item.itemStatus.select) {
                    // Context.getColor was added in API 23 (M), so on older versions the
                    // background change is skipped and the card keeps its current colour.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.getView<CardView>(R.id.cv_tempo_change).setCardBackgroundColor(context.getColor(R.color.card_point_model_background_selected))
                    }
                    holder.setTextColorRes(com.cytelix.community.R.id.tv_rhy_fast_title, R.color.card_point_theme_color)
                    holder.setTextColorRes(com.cytelix.community.R.id.tv_rhy_slow_title, R.color.card_point_theme_color)
                    holder.getView<TextView>(com.cytelix.community.R.id.tv_rhy_fast_title).typeface = Typeface.DEFAULT_BOLD
                    holder.getView<TextView>(com.cytelix.community.R.id.tv_rhy_slow_title).typeface = Typeface.DEFAULT_BOLD
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.getView<CardView>(R.id.cv_tempo_change).setCardBackgroundColor(context.resources.getColor(R.color.card_point_model_background))
                    }
                    holder.setTextColor(com.cytelix.community.R.id.tv_rhy_fast_title, context.resources.getColor(R.color.card_point_speed_text))
                    holder.setTextColor(com.cytelix.community.R.id.tv_rhy_slow_title, context.resources.getColor(R.color.card_point_speed_text))
                    holder.getView<TextView>(com.cytelix.community.R.id.tv_rhy_fast_title).typeface = Typeface.DEFAULT
                    holder.getView<TextView>(com.cytelix.community.R.id.tv_rhy_slow_title).typeface = Typeface.DEFAULT
                    // Unselected cards are dimmed to 0.3 alpha when the total time is under 6;
                    // every bind first resets alpha to 1.
                    if (mTotalTime != null && mTotalTime!! < 6) {
                        holder.getView<CardView>(R.id.cv_tempo_change).alpha = 0.3f
                    }
                }
            }
        }
    }

    /**
     * Only stores the value; cards already on screen keep their alpha until they are bound again.
     */
    fun setSpeedTotalTime(totalTime: Long) {
        mTotalTime = totalTime
    }
}
