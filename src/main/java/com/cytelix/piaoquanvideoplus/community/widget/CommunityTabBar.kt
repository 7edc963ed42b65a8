/*
 * Renders a five-column bar of community tabs and reports selection to a single listener. The tab
 * list lives in the companion object. selectTab and the badge setters change its Tab objects in
 * place, then the adapter redraws every row. A tap on a different tab goes through selectTab,
 * which updates mTabIndex and calls onTabClick. A tap on the current tab only calls
 * onTabClickRepeat. Every constructor inflates the same layout and wires the same RecyclerView and
 * click handler.
 */
package com.cytelix.piaoquanvideoplus.community.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.view.BubbleNumberView

class CommunityTabBar : FrameLayout {

    companion object {
        /**
         * These ids are matched against Tab.tabIndex, not list positions, and run from 1 to 5.
         */
        const val COMMUNITY_TAB_HOME = 1
        const val COMMUNITY_TAB_TOPIC = 2
        const val COMMUNITY_TAB_PUBLISH = 3
        const val COMMUNITY_TAB_MESSAGE = 4
        const val COMMUNITY_TAB_MINE = 5

        /**
         * A non-zero tabImageRes marks an image-only tab such as publish. A tabNumber of 0 with
         * showPoint false means no badge.
         */
        data class Tab(
            val tabIndex: Int,
            val tabName: String = "",
            var isSelected: Boolean = false,
            var tabImageRes: Int = 0,
            var tabNumber: Int = 0,
            var showPoint: Boolean = false
        )

        /**
         * The order here is the display order in the grid. The publish entry has no name and draws
         * only its image.
         */
        private val tabs = mutableListOf(
            Tab(COMMUNITY_TAB_HOME, "首页", true),
            Tab(COMMUNITY_TAB_TOPIC, "话题"),
            Tab(COMMUNITY_TAB_PUBLISH, "", false, R.mipmap.ic_community_upload),
            Tab(COMMUNITY_TAB_MESSAGE, "消息"),
            Tab(COMMUNITY_TAB_MINE, "我的")
        )
    }

    /**
     * Taps reach this method, and so do direct calls. It calls onTabClick every time, even for an
     * id that is already selected. An unknown id deselects every tab but still becomes mTabIndex.
     */
    fun selectTab(tabId: Int) {
        adapter.data.forEach {
            it.isSelected = tabId == it.tabIndex
        }
        mTabIndex = tabId
        adapter.notifyDataSetChanged()
        mCommunityTabBarListener?.onTabClick(tabId)
    }

    /**
     * A count and the dot exclude each other, so setting a count clears the dot. An unknown id
     * does nothing. Example: 5 is drawn as 5, and 150 as 99+.
     */
    fun setTabCount(tabId: Int, count: Int) {
        adapter.data.firstOrNull {
            it.tabIndex == tabId
        }?.apply {
            showPoint = false
            tabNumber = count
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The dot replaces any count. clearTabBadge below resets both.
     */
    fun setTabPoint(tabId: Int) {
        adapter.data.firstOrNull {
            it.tabIndex == tabId
        }?.apply {
            showPoint = true
            tabNumber = 0
            adapter.notifyDataSetChanged()
        }
    }

    fun clearTabBadge(tabId: Int) {
        adapter.data.firstOrNull {
            it.tabIndex == tabId
        }?.apply {
            showPoint = false
            tabNumber = 0
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Starts at the tab marked selected in the shared list, so the two agree.
     */
    private var mTabIndex: Int = tabs.firstOrNull { it.isSelected }?.tabIndex ?: COMMUNITY_TAB_HOME
    /**
     * Property initializers run before any constructor body, so adapter and mTabIndex are ready
     * when the constructors register the click handler.
     */
    private val adapter = Adapter(R.layout.layout_item_community_tab, tabs)

    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_view_community_tabbar, this)
        findViewById<RecyclerView>(R.id.tab_recycler_view).layoutManager =
            GridLayoutManager(getContext(), 5, GridLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.tab_recycler_view).adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            // Tapping the current tab again is reported as a repeat click
            val tabIndex = adapter.data[position].tabIndex
            // mTabIndex, not the Tab flags, decides whether the tap counts as a repeat.
            if (tabIndex == mTabIndex) {
                mCommunityTabBarListener?.onTabClickRepeat(tabIndex)
            } else {
                selectTab(tabIndex)
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_view_community_tabbar, this)
        findViewById<RecyclerView>(R.id.tab_recycler_view).layoutManager =
            GridLayoutManager(getContext(), 5, GridLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.tab_recycler_view).adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            // Tapping the current tab again is reported as a repeat click
            val tabIndex = adapter.data[position].tabIndex
            if (tabIndex == mTabIndex) {
                mCommunityTabBarListener?.onTabClickRepeat(tabIndex)
            } else {
                selectTab(tabIndex)
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_view_community_tabbar, this)
        findViewById<RecyclerView>(R.id.tab_recycler_view).layoutManager =
            GridLayoutManager(getContext(), 5, GridLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.tab_recycler_view).adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            // Tapping the current tab again is reported as a repeat click
            val tabIndex = adapter.data[position].tabIndex
            if (tabIndex == mTabIndex) {
                mCommunityTabBarListener?.onTabClickRepeat(tabIndex)
            } else {
                selectTab(tabIndex)
            }
        }
    }

    private class Adapter(layoutResId: Int, data: MutableList<Tab>) :
        BaseQuickAdapter<Tab, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: Tab) {
            // Image tabs show tab_image and drop the item background. Text tabs get the selector
            // background, their name, and bold text and colour taken from isSelected.
            helper.setGone(R.id.tab_image, item.tabImageRes == 0)
            helper.setGone(R.id.bubble_number, item.tabImageRes != 0)
            if (item.tabImageRes == 0) {
                helper.itemView.background =
                    ContextCompat.getDrawable(context, R.drawable.tab_bar_selector)
                helper.setText(R.id.tab_text, item.tabName)
                helper.getView<TextView>(R.id.tab_text).paint.isFakeBoldText = item.isSelected
                helper.setTextColorRes(
                    R.id.tab_text,
                    if (item.isSelected) R.color.c333333 else R.color.c666666
                )
                // The visibility of tab_point follows showPoint only on text tabs.
                helper.setGone(R.id.tab_point, item.showPoint.not())
                if (item.tabNumber == 0) {
                    // A zero count passes null to showBadge. Any count above 99 is shown as the
                    // text 99+.
                    helper.getView<BubbleNumberView>(R.id.bubble_number).showBadge(null)
                } else {
                    helper.getView<BubbleNumberView>(R.id.bubble_number).also {
                        it.setBadgeTextSize(12)
                        it.setMarginVertical(2)
                    }.showBadge(if (item.tabNumber > 99) "99+" else item.tabNumber.toString())
                }
            } else {
                helper.itemView.background = null
                helper.setImageResource(R.id.tab_image, item.tabImageRes)
            }
        }
    }

    /**
     * onTabClick follows each selectTab call. onTabClickRepeat follows a tap on the tab that is
     * already current.
     */
    interface CommunityTabBarListener {
        fun onTabClick(tabIndex: Int)
        fun onTabClickRepeat(tabIndex: Int)
    }

    /**
     * Only one listener is kept, and a later setCommunityTabBarListener call replaces it. With
     * none set, events are dropped.
     */
    private var mCommunityTabBarListener: CommunityTabBarListener? = null

    fun setCommunityTabBarListener(communityTabBarListener: CommunityTabBarListener) {
        mCommunityTabBarListener = communityTabBarListener
    }
}
