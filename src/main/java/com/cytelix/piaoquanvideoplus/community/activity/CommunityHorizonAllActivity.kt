package com.cytelix.piaoquanvideoplus.community.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.CommunityService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.bean.UpdateFollower
import com.cytelix.piaoquanvideoplus.bean.UpdateTopic
import com.cytelix.piaoquanvideoplus.common.HorizonAllFollowClickEvent
import com.cytelix.piaoquanvideoplus.common.HorizonAllSubscribeClickEvent
import com.cytelix.piaoquanvideoplus.community.bean.TopicInfo
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import org.greenrobot.eventbus.EventBus
import rx.Observable

/**
 * Every followed user (type 1), page by page, a tap opening that user's latest videos; or every
 * joined topic (type 2), a tap opening the topic.
 */
class CommunityHorizonAllActivity : BaseActivity() {
    companion object {
        const val TYPE_FOLLOW = 1
        const val TYPE_SUBSCRIBE = 2

        fun launchActivity(context: Context, type: Int) {
            context.startActivity(Intent(context, CommunityHorizonAllActivity::class.java).putExtra("type", type))
        }
    }

    private val adapter = FollowerAdapter()
    private val topicAdapter = TopicAdapter()
    /**
     * This is read from the intent on every use. A missing type, or any value other than 2, lists
     * followed users.
     */
    private val isTopic get() = intent.getIntExtra("type", TYPE_FOLLOW) == TYPE_SUBSCRIBE
    /**
     * The next page to fetch, starting at 1. It moves on only after a reply, so a failed page is
     * asked for again on the next load-more.
     */
    private var pageNum = 1

    override fun getLayoutId() = R.layout.activity_community_horizon_all

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<android.view.View>(R.id.horizon_all_close).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.horizon_all_list).apply {
            layoutManager = LinearLayoutManager(context)
            // Only one adapter is attached to the list. The other still gets its listeners below
            // but never shows rows.
            adapter = if (isTopic) topicAdapter else this@CommunityHorizonAllActivity.adapter
        }
        if (isTopic) findViewById<TextView>(R.id.horizon_all_title).text = "全部加入的话题"
        topicAdapter.setOnItemClickListener { _, _, position ->
            val topic = topicAdapter.getItem(position)
            // Every topic listed here is one the viewer joined, so it opens with subscribeStatus
            // 1.
            TopicDetailActivity.launchActivity(this, TopicInfo(topic.id, topic.name, subscribeStatus = 1))
            EventBus.getDefault().post(HorizonAllSubscribeClickEvent(topic.id))
        }
        topicAdapter.loadMoreModule.setOnLoadMoreListener { requestPage() }
        adapter.setOnItemClickListener { _, _, position ->
            adapter.getItem(position).let {
                UserVideoUpdateVideoActivity.launchActivity(this, it.uid, it.nickName)
                EventBus.getDefault().post(HorizonAllFollowClickEvent(it.uid))
            }
        }
        adapter.loadMoreModule.setOnLoadMoreListener { requestPage() }
        requestPage()
    }

    private fun requestPage() {
        // The same pageNum counts pages for whichever list is shown.
        if (isTopic) requestPage(CommunityService.getInstance().mySubscribedTopicList(pageNum), topicAdapter)
        else requestPage(CommunityService.getInstance().followUserList(pageNum), adapter)
    }

    private fun <T> requestPage(page: Observable<List<T>>, adapter: BaseQuickAdapter<T, BaseViewHolder>) {
        mRxManager.add(page
            .subscribe(object : BaseResponseSubscriber<List<T>>(true) {
                override fun responseOnNext(t: List<T>) {
                    adapter.addData(t)
                    // An empty page ends loading more. Any page with items allows another request,
                    // however short it is.
                    if (t.isEmpty()) adapter.loadMoreModule.loadMoreEnd() else adapter.loadMoreModule.loadMoreComplete()
                    pageNum++
                }

                override fun responseOnError(message: String?) {
                    // The default error handling runs first. Load-more then shows the failure, and
                    // the next load-more retries the same page.
                    super.responseOnError(message)
                    adapter.loadMoreModule.loadMoreFail()
                }
            }))
    }

    /**
     * Both adapters share one item layout and differ only in what they bind.
     */
    class FollowerAdapter : BaseQuickAdapter<UpdateFollower, BaseViewHolder>(R.layout.layout_item_horizon_all_follow),
        LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: UpdateFollower) {
            ImageLoader.getInstance().displayCircleImage(item.avatarUrl, holder.getView(R.id.horizon_all_avatar), R.mipmap.pic_personage)
            holder.setText(R.id.horizon_all_nick, item.nickName)
            // The update mark is hidden when hasUpdate is 0 and shown for any other value.
            holder.setGone(R.id.horizon_all_update, item.hasUpdate == 0)
        }
    }

    class TopicAdapter : BaseQuickAdapter<UpdateTopic, BaseViewHolder>(R.layout.layout_item_horizon_all_follow),
        LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: UpdateTopic) {
            // Topic pictures get no circle crop and no placeholder, unlike the follower avatars.
            ImageLoader.getInstance().displayImage(item.image11Path, holder.getView(R.id.horizon_all_avatar))
            holder.setText(R.id.horizon_all_nick, item.name)
            holder.setGone(R.id.horizon_all_update, item.hasUpdate == 0)
        }
    }
}
