/*
 * Draws a horizontal strip of text tabs that stays in step with a ViewPager. setTab builds a
 * TabAdapter over a new copy of the given list, turns taps into pager moves and pager page changes
 * into tab selection, then opens the first tab already marked selected. The selected flag on each
 * Tab holds the state; chooseTab rewrites it and the adapter redraws.
 */
package com.cytelix.piaoquanvideoplus.community.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.util.doAfterLogin
import com.cytelix.piaoquanvideoplus.view.OnPageChangeListenerAdapter

class CommunityPageTabView : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * tabPosition is compared with ViewPager page indices, so it should equal the tab's index in
     * the list given to setTab.
     */
    data class Tab(
        val tabName: String,
        val tabPosition: Int,
        var selected: Boolean = false,
        var needLogin: Boolean = false
    )

    private class TabAdapter(layoutResId: Int, data: MutableList<Tab>?) :
        BaseQuickAdapter<Tab, BaseViewHolder>(layoutResId, data) {
        // The indicator shows only on the selected tab, whose text uses c333333; other tabs use
        // c_999999.
        override fun convert(helper: BaseViewHolder, item: Tab) {
            helper.setGone(R.id.tab_indicator, !item.selected)
            helper.setText(R.id.tab_name_text, item.tabName)
            helper.setTextColorRes(
                R.id.tab_name_text,
                if (item.selected) R.color.c333333 else R.color.c_999999
            )
        }
    }

    fun setTab(tabs: List<Tab>, viewPager: ViewPager) {
        if (viewPager.adapter == null) {
            throw IllegalStateException("please init viewpager adapter first")
        }
        val tabAdapter = TabAdapter(R.layout.layout_community_page_tab_view, tabs.toMutableList())
        tabAdapter.setOnItemClickListener { _, _, position ->
            if (tabAdapter.data[position].needLogin) {
                doAfterLogin(context) {
                    chooseTab(tabAdapter, position)
                    viewPager.setCurrentItem(position, true)
                }
            } else {
                chooseTab(tabAdapter, position)
                viewPager.setCurrentItem(position, true)
            }
        }
        adapter = tabAdapter
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // Swipes reach the strip through this listener. After a tap moves the pager, it fires here
        // too and marks the same tab again.
        viewPager.addOnPageChangeListener(object : OnPageChangeListenerAdapter() {
            override fun onPageSelected(position: Int) {
                chooseTab(tabAdapter, position)
            }
        })
        tabs.indexOfFirst {
            it.selected
        }.apply {
            // indexOfFirst returns -1 when no tab is selected, and the pager then keeps its page.
            // Otherwise the pager jumps there with no animation.
            if (this >= 0) {
                viewPager.setCurrentItem(this, false)
            }
        }
    }

    private fun chooseTab(tabAdapter: TabAdapter, position: Int) {
        // Example: with tabPosition 0, 1 and 2, position 2 leaves only the third tab selected. A
        // position that matches no tabPosition clears every tab.
        tabAdapter.data.forEach {
            it.selected = it.tabPosition == position
        }
        tabAdapter.notifyDataSetChanged()
    }


}
