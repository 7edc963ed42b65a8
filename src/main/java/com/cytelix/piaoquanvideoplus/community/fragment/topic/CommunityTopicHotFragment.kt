/*
 * Lists the topics from CommunityService.hotTopicList one page at a time, with pull-to-refresh and
 * load-more. requestPage is the single path for both: a refresh starts at page 1 and replaces the
 * data, and a load-more appends the next page. pageNum advances only on success. A tap opens
 * TopicDetailActivity for that item. TopicSubscribeEvent is received while the view exists and
 * updates the matching items in place.
 */
package com.cytelix.piaoquanvideoplus.community.fragment.topic

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.CommunityService
import com.cytelix.piaoquanvideoplus.base.BaseFragment
import com.cytelix.piaoquanvideoplus.common.TopicSubscribeEvent
import com.cytelix.piaoquanvideoplus.community.activity.TopicDetailActivity
import com.cytelix.piaoquanvideoplus.community.bean.TopicInfo
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The hot topics, most members first, page by page; a tap opens the topic.
 */
class CommunityTopicHotFragment : BaseFragment() {

    /**
     * The adapter belongs to the fragment, not the view, so its data stays when the view is made
     * again.
     */
    private val adapter = HotTopicAdapter()
    private var pageNum = 1

    private val refreshLayout get() = requireView().findViewById<SwipeRefreshLayout>(R.id.topic_hot_refresh_layout)

    override fun getLayoutId() = R.layout.fragment_community_topic_hot

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        view.findViewById<RecyclerView>(R.id.topic_hot_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@CommunityTopicHotFragment.adapter
        }
        // The item object itself is passed to the topic page.
        adapter.setOnItemClickListener { _, _, position -> TopicDetailActivity.launchActivity(requireContext(), adapter.getItem(position)) }
        // Load-more asks for the page after the last one that succeeded.
        adapter.loadMoreModule.setOnLoadMoreListener { requestPage(false) }
        refreshLayout.setOnRefreshListener { requestPage(true) }
        requestPage(true)
    }

    private fun requestPage(refresh: Boolean) {
        // For example, a refresh asks for page 1 and a success moves pageNum to 2, so the next
        // load-more asks for page 2. A failed page leaves pageNum unchanged, so the retry asks for
        // the same page.
        if (refresh) {
            pageNum = 1
            mRxManager.reset()
        }
        mRxManager.add(CommunityService.getInstance().hotTopicList(pageNum)
            .subscribe(object : BaseResponseSubscriber<List<TopicInfo>>(true) {
                override fun responseOnNext(t: List<TopicInfo>) {
                    // A refresh replaces the whole list; a later page is appended.
                    if (refresh) adapter.setNewInstance(t.toMutableList()) else adapter.addData(t)
                    // Any empty page, a first page included, ends load-more. A non-empty page lets
                    // it continue.
                    if (t.isEmpty()) adapter.loadMoreModule.loadMoreEnd() else adapter.loadMoreModule.loadMoreComplete()
                    pageNum++
                }

                override fun responseOnError(message: String?) {
                    super.responseOnError(message)
                    // Only a failed load-more marks the footer as failed; a failed refresh leaves
                    // the list as it was.
                    if (!refresh) adapter.loadMoreModule.loadMoreFail()
                }

                override fun requestComplete() {
                    // The guard is needed because refreshLayout reads requireView, which fails
                    // once the view is gone.
                    if (hasViewCreated()) refreshLayout.isRefreshing = false
                }
            }))
    }

    /**
     * A join or leave on the topic page shows when the topic is opened again from here.
     */
    @Subscribe
    fun onTopicSubscribeEvent(event: TopicSubscribeEvent) {
        // The status is only stored, not redrawn, since rows don't show it.
        adapter.data.filter { it.id == event.topicId }.forEach { it.subscribeStatus = event.subscribeStatus }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    class HotTopicAdapter : BaseQuickAdapter<TopicInfo, BaseViewHolder>(R.layout.layout_item_topic_hot), LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: TopicInfo) {
            ImageLoader.getInstance().displayImage(item.image11Path, holder.getView(R.id.topic_hot_image))
            holder.setText(R.id.topic_hot_name, item.name)
            // For example, 120 shows as "120人加入".
            holder.setText(R.id.topic_hot_count, "${item.participantNum}人加入")
        }
    }
}
