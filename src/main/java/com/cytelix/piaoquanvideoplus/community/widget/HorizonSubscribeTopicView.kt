/*
 * A horizontal strip of the user's subscribed topics, each drawn as an avatar with a name, plus an
 * "all" entry that is always first and a "more" entry that is added last when the server returns
 * exactly 30 topics. requestData fetches the list, fills the shared adapter and attaches the
 * scroll listener, and it stops the outer refresh indicator on success or failure. selectPosition,
 * markUpdate and the click handler all change flags on the adapter's items and then redraw them.
 * setOffset scales and fades the visible rows as an outer container moves. It also stores the same
 * values in the adapter, so rows bound later look the same.
 */
package com.cytelix.piaoquanvideoplus.community.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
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
import com.cytelix.piaoquanvideoplus.bean.UpdateTopic
import com.cytelix.piaoquanvideoplus.community.activity.CommunityHorizonAllActivity
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import com.cytelix.piaoquanvideoplus.util.layoutmanager.CenterLayoutManager
import com.cytelix.piaoquanvideoplus.view.HorizonAllViewPager
import kotlinx.android.synthetic.main.layout_horizon_subscribe_topic.view.*

class HorizonSubscribeTopicView : FrameLayout, HorizonAllViewPager.AlwaysScrollInViewPager {

    companion object {

        /**
         * These ids mark the two entries built locally rather than received. convert and the click
         * handler pick those entries out by these values.
         */
        const val ID_SUBSCRIBE_ALL = -1
        const val ID_SUBSCRIBE_MORE = -2
    }

    // Holds the topic-list request so that each requestData call can reset it before it adds a new
    // one.
    private val rxManager = RxManager()

    private val mInnerAdapter = InnerAdapter(mutableListOf())
    private val mLayoutManager = CenterLayoutManager(context, RecyclerView.HORIZONTAL, false)

    // Every constructor sets this to Int.MAX_VALUE. That way the first setOffset call, even with
    // offset 0, is never skipped as a repeat.
    private var mLastOffset: Int = 0
    private var mOffset: Int = 0
    private var mTotalOffset: Int = 0

