package com.cytelix.piaoquanvideoplus.community.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader

/**
 * Every followed user, page by page; a tap opens that user's latest videos.
 */
class CommunityHorizonAllActivity : BaseActivity() {
    companion object {
        const val TYPE_FOLLOW = 1

        fun launchActivity(context: Context, type: Int) {
            context.startActivity(Intent(context, CommunityHorizonAllActivity::class.java).putExtra("type", type))
        }
    }

    private val adapter = FollowerAdapter()
    private var pageNum = 1

    override fun getLayoutId() = R.layout.activity_community_horizon_all

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<android.view.View>(R.id.horizon_all_close).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.horizon_all_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@CommunityHorizonAllActivity.adapter
        }
        adapter.setOnItemClickListener { _, _, position ->
            adapter.getItem(position).let { UserVideoUpdateVideoActivity.launchActivity(this, it.uid, it.nickName) }
        }
        adapter.loadMoreModule.setOnLoadMoreListener { requestPage() }
        requestPage()
    }

    private fun requestPage() {
        mRxManager.add(CommunityService.getInstance().followUserList(pageNum)
            .subscribe(object : BaseResponseSubscriber<List<UpdateFollower>>(true) {
                override fun responseOnNext(t: List<UpdateFollower>) {
                    adapter.addData(t)
                    if (t.isEmpty()) adapter.loadMoreModule.loadMoreEnd() else adapter.loadMoreModule.loadMoreComplete()
                    pageNum++
                }

                override fun responseOnError(message: String?) {
                    super.responseOnError(message)
                    adapter.loadMoreModule.loadMoreFail()
                }
            }))
    }

    class FollowerAdapter : BaseQuickAdapter<UpdateFollower, BaseViewHolder>(R.layout.layout_item_horizon_all_follow),
        LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: UpdateFollower) {
            ImageLoader.getInstance().displayCircleImage(item.avatarUrl, holder.getView(R.id.horizon_all_avatar), R.mipmap.pic_personage)
            holder.setText(R.id.horizon_all_nick, item.nickName)
            holder.setGone(R.id.horizon_all_update, item.hasUpdate == 0)
        }
    }
}
