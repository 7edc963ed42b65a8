package com.cytelix.piaoquanvideoplus.util.layoutmanager

import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * The recommend feed's columns; cards keep their column when the list grows, so no gap moves
 * them across.
 */
class StaggeredRecommendLayoutManager(spanCount: Int, orientation: Int) :
    StaggeredGridLayoutManager(spanCount, orientation) {
    init {
        // With GAP_HANDLING_NONE the layout never moves items between spans to close gaps after
        // the data changes.
        gapStrategy = GAP_HANDLING_NONE
    }
}
