/*
 * Shows a paged video feed on the community home follow tab, for all followed users or for one
 * followed user, chosen by the uid of the UpdateFollower given to newInstance. onViewCreated reads
 * that follower, builds the skeleton loading, empty and error view, and attaches this fragment as
 * the listener of the CommunityVideoListView; only the all-users feed loads right away.
 * requestData routes to requestAll, which pages by page number, or to requestSingleUser, which
 * pages by the last item's timestamp. Both pass results or errors to the list view and update the
 * skeleton status. EventBus is registered in onViewCreated and unregistered in onDestroyView, so
 * logout events arrive only while the view exists.
 */
package com.cytelix.piaoquanvideoplus.community.fragment.home

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.CommunityService
import com.cytelix.piaoquanvideoplus.api.UserService
import com.cytelix.piaoquanvideoplus.base.BaseFragment
import com.cytelix.piaoquanvideoplus.bean.UpdateFollower
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.FollowRequestRetry
import com.cytelix.piaoquanvideoplus.common.LoginEvent
import com.cytelix.piaoquanvideoplus.common.LogoutEvent
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.community.activity.CommunityMainActivity
import com.cytelix.piaoquanvideoplus.community.fragment.CommunityHomeFragment
import com.cytelix.piaoquanvideoplus.community.widget.CommunityTabBar
import com.cytelix.piaoquanvideoplus.community.widget.CommunityVideoListView
import com.cytelix.piaoquanvideoplus.community.widget.HorizonFollowUserView
import com.cytelix.piaoquanvideoplus.community.widget.loading.SkeletonBuilder
import com.cytelix.piaoquanvideoplus.community.widget.loading.SkeletonLoadingView
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class CommunityHomeFollowListFragment :BaseFragment() , CommunityVideoListView.CommunityVideoListListener {

    /**
     * Next page number for requestAll only. It is reset to 1 on refresh and advanced only after a
     * successful response.
     */
    private var mPageNum = 1
    private var mSkeletonLoadingView: SkeletonLoadingView? = null
    override fun getLayoutId(): Int {
        return R.layout.layout_community_home_follow_list
    }
    private var mUpdateFollower:UpdateFollower? = null

    private val debug:String = "fragment_debug"
    private var mLoadData = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        mUpdateFollower = arguments?.getParcelable("updateFollower")
        Log.e(debug,"onViewCreated , ${mUpdateFollower?.nickName} , savedInstanceState = $savedInstanceState")
        // Elvis binds tighter than ==, so this compares (uid ?: Int.MIN_VALUE) with ID_FOLLOW_ALL.
        // A null follower or uid never compares as null. The same check is repeated in resumePlay
        // and onLogoutEvent.
        val isAll = mUpdateFollower?.uid ?: Int.MIN_VALUE == HorizonFollowUserView.ID_FOLLOW_ALL
        val builder = SkeletonBuilder(context)
            .setSkeletonLayoutId(R.layout.layout_skeleton_video)
            .setLayoutManager(LinearLayoutManager(context, RecyclerView.VERTICAL, false))
            .setEmptyIcon(R.mipmap.ic_message_empty_fans)
            .setErrorClickListener {
                // Retry is not handled here. The follower's uid, possibly null, is posted as a
                // FollowRequestRetry event for whichever subscriber handles it.
                EventBus.getDefault().post(FollowRequestRetry(mUpdateFollower?.uid))
            }
        // Only the all-users list gets a navigation action on its empty state, which switches the
        // home fragment to the recommend tab. A single-user list shows only empty text.
        if (isAll) {
            builder.setEmptyText("你还没有关注任何人")
                .setEmptyNavigationText("去推荐看看")
                .setEmptyNavigationClickListener {
                    (activity as? CommunityMainActivity)?.homeFragment?.goRecommendTab()
                }
        } else {
            builder.setEmptyText("暂无内容")
        }
        mSkeletonLoadingView = builder.build()

        // The skeleton view was built just above, so the !! cannot fail here.
        requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).setEmptyView(mSkeletonLoadingView!!)
        requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).setCommunityVideoListListener(1, this)
        
        //全部关注列表创建后直接加载
        if (isAll) {
            requestData(true)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.e(debug,"onResume , ${mUpdateFollower?.nickName}")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.e(debug,"onSaveInstanceState , ${mUpdateFollower?.nickName}")
    }

    fun scroll2Top() {
        requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).recyclerView.smoothScrollToPosition(0)
    }

    /**
     * Resumes playback in the list and reports a pageView. followedUid is "all" for the all-users
     * list, otherwise the uid as a string, or "0" when the uid is null.
     */
    fun resumePlay() {
        val listView =requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list)
        listView?.doResume()
        val isAll = mUpdateFollower?.uid ?: Int.MIN_VALUE == HorizonFollowUserView.ID_FOLLOW_ALL
        bizTypeAndObjectTypeReport(
            BizTypeAndObjectType(bizType = "pageView"),
            mapOf("followedUid" to (if (isAll) "all" else (mUpdateFollower?.uid ?: 0).toString())), "followPage")
    }

    @Subscribe
    fun onLogoutEvent(logoutEvent: LogoutEvent) {
        // Only the all-users list reacts to logout, by showing the unlogged-in status and clearing
        // its data. Single-user lists keep their current content.
        if (mUpdateFollower?.uid ?: Int.MIN_VALUE == HorizonFollowUserView.ID_FOLLOW_ALL) {
            mSkeletonLoadingView?.setStatus(SkeletonLoadingView.Status.UnLogin)
            requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).removeCurrentListData()
        }
    }

    @Subscribe
    fun onLoginEvent(loginEvent: LoginEvent) {
    }

    /**
     * True only when the host is a resumed CommunityMainActivity whose current home child is a
     * CommunityHomeFollowFragment that has this fragment's uid selected. Any failed safe cast
     * gives a null child and so false.
     */
    private fun isPageShow():Boolean {
        val homeChild = ((activity as? CommunityMainActivity)?.currentFragment as? CommunityHomeFragment)?.getCurrentFragment()
        return activity is CommunityMainActivity
                && (activity as CommunityMainActivity).isResume
                && homeChild is CommunityHomeFollowFragment
                && homeChild.currentSelectedUid == mUpdateFollower?.uid
    }

    override fun requestData(refresh: Boolean) {
        Log.e("requestData","${mUpdateFollower?.nickName} , uid = ${mUpdateFollower?.uid}")
        // Without a logged-in user, no request is made. The list gets an error for this refresh
        // flag and the skeleton shows the unlogged-in status.
        if (currentUser == null) {
            mSkeletonLoadingView?.setStatus(SkeletonLoadingView.Status.UnLogin)
            requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).setRequestError("未登录" , refresh)
            return
        }
        if (refresh) {
            mPageNum = 1
            mSkeletonLoadingView?.setStatus(SkeletonLoadingView.Status.Loading)
            mRxManager.reset()
        }
        // ID_FOLLOW_ALL loads the all-users feed and any positive uid loads one user. Any other
        // value, including the Int.MIN_VALUE fallback, issues no request, so after a refresh the
        // skeleton stays in its Loading status.
        when (mUpdateFollower?.uid ?: Int.MIN_VALUE) {
            HorizonFollowUserView.ID_FOLLOW_ALL -> requestAll(refresh)
            in 1 ..Int.MAX_VALUE -> requestSingleUser(refresh, mUpdateFollower?.uid ?: 0)
        }
    }

    private fun requestAll(refresh: Boolean) {
        // Requests pages of 10. For example, a refresh asks for page 1 and on success sets
        // mPageNum to 2, so the next load-more asks for page 2. On error mPageNum stays put, so a
        // retry repeats the same page.
        mRxManager.add(
            CommunityService.instance.followList(mPageNum ,
                10,"followPage")
                .subscribe(object : BaseResponseSubscriber<List<VideoBean>>(true) {
                    override fun responseOnNext(t: List<VideoBean>) {
                        // Each video is tagged with the page source and followedUid "all" before
                        // it reaches the list, so later reports from those items carry it.
                        t.forEach {
                            it.belongPageSource = "followPage"
                            it.extraReportData["followedUid"] = "all"
                        }
                        val list = t.toMutableList()
                        // A successful refresh clears the home tab count and the follow update
                        // number. It releases every playing video only while this page is visible,
                        // and shows the empty status when the first page has no videos.
                        if (refresh) {
                            (activity as? CommunityMainActivity)?.let {
                                it.setTabCount(CommunityTabBar.COMMUNITY_TAB_HOME, 0, "home_follow")
                                it.homeFragment?.setFollowUpdateNumber(0)
                            }
                            if (isPageShow()) {
                                GSYVideoManager.releaseAllVideos()
                            }
                            if (list.isEmpty()) {
                                mSkeletonLoadingView?.setStatus(SkeletonLoadingView.Status.Empty)
                            }
                        }
                        requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).setRequestData(list, refresh)
                        mPageNum++
                    }

                    override fun responseOnError(message: String?) {
                        super.responseOnError(message)
                        requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).setRequestError(message, refresh)
                        // Unlike requestSingleUser, this sets the Fail status on every error,
                        // including load-more failures.
                        mSkeletonLoadingView?.setStatus(SkeletonLoadingView.Status.Fail)
                    }
                })
        )
    }

    private fun requestSingleUser(refresh: Boolean, targetUid: Int) {
        // Cursor paging by timestamp: a refresh or an empty list sends 0. Otherwise it sends the
        // last loaded item's lastTimestamp; if the last item has 1700, the next request asks from
        // 1700. mPageNum is not used.
        val time = if (refresh) 0L else {
            if (requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).listData.isNullOrEmpty()) {
                0L
            } else {
                requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).listData.last().lastTimestamp
            }
        }
        mRxManager.add(
            UserService.instance
                .loadLatelyVideosByCollectionId(0 ,
                    targetUid ,time , 10 , "followPage")
                .subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
                    override fun responseOnNext(t: List<VideoBean>?) {
                        // A null response is treated as an empty list, so the list view still gets
                        // a setRequestData call.
                        val list = t?.toMutableList() ?: mutableListOf()
                        list.forEach {
                            it.belongPageSource = "followPage"
                            it.extraReportData["followedUid"] = targetUid
                        }
                        // The empty status shows only for an empty refresh. An empty load-more
                        // just passes the empty list on.
                        if (list.isEmpty() && refresh) {
                            mSkeletonLoadingView?.setStatus(SkeletonLoadingView.Status.Empty)
                        }
                        requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).setRequestData(list, refresh)
                    }

                    override fun responseOnError(message: String?) {
                        super.responseOnError(message)
                        requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).setRequestError(message, refresh)
                        // The Fail status shows only when a refresh fails and the list holds
                        // nothing, so content already loaded stays visible after a failed refresh.
                        if (refresh && requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).isEmpty()) {
                            mSkeletonLoadingView?.setStatus(SkeletonLoadingView.Status.Fail)
                        }
                    }
                })
        )
    }

    override fun isShow(): Boolean {
        return isPageShow()
    }

    /**
     * This unregister pairs with the register in onViewCreated, so a recreated view registers
     * again without a duplicate subscription.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mLoadData = false
        Log.e(debug,"onDestroyView ${mUpdateFollower?.nickName}")
        EventBus.getDefault().unregister(this)
    }

    companion object {
        /**
         * The follower, which may be null, is stored under the "updateFollower" key that
         * onViewCreated reads back. A null follower makes every uid check fall back to
         * Int.MIN_VALUE.
         */
        fun newInstance(updateFollower: UpdateFollower?): CommunityHomeFollowListFragment {
            val fragment = CommunityHomeFollowListFragment()
            val args = Bundle()
            args.putParcelable("updateFollower", updateFollower)
            fragment.arguments = args
            return fragment
        }
    }
}