    // Every use is a safe call, so if no layout has been set the refresh toggling and spinner
    // stopping do nothing.
    private var mOutSwipeRefreshLayout: SwipeRefreshLayout? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.layout_horizon_subscribe_topic, this)
        mLastOffset = Int.MAX_VALUE
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_horizon_subscribe_topic, this)
        mLastOffset = Int.MAX_VALUE
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.layout_horizon_subscribe_topic, this)
        mLastOffset = Int.MAX_VALUE
    }

    // The callback gets the full list, including the local entries, so its indices match adapter
    // positions. For example, 30 topics from the server give 32 items: index 0 is "all", 1 to 30
    // are topics and 31 is "more". Five topics give 6 items with no "more".
    fun requestData(result: (List<UpdateTopic>) -> Unit) {
        rxManager.reset()
        rxManager.add(CommunityService.instance
                .mySubscribedTopicList()
                .subscribe(object : BaseResponseSubscriber<List<UpdateTopic>>() {
                    override fun responseOnNext(t: List<UpdateTopic>) {
                        val list = t.toMutableList()
                        list.add(0, UpdateTopic(name = "全部", id = ID_SUBSCRIBE_ALL))
                        //返回满30个时，末尾追加一个“查看更多”
                        if (t.size == 30) {
                            list.add(UpdateTopic(name = "查看更多", id = ID_SUBSCRIBE_MORE))
                        }
                        mInnerAdapter.setNewInstance(list)

                        // The check uses the server list, because the local list always holds at
                        // least the "all" entry. An empty server result therefore hides the whole
                        // strip.
                        this@HorizonSubscribeTopicView.visibility = if (t.isEmpty()) View.GONE else View.VISIBLE
                        result(list)
                        mOutSwipeRefreshLayout?.isRefreshing = false
                    }

                    override fun responseOnError(message: String) {
                        super.responseOnError(message)
                        // The spinner is stopped on failure too, so a failed refresh does not
                        // leave it spinning.
                        mOutSwipeRefreshLayout?.isRefreshing = false
                    }
                }))

        // The adapter and layout manager are assigned again on every call. Reassigning the same
        // adapter is what each repeat request does.
        recycler_view.adapter = mInnerAdapter
        recycler_view.layoutManager = mLayoutManager

        // Clearing first keeps repeated requestData calls from stacking duplicate listeners.
        recycler_view.clearOnScrollListeners()
        recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Outer pull-to-refresh is disabled while the strip is dragged or settling, and it
                // is enabled again only once the strip is idle.
                mOutSwipeRefreshLayout?.isEnabled = newState == RecyclerView.SCROLL_STATE_IDLE
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Any sideways movement disables the outer refresh. It is turned back on when the
                // scroll state returns to idle; a layout's report with no movement changes nothing.
                if (dx != 0) mOutSwipeRefreshLayout?.isEnabled = false
            }
        })

    }

    // After this, only the item at position is selected, or none if position is out of range. That
    // item also loses its update flag. A full redraw is used because any item's selection may have
    // changed.
    fun selectPosition(position: Int) {
        mInnerAdapter.data.forEachIndexed { index, updateTopic ->
            updateTopic.selected = index == position
            if (index == position) {
                updateTopic.hasUpdate = 0
            }
        }

        mInnerAdapter.notifyDataSetChanged()
    }

    // This clears the update flag of every item with the given id and redraws each one. An id with
    // no match changes nothing.
    fun markUpdate(id: Int) {
        mInnerAdapter.data.forEachIndexed { index, updateTopic ->
            if (updateTopic.id == id) {
                updateTopic.hasUpdate = 0
                mInnerAdapter.notifyItemChanged(index)
            }
        }
    }

    // The smooth path asks the layout manager for an animated scroll using a fresh
    // RecyclerView.State. Otherwise it jumps straight to the position.
    fun scrollCenter(position: Int, smooth:Boolean = true) {
        if(smooth){
            mLayoutManager.smoothScrollToPosition(recycler_view, RecyclerView.State(), position)
        } else {
            mLayoutManager.scrollToPosition(position)
        }
    }

    // A click always clears the item's update flag. The "more" entry opens the full subscribe list
    // instead, so the callback never receives it. The "all" entry is passed through like any
    // topic.
    fun setOnItemClick(itemClick: (UpdateTopic, Int) -> Unit) {
        mInnerAdapter.setOnItemClickListener { adapter, view, position ->
            val item = mInnerAdapter.data[position]
            item.hasUpdate = 0
            mInnerAdapter.notifyItemChanged(position)
            if(item.id == ID_SUBSCRIBE_MORE){
                CommunityHorizonAllActivity.launchActivity(context, CommunityHorizonAllActivity.TYPE_SUBSCRIBE)
            } else {
                itemClick(mInnerAdapter.data[position], position)
            }
        }
    }

    // Returns null for positions outside the data, for example -1 or data.size.
    fun getData(position: Int): UpdateTopic? {
        if (position < 0 || mInnerAdapter.data.size <= position) {
            return null
        }
        return mInnerAdapter.data[position]
    }

    // For example, with offset -50 and totalOffset 100 the ratio is 0.5, which gives scale 0.95
    // and alpha 0.5. At |offset| equal to |totalOffset| the scale is 0.9 and the names are fully
    // transparent. A call that repeats the previous offset returns early.
    fun setOffset(offset: Int, totalOffset: Int) {
        if (mLastOffset == offset) {
            return
        }
        mOffset = offset
        mTotalOffset = -totalOffset

        // The list moves down by the size of the offset whatever its sign, while each indicator
        // below moves by the signed offset.
        recycler_view.translationY = Math.abs(offset).toFloat()
        val first = mLayoutManager.findFirstVisibleItemPosition()
        val last = mLayoutManager.findLastVisibleItemPosition()
        // Only rows that are laid out now are changed directly. Rows bound later get the stored
        // values through convert.
        if (first <= last) {
            for (index in first..last) {
                val itemView = mLayoutManager.findViewByPosition(index)
                if (itemView != null) {
                    val scale = 1f - 0.1f * Math.abs(offset.toFloat() / totalOffset.toFloat())
                    itemView.findViewById<View>(R.id.avatar_container).scaleX = scale
                    itemView.findViewById<View>(R.id.avatar_container).scaleY = scale

                    val alpha = 1f - Math.abs(offset.toFloat() / totalOffset.toFloat())

                    itemView.findViewById<View>(R.id.topic_name_text).alpha = alpha

                    // This stores the same values on every pass of the loop, so it takes effect
                    // even if only one row is visible.
                    mInnerAdapter.setScaleAndAlpha(scale, alpha, offset.toFloat())

                    itemView.findViewById<View>(R.id.indicator).translationY = offset.toFloat()
                }
            }
        }

        mLastOffset = offset
    }

    fun setOutRefreshLayout(swipeRefreshLayout: SwipeRefreshLayout) {
        mOutSwipeRefreshLayout = swipeRefreshLayout
    }

    // Binds one topic per row. It also keeps the last collapse values from setOffset so that
    // recycled rows match rows that are already visible.
    private class InnerAdapter(data: MutableList<UpdateTopic>) : BaseQuickAdapter<UpdateTopic, BaseViewHolder>(R.layout.layout_community_horizon_subscribe_topic, data) {
        private var mIndicatorOffset: Float = 0f
        private var mScale = 1f
        private var mAlpha = 1f

        /**
         * This only stores the values and triggers no redraw. changeScrollStatus applies them when
         * a row is next bound.
         */
        fun setScaleAndAlpha(scale: Float, alpha: Float, indicatorOffset: Float) {
            mScale = scale
            mIndicatorOffset = indicatorOffset
            mAlpha = alpha
        }


        override fun convert(holder: BaseViewHolder, item: UpdateTopic) {
            // The local entries use fixed images, and real topics load their image from the item's
            // path.
            when (item.id) {
                ID_SUBSCRIBE_ALL -> {
                    holder.setImageResource(R.id.topic_image, R.mipmap.community_all_topic)
                }
                ID_SUBSCRIBE_MORE -> {
                    holder.setImageResource(R.id.topic_image, R.mipmap.icon_horizon_more_subscribe)
                }
                else -> {
                    ImageLoader.getInstance()
                            .displayImage(item.image11Path, holder.getView(R.id.topic_image))

                }
            }

            // The flag image is hidden on both local entries.
            holder.setGone(R.id.topic_flag_image, item.id ==ID_SUBSCRIBE_ALL || item.id == ID_SUBSCRIBE_MORE)

            holder.setTextColor(R.id.topic_name_text, ContextCompat.getColor(context, if(item.id == ID_SUBSCRIBE_ALL) R.color.c_23A4FF else R.color.c333333))

            holder.setText(R.id.topic_name_text, item.name)

            // The border shows whenever hasUpdate is not 0 but pulses only at exactly 1. The
            // animation is cleared otherwise, because holders are reused and an animation from an
            // earlier item would keep running.
            holder.setGone(R.id.topic_border, item.hasUpdate == 0)
            if (item.hasUpdate == 1) {
                startBorderScaleAnimation(holder.getView(R.id.topic_border))
            } else {
                holder.getView<View>(R.id.topic_border).clearAnimation()
            }

            holder.setGone(R.id.indicator, !item.selected)
            // This reapplies the current collapse state so the newly bound row matches the visible
            // ones.
            changeScrollStatus(holder)
        }

        private fun changeScrollStatus(holder: BaseViewHolder){
            val containerView = holder.getView<View>(R.id.avatar_container)
            containerView.scaleX = mScale
            containerView.scaleY = mScale

            holder.getView<View>(R.id.topic_name_text).alpha = mAlpha

            holder.getView<View>(R.id.indicator).translationY = mIndicatorOffset
        }

        private fun startBorderScaleAnimation(view: View) {
            // The border scales from 95% to 100% around its center, one second each way, and
            // reverses forever until it is cleared.
            val scaleAnimation = ScaleAnimation(0.95f, 1f, 0.95f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleAnimation.duration = 1000
            scaleAnimation.repeatMode = Animation.REVERSE
            scaleAnimation.repeatCount = Animation.INFINITE
            view.startAnimation(scaleAnimation)
        }
    }
}
