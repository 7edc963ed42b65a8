/*
 * Shows a paged video feed for the user's subscribed topics, either the combined list of all
 * joined topics or a single topic, chosen by the id of the UpdateTopic passed to newInstance.
 * onViewCreated builds a skeleton empty/error view for that mode and starts loading only for the
 * combined list. requestData then picks requestAll or requestSingleTopic, and both feed results or
 * errors into the same CommunityVideoListView. The paging counter mPageNum is shared by both paths
 * and reset to 1 on refresh. EventBus registration in onViewCreated is paired with unregistration
 * in onDestroyView, and logout clears only the combined list.
 */
package com.cytelix.piaoquanvideoplus.community.fragment.topic

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.CommunityService
import com.cytelix.piaoquanvideoplus.base.BaseFragment
import com.cytelix.piaoquanvideoplus.bean.UpdateTopic
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.LoginEvent
import com.cytelix.piaoquanvideoplus.common.LogoutEvent
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.common.SubscribeTopicRequestRetry
import com.cytelix.piaoquanvideoplus.community.activity.CommunityMainActivity
import com.cytelix.piaoquanvideoplus.community.fragment.CommunityTopicFragment
import com.cytelix.piaoquanvideoplus.community.widget.CommunityTabBar
import com.cytelix.piaoquanvideoplus.community.widget.CommunityVideoListView
import com.cytelix.piaoquanvideoplus.community.widget.HorizonSubscribeTopicView
import com.cytelix.piaoquanvideoplus.community.widget.loading.SkeletonBuilder
import com.cytelix.piaoquanvideoplus.community.widget.loading.SkeletonLoadingView
import com.cytelix.piaoquanvideoplus.util.currentUser

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class CommunityTopicSubscribeListFragment : BaseFragment(), CommunityVideoListView.CommunityVideoListListener {
    override fun getLayoutId(): Int {
        return R.layout.layout_community_topic_subscribe_list
    }


    /**
     * Created in onViewCreated and handed to the list as its empty view, so its status (Loading,
     * Empty, Fail, UnLogin) decides what shows while the list has no items.
     */
    private var mSkeletonLoadingView: SkeletonLoadingView? = null

    private var mUpdateTopic: UpdateTopic? = null
    /**
     * Next page to ask the server for, starting at 1.
     */
    private var mPageNum = 1

    companion object {
        /**
         * The topic travels in the fragment arguments under "updateTopic" and is read back in
         * onViewCreated, so it survives fragment recreation; a null topic is allowed and makes the
         * id lookups below fall back to Integer.MIN_VALUE.
         */
        fun newInstance(updateTopic: UpdateTopic?): CommunityTopicSubscribeListFragment {
            return CommunityTopicSubscribeListFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("updateTopic", updateTopic)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        mUpdateTopic = arguments?.getParcelable("updateTopic")

        // Elvis binds tighter than ==, so this compares (id or Integer.MIN_VALUE) with
        // ID_SUBSCRIBE_ALL.
        val allList = mUpdateTopic?.id ?: Integer.MIN_VALUE == HorizonSubscribeTopicView.ID_SUBSCRIBE_ALL

        val skeletonBuilder = SkeletonBuilder(context)
            .setSkeletonLayoutId(R.layout.layout_skeleton_video)
            .setLayoutManager(LinearLayoutManager(context))
            .setEmptyIcon(R.mipmap.ic_message_empty_fans)
            .setErrorClickListener {
                // Retry posts an event with the topic id instead of calling requestData directly.
                EventBus.getDefault().post(SubscribeTopicRequestRetry(mUpdateTopic?.id))
            }

        if (allList) {
            // Only the combined list offers a link that switches the main activity to the topic
            // tab and opens hot topics.
            skeletonBuilder.setEmptyText("你还没有加入话题")
                .setEmptyNavigationText("去看看热门话题")
                .setEmptyNavigationClickListener {
                    (activity as? CommunityMainActivity)?.apply {
                        goTab(CommunityTabBar.COMMUNITY_TAB_TOPIC)
                        (currentFragment as? CommunityTopicFragment)?.goHotTopic()
                    }
                }
        } else {
            skeletonBuilder.setEmptyText("暂无内容")
        }
        mSkeletonLoadingView = skeletonBuilder.build()

        requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).setEmptyView(mSkeletonLoadingView!!)

        requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).setCommunityVideoListListener(2, this)

        // Single-topic lists issue no request here; their first load has to come from a later
        // requestData call.
        if (allList) {
            requestData(true)
        }
    }


    override fun requestData(refresh: Boolean) {
        // Without a logged-in user no request is made and the list receives an error carrying the
        // refresh flag.
        if (currentUser == null) {
            mSkeletonLoadingView?.setStatus(SkeletonLoadingView.Status.UnLogin)
            requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).setRequestError("未登录", refresh)
            return
        }
        if (refresh) {
            mPageNum = 1
            mSkeletonLoadingView?.setStatus(SkeletonLoadingView.Status.Loading)
            // Called before the new request is added, so on refresh the tracker is cleared first
            // and then holds the fresh request.
            mRxManager.reset()
        }
        val listType = mUpdateTopic?.id ?: Integer.MIN_VALUE
        if (listType == HorizonSubscribeTopicView.ID_SUBSCRIBE_ALL) {
            requestAll(refresh)
        } else if (listType > 0) {
            requestSingleTopic(refresh, listType)
        }
    }

    private fun requestAll(refresh: Boolean) {
        mRxManager.add(CommunityService.getInstance().mySubscribedList(mPageNum, 10, "joinedTopicPage")
            .subscribe(object : BaseResponseSubscriber<List<VideoBean>>(true) {
                override fun responseOnNext(t: List<VideoBean>) {
                    t.forEach {
                        it.belongPageSource = "joinedTopicPage"
                        // Every video is tagged with the page source and topicId "all" so later
                        // reports can tell where it was shown.
                        it.extraReportData["topicId"] = "all"
                    }
                    // A refresh of the combined list zeroes the subscribe tab badge and the home
                    // fragment's update count.
                    if (refresh) {
                        (activity as? CommunityMainActivity)?.setTabCount(1, 0, "home_topic_subscribe")
                        (activity as? CommunityMainActivity)?.homeFragment?.setSubscribeUpdateNumber(0)
                    }
                    val list = t.toMutableList()
                    if (list.isEmpty() && refresh) {
                        mSkeletonLoadingView?.setStatus(SkeletonLoadingView.Status.Empty)
                    }
                    requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list)
                        .setRequestData(list, refresh)
                    // The page advances only after a successful response, so a failed load of page
                    // 2 retries page 2.
                    mPageNum++

                }

                // Unlike the single-topic path, any error here, refresh or not, sets the skeleton
                // to Fail.
                override fun responseOnError(message: String?) {
                    super.responseOnError(message)
                    requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list)
                        .setRequestError(message, refresh)

                    mSkeletonLoadingView?.setStatus(SkeletonLoadingView.Status.Fail)
                }
            }))
    }

    private fun requestSingleTopic(refresh: Boolean, topicId: Int) {
        mRxManager.add(CommunityService.getInstance().topicNewList(topicId, mPageNum, 10, "joinedTopicPage")
            .subscribe(object : BaseResponseSubscriber<List<VideoBean>?>() {
                override fun responseOnNext(t: List<VideoBean>?) {
                    // Here the page advances before the list is processed; a null body counts as
                    // an empty page and still advances it.
                    mPageNum++
                    val list = t?.toMutableList() ?: mutableListOf()
                    list.forEach {
                        it.belongPageSource = "joinedTopicPage"
                        // The numeric topic id is stored, where the combined list stores the
                        // string "all".
                        it.extraReportData["topicId"] = topicId
                    }
                    if (list.isNullOrEmpty() && refresh) {
                        mSkeletonLoadingView?.setStatus(SkeletonLoadingView.Status.Empty)
                    }
                    requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list)
                        .setRequestData(list, refresh)
                }

                override fun responseOnError(message: String?) {
                    super.responseOnError(message)
                    requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list)
                        .setRequestError(message, refresh)

                    // Fail is shown only when a refresh fails and the list has nothing to display,
                    // so a failed refresh over existing items keeps them visible.
                    if (refresh && requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).isEmpty()) {
                        mSkeletonLoadingView?.setStatus(SkeletonLoadingView.Status.Fail)
                    }
                }
            }))
    }


    override fun isShow(): Boolean {
        // Visible only while the host activity is resumed, the topic tab is current, and its
        // selected topic id equals this fragment's id. Comparing with a null topic id matches only
        // a null selection.
        val isResume = (activity as? CommunityMainActivity)?.isResume == true
        if (!isResume) {
            return false
        }
        val currentFragment = ((activity as? CommunityMainActivity)?.currentFragment as? CommunityTopicFragment)?.getCurrentFragment()
        if (currentFragment is CommunityTopicSubscribeFragment) {
            return currentFragment.currentSelectedTopicId == mUpdateTopic?.id
        }
        return false
    }

    fun scroll2Top() {
        // Smooth scroll back to the first item.
        requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).recyclerView.apply {
            smoothScrollToPosition(0)
        }
    }

    fun resumePlay() {
        requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list)?.doResume()
        // Same combined-list test as in onViewCreated.
        val allList = mUpdateTopic?.id ?: Integer.MIN_VALUE == HorizonSubscribeTopicView.ID_SUBSCRIBE_ALL

        // Each resume reports a page view with topicId "all" for the combined list, otherwise the
        // topic id, or "0" when the topic is null.
        bizTypeAndObjectTypeReport(
            BizTypeAndObjectType(bizType = "pageView"),
            mapOf("topicId" to if (allList) "all" else "${mUpdateTopic?.id ?: 0}"),
            "joinedTopicPage"
        )
    }

    @Subscribe
    fun onLoginEvent(loginEvent: LoginEvent) {

    }

    @Subscribe
    fun onLogoutEvent(logoutEvent: LogoutEvent) {
        val allList = mUpdateTopic?.id ?: Integer.MIN_VALUE == HorizonSubscribeTopicView.ID_SUBSCRIBE_ALL

        // Single-topic lists keep their items after logout; only the combined list switches to the
        // UnLogin view and drops its data.
        if (allList) {
            mSkeletonLoadingView?.setStatus(SkeletonLoadingView.Status.UnLogin)
            requireView().findViewById<CommunityVideoListView>(R.id.follow_video_list).removeCurrentListData()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with register in onViewCreated, so events stop reaching this fragment once its
        // view is destroyed.
        EventBus.getDefault().unregister(this)
    }
}
