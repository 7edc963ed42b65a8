/*
 * Holds a screen's model, view and list adapter. onCreate builds the adapter through getAdapter
 * before initView and initData, so subclasses can call initRecyclerView and addLoadMoreListener
 * from initView with mAdapter already set. The presenter is itself the item-click and load-more
 * listener, with empty handlers to override. onDestory drops the model and view but keeps the
 * adapter.
 */
package com.cytelix.piaoquanvideoplus.videocreate.mvp.base

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.util.adapter.BaseMultiItemExpandAdapter

/**
 * A list presenter: its model, its view, and the adapter of the view's list.
 */
abstract class BasePersenter<M, V, T : IBaseModelEntity>(model: M, view: V) : OnItemClickListener, OnLoadMoreListener {
    protected val TAG: String = javaClass.simpleName
    protected var mModel: M? = model
    protected var mRootView: V? = view
    var mAdapter: BaseMultiItemExpandAdapter<T, BaseViewHolder>? = null

    abstract fun getAdapter(): BaseMultiItemExpandAdapter<T, BaseViewHolder>

    open fun onCreate() {
        // This must come first, because initRecyclerView and addLoadMoreListener do nothing while
        // mAdapter is null.
        mAdapter = getAdapter()
        initView()
        initData()
    }

    open fun onDestory() {
        // Callbacks that arrive after this see null in both fields, so subclasses reach them
        // through safe calls.
        mRootView = null
        mModel = null
    }

    open fun initView() {}

    open fun initData() {}

    override fun onLoadMore() {}

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {}

    protected fun initRecyclerView(context: Context?, recyclerView: RecyclerView?, layoutManager: RecyclerView.LayoutManager) {
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = mAdapter
        // Taps on rows come back to this presenter's onItemClick.
        mAdapter?.setOnItemClickListener(this)
    }

    protected fun addLoadMoreListener() {
        mAdapter?.loadMoreModule?.setOnLoadMoreListener(this)
    }

    protected fun clearAdapterData() {
        // The list is cleared in place and then redrawn in full, because no range is known for the
        // change.
        mAdapter?.data?.clear()
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Single choice: the row at position becomes the only selected one.
     */
    protected fun BaseQuickAdapter<IBaseModelEntity, BaseViewHolder>.updateAdapterSelectStatus(position: Int) {
        data.forEachIndexed { i, item ->
            item.itemStatus.select = i == position
            if (i == position) item.itemStatus.status = Status.PREPARE
        }
        notifyDataSetChanged()
    }
}
