package com.cytelix.piaoquanvideoplus.util

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter

/**
 * The data positions that came into view since the last check.
 */
class ExposureItems(val itemPosition: List<Int>)

/**
 * Calls block with the items that became visible whenever the list settles or its data is laid
 * out; an item counts again only after it left the screen.
 */
fun RecyclerView.addExposureListener(adapter: BaseQuickAdapter<*, *>, block: ExposureItems.() -> Unit) {
    /**
     * These are the positions seen at the last check. The set is replaced each time, not merged,
     * so an item that scrolls away and back counts again.
     */
    var shown = emptySet<Int>()
    fun check() {
        val lm = layoutManager
        // Any other layout manager gives an empty range, so nothing is reported for it.
        val range = when (lm) {
            is LinearLayoutManager -> lm.findFirstVisibleItemPosition()..lm.findLastVisibleItemPosition()
            is StaggeredGridLayoutManager -> (lm.findFirstVisibleItemPositions(null).minOrNull() ?: -1)..
                    (lm.findLastVisibleItemPositions(null).maxOrNull() ?: -1)
            else -> IntRange.EMPTY
        }
        // Adapter positions become data positions. With one header, adapter row 0 is dropped and
        // rows 1..5 become 0..4. Rows past data.size, such as a footer, are dropped.
        val visible = range.map { it - adapter.headerLayoutCount }.filter { it >= 0 && it < adapter.data.size }.toSet()
        val newOnes = visible - shown
        shown = visible
        if (newOnes.isNotEmpty()) ExposureItems(newOnes.sorted()).block()
    }
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) check()
        }
    })
    /**
     * Layouts during a scroll are skipped, because the idle state change makes the check then.
     */
    viewTreeObserver.addOnGlobalLayoutListener { if (scrollState == RecyclerView.SCROLL_STATE_IDLE) check() }
}
