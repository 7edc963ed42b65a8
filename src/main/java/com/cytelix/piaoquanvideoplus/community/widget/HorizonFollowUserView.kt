/*
 * Shows a horizontal row of followed users fetched from CommunityService, with an "all" entry
 * added at the front and a "more" entry at the end when exactly 30 users come back. requestData
 * loads the list, puts it in the adapter and attaches scroll listeners. Those listeners turn the
 * outer SwipeRefreshLayout given to setOutRefreshLayout on and off. Selection, update badges and
 * clicks change flags on the adapter's items and then refresh the rows. setOffset applies a
 * collapse effect to the visible rows and stores the same values in the adapter, so rows bound
 * later look the same.
 */
package com.cytelix.piaoquanvideoplus.community.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.RxManager
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.CommunityService
import com.cytelix.piaoquanvideoplus.bean.UpdateFollower
import com.cytelix.piaoquanvideoplus.community.activity.CommunityHorizonAllActivity
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import com.cytelix.piaoquanvideoplus.util.layoutmanager.CenterLayoutManager
import com.cytelix.piaoquanvideoplus.view.HorizonAllViewPager
import kotlinx.android.synthetic.main.layout_horizon_follow_user.view.*
import kotlin.math.abs

class HorizonFollowUserView : FrameLayout, HorizonAllViewPager.AlwaysScrollInViewPager {
    companion object {
        /**
         * The adapter's binding and the click handler branch on these uids for the two added
         * entries.
         */
        const val ID_FOLLOW_ALL = -1
        const val ID_FOLLOW_MORE = -2
    }
    private val rxManager = RxManager()
    private val mInnerAdapter = InnerAdapter(mutableListOf())
    private val mLayoutManager = CenterLayoutManager(context, RecyclerView.HORIZONTAL, false)
    /**
     * The constructor sets this to Int.MAX_VALUE, so the first setOffset call never matches it and
     * is always applied.
     */
    private var mLastOffset: Int
    private var mOffset: Int = 0
    private var mTotalOffset: Int = 0

