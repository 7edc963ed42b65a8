package com.cytelix.piaoquanvideoplus.community.fragment

/**
 * A tab's content that reacts when its tab is tapped again while current.
 */
interface TabReClickListener {
    /**
     * Called when this content's tab is tapped again while it is shown.
     */
    fun onTabReClick()
}
