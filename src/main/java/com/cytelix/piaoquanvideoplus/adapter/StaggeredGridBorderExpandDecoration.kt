package com.cytelix.piaoquanvideoplus.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces the cards of a staggered grid: spacePx around each card, so the gaps between cards are
 * twice as wide as the borders.
 */
class StaggeredGridBorderExpandDecoration(private val spacePx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // With spacePx 8: 8 px at the list edges and 16 px between neighbouring cards.
        outRect.set(spacePx, spacePx, spacePx, spacePx)
    }
}