    private var mOutSwipeRefreshLayout: SwipeRefreshLayout? = null

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        // Inflates the layout into this frame, and the synthetic recycler_view property resolves
        // against it.
        View.inflate(context, R.layout.layout_horizon_follow_user, this)
        mLastOffset = Int.MAX_VALUE
    }

    fun requestData(result: (MutableList<UpdateFollower>) -> Unit) {
        // The previous request is dropped before a new one is added, so a slow older response does
        // not overwrite newer data.
        rxManager.reset()
        rxManager.add(CommunityService.getInstance().followUserList()
            .subscribe(object : BaseResponseSubscriber<List<UpdateFollower>>() {

                override fun responseOnNext(t: List<UpdateFollower>) {
                    // Visibility depends on the raw response, so an empty result hides the row
                    // even though the list still gets the "all" entry.
                    visibility = if (t.isEmpty()) View.GONE else View.VISIBLE
                    val list = t.toMutableList()
                    // Because "all" sits at index 0, real users start at index 1, and positions
                    // passed to selectPosition, getData and the click callback include it. For
                    // example, 30 users give a list of 32 entries with "more" at index 31.
                    list.add(
                        0,
                        UpdateFollower(nickName = "全部", uid = ID_FOLLOW_ALL)
                    )
                    // 满 30 条时在末尾追加“查看更多”入口
                    if (t.size == 30) {
                        list.add(
                            UpdateFollower(nickName = "查看更多", uid = ID_FOLLOW_MORE)
                        )
                    }
                    mInnerAdapter.setNewInstance(list)
                    // The callback receives the list including the added entries, so its indices
                    // match adapter positions.
                    result(list)
                }

                override fun requestComplete() {
                    super.requestComplete()
                    // Stops the outer spinner when the request completes.
                    mOutSwipeRefreshLayout?.isRefreshing = false
                }
            }))
        // The adapter and layout manager are assigned on every call, after the request has been
        // subscribed.
        recycler_view.adapter = mInnerAdapter
        recycler_view.layoutManager = mLayoutManager
        // The listener of an earlier requestData call goes, so one listener sets the enabled state.
        recycler_view.clearOnScrollListeners()
        recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Disables the outer refresh while the row scrolls sideways so a horizontal drag
                // can't start a refresh; a layout's report with no movement leaves it as it is.
                if (dx != 0) mOutSwipeRefreshLayout?.isEnabled = false
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Refresh is re-enabled only when the row is idle; dragging and settling keep it
                // disabled after onScrolled has turned it off.
                mOutSwipeRefreshLayout?.isEnabled = newState == RecyclerView.SCROLL_STATE_IDLE
            }
        })
    }

    /**
     * Exactly one item ends up selected, and its update flag is cleared. A position out of range
     * deselects every item. All rows are rebound because the previous selection could be at any
     * position.
     */
    fun selectPosition(position: Int) {
        mInnerAdapter.data.forEachIndexed { index, updateFollower ->
            updateFollower.selected = index == position
            if (index == position) {
                updateFollower.hasUpdate = 0
            }
        }
        mInnerAdapter.notifyDataSetChanged()
    }

    /**
     * Every item with a matching uid is cleared and refreshed, and no match changes nothing.
     */
    fun markUpdate(uid: Int) {
        mInnerAdapter.data.forEachIndexed { index, updateFollower ->
            if (updateFollower.uid == uid) {
                updateFollower.hasUpdate = 0
                mInnerAdapter.notifyItemChanged(index)
            }
        }
    }

    fun scrollCenter(position: Int, smooth: Boolean = true) {
        if (smooth) {
            // A fresh RecyclerView.State is passed for the smooth scroll; the non-smooth path
            // jumps straight to the position.
            mLayoutManager.smoothScrollToPosition(recycler_view, RecyclerView.State(), position)
        } else {
            mLayoutManager.scrollToPosition(position)
        }
    }

    /**
     * Any clicked entry loses its update badge. The "more" entry opens the follow list screen
     * instead of calling itemClick, while "all" and user entries go to itemClick with their
     * adapter position.
     */
    fun setOnItemClick(itemClick: (UpdateFollower, Int) -> Unit) {
        mInnerAdapter.setOnItemClickListener { _, _, position ->
            val item = mInnerAdapter.data[position]
            item.hasUpdate = 0
            mInnerAdapter.notifyItemChanged(position)
            if (item.uid == ID_FOLLOW_MORE) {
                CommunityHorizonAllActivity.launchActivity(context, CommunityHorizonAllActivity.TYPE_FOLLOW)
            } else {
                itemClick(mInnerAdapter.data[position], position)
            }
        }
    }

    fun getData(position: Int): UpdateFollower? {
        val size = mInnerAdapter.data.size
        // Returns null for negative positions and for positions at or past the end, instead of
        // throwing.
        if (position < 0 || size <= position) {
            return null
        }
        return mInnerAdapter.data[position]
    }

    /**
     * The ratio is abs(offset / totalOffset), so the sign does not matter. For offset -50 and
     * totalOffset 200 the ratio is 0.25, giving scale 1 - 0.25 * 0.1 = 0.975 and alpha 0.75. The
     * list moves down by 50 and each indicator by -50.
     */
    fun setOffset(offset: Int, totalOffset: Int) {
        // Repeated calls with an unchanged offset skip all view work.
        if (mLastOffset == offset) return
        mOffset = offset
        mTotalOffset = -totalOffset
        recycler_view.translationY = abs(mOffset).toFloat()
        val firstVisiblePosition: Int = mLayoutManager.findFirstVisibleItemPosition()
        val lastVisiblePosition: Int = mLayoutManager.findLastVisibleItemPosition()
        // Only visible rows are changed here; rows bound later take the values from the adapter.
        for (i in firstVisiblePosition..lastVisiblePosition) {
            val itemView = mLayoutManager.findViewByPosition(i)
            if (itemView != null) {
                val avatarView = itemView.findViewById<View>(R.id.avatar_container)
                val scaleBase = 0.1f
                val scaleValue = 1 - abs(offset.toFloat() / totalOffset) * scaleBase
                avatarView.scaleX = scaleValue
                avatarView.scaleY = scaleValue
                val alpha = 1 - abs(offset.toFloat() / totalOffset)
                itemView.findViewById<View>(R.id.avatar_nick_text).alpha = alpha
                // Stores the same values the visible rows just received, so convert can reapply
                // them through changeScrollStatus when a row is bound or recycled.
                mInnerAdapter.setScaleAndAlpha(scaleValue, alpha, offset.toFloat())
                itemView.findViewById<View>(R.id.indicator).translationY = offset.toFloat()
            }
        }
        mLastOffset = offset
    }

    fun setOutRefreshLayout(swipeRefreshLayout: SwipeRefreshLayout) {
        mOutSwipeRefreshLayout = swipeRefreshLayout
    }

    private class InnerAdapter(data: MutableList<UpdateFollower>) :
        BaseQuickAdapter<UpdateFollower, BaseViewHolder>(
            R.layout.layout_community_horizon_follow,
            data
        ) {
        /**
         * The defaults of scale 1, alpha 1 and offset 0 match the uncollapsed state.
         */
        private var mScale = 1.0f
        private var mAlpha = 1.0f
        private var mIndicatorOffset = 0f

        fun setScaleAndAlpha(scale: Float, alpha: Float, indicatorOffset: Float) {
            mScale = scale
            mIndicatorOffset = indicatorOffset
            mAlpha = alpha
        }

        private fun changeScrollStatus(holder: BaseViewHolder) {
            holder.getView<View>(R.id.avatar_container).apply {
                scaleX = mScale
                scaleY = mScale
            }
            holder.getView<View>(R.id.avatar_nick_text).alpha = mAlpha
            holder.getView<View>(R.id.indicator).translationY = mIndicatorOffset
        }

        override fun convert(holder: BaseViewHolder, item: UpdateFollower) {
            when (item.uid) {
                ID_FOLLOW_ALL -> holder.setImageResource(
                    R.id.follow_avatar_image,
                    R.mipmap.community_all_follow
                )
                ID_FOLLOW_MORE -> holder.setImageResource(
                    R.id.follow_avatar_image,
                    R.mipmap.icon_horizon_more_follow
                )
                else -> {
                    ImageLoader.getInstance().displayCircleImage(
                        item.avatarUrl,
                        holder.getView(R.id.follow_avatar_image),
                        R.mipmap.pic_personage
                    )
                }
            }
            // The "all" entry's name uses the theme color, and every other entry uses the dark
            // text color.
            holder.setTextColor(
                R.id.avatar_nick_text,
                ContextCompat.getColor(
                    context,
                    if (item.uid == ID_FOLLOW_ALL) R.color.theme_color else R.color.c333333
                )
            )
            holder.setText(R.id.avatar_nick_text, item.nickName)
            // The border shows for any non-zero hasUpdate but pulses only for 1. Other non-zero
            // values show a still border.
            holder.setGone(R.id.follow_avatar_border, item.hasUpdate == 0)
            if (item.hasUpdate == 1) {
                startBorderScaleAnimation(holder.getView(R.id.follow_avatar_border))
            } else {
                // Clearing the animation stops a recycled view from continuing the pulse it had
                // for an earlier item.
                holder.getView<View>(R.id.follow_avatar_border).clearAnimation()
            }
            // The indicator is visible only on the selected item.
            holder.setGone(R.id.indicator, !item.selected)
            changeScrollStatus(holder)
        }

        private fun startBorderScaleAnimation(view: View) {
            // Pulses the border between 95% and 100% of its size around its center, taking one
            // second each way and repeating forever.
            val borderAnim =
                ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            borderAnim.duration = 1000L
            borderAnim.repeatMode = Animation.REVERSE
            borderAnim.repeatCount = Animation.INFINITE
            view.startAnimation(borderAnim)
        }
    }
}
