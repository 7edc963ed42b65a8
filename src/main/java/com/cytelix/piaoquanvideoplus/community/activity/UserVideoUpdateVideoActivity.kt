/*
 * Shows a paged video list for one user, whose uid and nickname arrive as Intent extras set by
 * launchActivity. onCreate closes the screen on a missing or non-positive uid, builds a skeleton
 * view to serve as the list's empty view, wires the list to its swipe layout, and starts the first
 * refresh. requestData fetches pages keyed by the last item's timestamp and hands either the
 * results or the error back to the list view.
 */
package com.cytelix.piaoquanvideoplus.community.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.UserService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.community.widget.CommunityVideoListView
import com.cytelix.piaoquanvideoplus.community.widget.loading.SkeletonBuilder
import com.cytelix.piaoquanvideoplus.community.widget.loading.SkeletonLoadingView

import kotlinx.android.synthetic.main.activity_user_video_update.*

class UserVideoUpdateVideoActivity() : BaseActivity(), CommunityVideoListView.CommunityVideoListListener {
    private var mTargetUid : Int = 0
    private var mSkeletonLoadingView : SkeletonLoadingView? = null
    override fun getLayoutId(): Int = R.layout.activity_user_video_update

    companion object{
        fun launchActivity(context: Context, uid : Int, nickName : String){
            context.startActivity(Intent(context,UserVideoUpdateVideoActivity::class.java).apply {
                putExtra("uid",uid)
                putExtra("nickName",nickName)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as 0, which the check below treats as invalid, so the screen
        // closes before any view setup runs.
        mTargetUid = intent.getIntExtra("uid",0)
        if (mTargetUid<=0){
            finish()
            return
        }
        mSkeletonLoadingView = SkeletonBuilder(this)
            .setVerticalBias(0.5f)
            .setSkeletonLayoutId(R.layout.layout_skeleton_video)
            .setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
            .setEmptyIcon(R.mipmap.pic_video)
            .setErrorClickListener(View.OnClickListener {
                // Retrying from the error state reloads from the start rather than continuing from
                // the current page.
                requestData(true)
            })
            .setEmptyText("没有内容")
            .build()

        update_video_close.setOnClickListener {
            finish()
        }

        update_user_nick.text = intent.getStringExtra("nickName") ?:""

        video_list_view.setRefreshLayout(swipe_layout)
        video_list_view.setEmptyView(mSkeletonLoadingView!!)
        video_list_view.setCommunityVideoListListener(6,this,true,true)
        requestData(true)
    }

    override fun onNotFirstResume() {
        super.onNotFirstResume()
        video_list_view.doResume()
    }

    override fun isStatusBarLightMode() = true

    override fun requestData(refresh: Boolean) {
        // paging cursor: timestamp of the last loaded item, 0 on refresh
        val cursor = if (refresh || video_list_view.getListData().isEmpty()){
            0L
        }else{
            // When appending, a last item with lastTimestamp 5000 makes 5000 the next cursor; an
            // empty list falls back to 0, the same as a refresh.
            video_list_view.getListData().last().lastTimestamp
        }
        mRxManager.add(UserService.getInstance().loadLatelyVideosByCollectionId(0,mTargetUid,cursor,10).subscribe(object : BaseResponseSubscriber<List<VideoBean>>(){
            override fun responseOnNext(t: List<VideoBean>?) {
                // A null body is treated as an empty page.
                val dataList = t?.toMutableList() ?: ArrayList<VideoBean>()
                dataList.forEach { item->
                    item.belongPageSource = "userUpdate"
                }
                // Only an empty first page switches the skeleton to Empty; an empty later page
                // leaves the skeleton status unchanged.
                if (dataList.isEmpty() && refresh){
                    mSkeletonLoadingView?.status = SkeletonLoadingView.Status.Empty
                }
                video_list_view.setRequestData(dataList,refresh)
            }

            override fun responseOnError(message: String?) {
                super.responseOnError(message)
                video_list_view.setRequestError(message,refresh)
                // Fail is shown only when a refresh failed with nothing already listed; otherwise
                // only the list view is told of the error.
                if (refresh && video_list_view.isEmpty()){
                    mSkeletonLoadingView?.status = SkeletonLoadingView.Status.Fail
                }
            }
        }))
    }

    // Reports to the list view, through the listener, whether this activity is currently resumed.
    override fun isShow(): Boolean {
        return isResume
    }
}
