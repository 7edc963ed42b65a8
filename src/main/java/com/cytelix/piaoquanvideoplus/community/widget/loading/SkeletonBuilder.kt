/*
 * A chainable builder: each setter stores one setting and returns the builder. build() creates a
 * new SkeletonLoadingView and hands every setting to its setup in one call, which leaves the view
 * in its loading state.
 */
package com.cytelix.piaoquanvideoplus.community.widget.loading

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Collects how a list's SkeletonLoadingView looks and acts; build() makes it.
 */
class SkeletonBuilder(private val context: Context?) {
    /**
     * Share of the free height above the state block, with the rest going below it; 0.3 puts 30%
     * above and 70% under.
     */
    private var verticalBias = 0.3f
    /**
     * When this stays 0, no placeholder cards are shown.
     */
    private var skeletonLayoutId = 0
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private var emptyIcon = 0
    private var emptyText = ""
    private var errorClickListener: View.OnClickListener? = null
    /**
     * If this stays empty, the navigation link is hidden even in the empty state.
     */
    private var emptyNavigationText = ""
    private var emptyNavigationClickListener: View.OnClickListener? = null

    fun setVerticalBias(bias: Float) = apply { verticalBias = bias }

    fun setSkeletonLayoutId(layoutId: Int) = apply { skeletonLayoutId = layoutId }

    fun setLayoutManager(layoutManager: RecyclerView.LayoutManager) = apply { this.layoutManager = layoutManager }

    fun setItemDecoration(decoration: RecyclerView.ItemDecoration) = apply { itemDecoration = decoration }

    fun setEmptyIcon(icon: Int) = apply { emptyIcon = icon }

    fun setEmptyText(text: String) = apply { emptyText = text }

    fun setErrorClickListener(listener: View.OnClickListener) = apply { errorClickListener = listener }

    fun setEmptyNavigationText(text: String) = apply { emptyNavigationText = text }

    fun setEmptyNavigationClickListener(listener: View.OnClickListener) = apply { emptyNavigationClickListener = listener }

    fun build() = SkeletonLoadingView(context).apply {
        setup(skeletonLayoutId, layoutManager, itemDecoration, verticalBias, emptyIcon, emptyText,
            errorClickListener, emptyNavigationText, emptyNavigationClickListener)
    }
}
