package com.cytelix.piaoquanvideoplus.view.flowlayout

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.piaoquanvideoplus.App

/**
 * A row of chips (a tag adapter's items) that scrolls sideways.
 */
class GoogleFlowLayout(context: Context?) : RecyclerView(context ?: App.get()) {
    init {
        // this.context is App.get() when the given context was null.
        layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
    }
}
