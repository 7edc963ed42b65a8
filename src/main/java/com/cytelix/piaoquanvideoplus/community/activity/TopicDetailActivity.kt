/*
 * Shows one topic handed over in the intent as a serialized TopicInfo, with its join button and
 * its video list. onCreate reads the topic first and stops there if it is missing; it then
 * registers for EventBus, builds the skeleton view used as the list's empty view, and asks for the
 * first page. Pages of 10 come from CommunityService.topicNewList and go into
 * CommunityVideoListView, and pageNum advances after each answer. TopicSubscribeEvent updates the
 * held topic's subscribeStatus and redraws the button, so a join or leave made through
 * doTopSubscribeLogic shows here.
 */
package com.cytelix.piaoquanvideoplus.community.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.CommunityService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.TopicSubscribeEvent
import com.cytelix.piaoquanvideoplus.common.doTopSubscribeLogic
import com.cytelix.piaoquanvideoplus.community.bean.TopicInfo
import com.cytelix.piaoquanvideoplus.community.widget.CommunityVideoListView
import com.cytelix.piaoquanvideoplus.community.widget.loading.SkeletonBuilder
import com.cytelix.piaoquanvideoplus.community.widget.loading.SkeletonLoadingView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * One topic: its name, a join/leave button and its videos, newest first.
 */
class TopicDetailActivity : BaseActivity(), CommunityVideoListView.CommunityVideoListListener {
    companion object {
        fun launchActivity(context: Context, topicInfo: TopicInfo) {
            // The extra key must match the one read in onCreate.
            context.startActivity(Intent(context, TopicDetailActivity::class.java).putExtra("topicInfo", topicInfo))
        }
    }

    private lateinit var topicInfo: TopicInfo
    /**
     * The next page to ask for: reset to 1 on refresh and raised only after a successful answer.
     */
    private var pageNum = 1
    private var mSkeletonLoadingView: SkeletonLoadingView? = null

    /**
     * Looked up again on each access.
     */
    private val videoListView get() = findViewById<CommunityVideoListView>(R.id.video_list_view)

    override fun getLayoutId() = R.layout.activity_topic_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a TopicInfo extra, the activity finishes and onCreate returns before EventBus
        // registration and any view setup.
        topicInfo = intent.getSerializableExtra("topicInfo") as? TopicInfo ?: return finish()
        EventBus.getDefault().register(this)
        mSkeletonLoadingView = SkeletonBuilder(this)
            .setSkeletonLayoutId(R.layout.layout_skeleton_video)
            .setLayoutManager(LinearLayoutManager(this))
            .setEmptyIcon(R.mipmap.pic_video)
            .setErrorClickListener(View.OnClickListener { requestData(true) })
            .setEmptyText("暂无内容")
            .build()
        findViewById<View>(R.id.topic_detail_close).setOnClickListener { finish() }
        findViewById<TextView>(R.id.topic_detail_name).text = topicInfo.name
        findViewById<View>(R.id.topic_detail_subscribe).setOnClickListener {
            // Passes the status as it is held now, which onTopicSubscribeEvent keeps current.
            doTopSubscribeLogic(this, topicInfo.id, topicInfo.subscribeStatus)
        }
        showSubscribeStatus()
        videoListView.setRefreshLayout(findViewById<SwipeRefreshLayout>(R.id.swipe_layout))
        videoListView.setEmptyView(mSkeletonLoadingView!!)
        videoListView.setCommunityVideoListListener(7, this)
        requestData(true)
    }

    private fun showSubscribeStatus() {
        // Only 1 counts as joined; any other value shows the join state.
        val joined = topicInfo.subscribeStatus == 1
        findViewById<TextView>(R.id.topic_detail_subscribe).apply {
            text = if (joined) "已加入" else "加入"
            setBackgroundResource(if (joined) R.color.c_eeeeee else R.color.c_23A4FF)
            setTextColor(ContextCompat.getColor(context, if (joined) R.color.c666666 else R.color.white))
        }
    }

    @Subscribe
    fun onTopicSubscribeEvent(event: TopicSubscribeEvent) {
        // Events for other topics are ignored.
        if (event.topicId != topicInfo.id) return
        topicInfo.subscribeStatus = event.subscribeStatus
        showSubscribeStatus()
    }

    override fun onNotFirstResume() {
        super.onNotFirstResume()
        videoListView.doResume()
    }

    override fun requestData(refresh: Boolean) {
        // A refresh starts over at page 1 and shows the skeleton's loading state until an answer
        // comes.
        if (refresh) {
            pageNum = 1
            mSkeletonLoadingView?.status = SkeletonLoadingView.Status.Loading
            // The reset comes before add, so the new first-page request is added after the reset
            // and not cleared by it.
            mRxManager.reset()
        }
        mRxManager.add(CommunityService.getInstance().topicNewList(topicInfo.id, pageNum, 10, "topicDetailPage")
            .subscribe(object : BaseResponseSubscriber<List<VideoBean>?>() {
                override fun responseOnNext(t: List<VideoBean>?) {
                    // A null body counts as an empty page. For example, a refresh that gets 10
                    // videos moves pageNum from 1 to 2, so the next load asks for page 2. An error
                    // leaves pageNum unchanged, so the same page is asked for again.
                    val list = t?.toMutableList() ?: mutableListOf()
                    list.forEach { it.belongPageSource = "topicDetailPage" }
                    // Only an empty first page switches the skeleton to its empty state; an empty
                    // later page leaves the skeleton as it is.
                    if (list.isEmpty() && refresh) mSkeletonLoadingView?.status = SkeletonLoadingView.Status.Empty
                    videoListView.setRequestData(list, refresh)
                    pageNum++
                }

                override fun responseOnError(message: String?) {
                    super.responseOnError(message)
                    videoListView.setRequestError(message, refresh)
                    // The failure state shows only when a refresh fails and the list holds
                    // nothing; a failed later page keeps the videos that are shown.
                    if (refresh && videoListView.isEmpty()) mSkeletonLoadingView?.status = SkeletonLoadingView.Status.Fail
                }
            }))
    }

    override fun isShow() = isResume

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this)
    }
}
