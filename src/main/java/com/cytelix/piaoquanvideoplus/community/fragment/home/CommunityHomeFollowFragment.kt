/*
 * Keeps followers and the pager's pages in step. Page i shows the list of followers[i], and index
 * 0 is the "all" entry. loadFollowers fills followers from the strip's answer, rebuilds the pages
 * and selects a valid page. select records the shown uid, moves the strip's highlight, pauses the
 * shared video player and resumes playback in the page now shown. Login, logout and retry events
 * arrive over EventBus, which is registered with the view and unregistered when it goes.
 */
package com.cytelix.piaoquanvideoplus.community.fragment.home

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.base.BaseFragment
import com.cytelix.piaoquanvideoplus.bean.UpdateFollower
import com.cytelix.piaoquanvideoplus.common.FollowRequestRetry
import com.cytelix.piaoquanvideoplus.common.HorizonAllFollowClickEvent
import com.cytelix.piaoquanvideoplus.common.LoginEvent
import com.cytelix.piaoquanvideoplus.common.LogoutEvent
import com.cytelix.piaoquanvideoplus.community.widget.HorizonFollowUserView
import com.cytelix.piaoquanvideoplus.util.adapter.BetterFragmentStatePagerAdapter
import com.cytelix.piaoquanvideoplus.util.isLogin
import com.cytelix.piaoquanvideoplus.view.OnPageChangeListenerAdapter
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The follow page: the strip of followed users over one video list per strip entry, the first
 * being all of them. Picking a user in the strip or swiping the lists selects that user.
 */
class CommunityHomeFollowFragment : BaseFragment() {

    /**
     * The uid of the list shown: -1 for all followed users.
     */
    var currentSelectedUid: Int? = HorizonFollowUserView.ID_FOLLOW_ALL
        /**
         * Only select changes it. It is null when the selected position has no follower.
         */
        private set

    /**
     * Starts with just the "all" entry, so the pager has one page before any load or when logged
     * out.
     */
    private val followers = mutableListOf(allFollower())

    private fun allFollower() = UpdateFollower(nickName = "全部", uid = HorizonFollowUserView.ID_FOLLOW_ALL)

    override fun getLayoutId() = R.layout.fragment_community_home_follow

    /**
     * Both getters need the fragment's view to exist and look the view up on each access.
     */
    private val userView get() = requireView().findViewById<HorizonFollowUserView>(R.id.follow_user_view)

    private val pager get() = requireView().findViewById<ViewPager>(R.id.follow_view_pager)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        val refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.follow_refresh_layout)
        userView.setOutRefreshLayout(refreshLayout)
        // The strip's position is used as the page index, so the two must list users in the same
        // order.
        userView.setOnItemClick { _, position -> pager.setCurrentItem(position, true) }
        // A pull reloads the strip and refreshes only the list on screen.
        refreshLayout.setOnRefreshListener {
            loadFollowers()
            listFragment(pager.currentItem)?.requestData(true)
        }
        pager.adapter = FollowPagerAdapter(childFragmentManager)
        pager.addOnPageChangeListener(object : OnPageChangeListenerAdapter() {
            override fun onPageSelected(position: Int) {
                select(position)
            }
        })
        // When logged out, the strip is hidden and only the "all" page exists.
        if (isLogin()) loadFollowers() else userView.visibility = View.GONE
    }

    private fun loadFollowers() {
        userView.requestData { list ->
            followers.clear()
            // The strip's "more" entry has no page of its own, so it is kept out of followers.
            followers.addAll(list.filter { it.uid != HorizonFollowUserView.ID_FOLLOW_MORE })
            pager.adapter?.notifyDataSetChanged()
            // This keeps the current page in range. For example, if page 5 was shown and 3
            // followers come back, page 2 is selected.
            select(pager.currentItem.coerceAtMost(followers.size - 1))
        }
    }

    private fun select(position: Int) {
        // getOrNull gives null instead of throwing when the position is past the list.
        currentSelectedUid = followers.getOrNull(position)?.uid
        userView.selectPosition(position)
        userView.scrollCenter(position)
        // Pausing first stops the video of the page left before the new page's list resumes
        // playing.
        GSYVideoManager.onPause()
        resumePlay()
    }

    /**
     * This is null when that page's fragment is not registered or is not a follow list.
     */
    private fun listFragment(position: Int) =
        (pager.adapter as? FollowPagerAdapter)?.getRegisteredFragment(position) as? CommunityHomeFollowListFragment

    fun resumePlay() {
        // It acts only when this fragment and the list fragment both have their views.
        if (hasViewCreated()) listFragment(pager.currentItem)?.takeIf { it.hasViewCreated() }?.resumePlay()
    }

    @Subscribe
    fun onFollowRequestRetry(retry: FollowRequestRetry) {
        // A retry for "all" also reloads the strip, but only when logged in. The list whose uid
        // matches is then refreshed.
        if (retry.uid == HorizonFollowUserView.ID_FOLLOW_ALL && isLogin()) loadFollowers()
        listFragment(followers.indexOfFirst { it.uid == retry.uid })?.requestData(true)
    }

    /**
     * A user opened from the page of all followed users is seen.
     */
    @Subscribe
    fun onHorizonAllFollowClickEvent(event: HorizonAllFollowClickEvent) {
        userView.markUpdate(event.uid)
    }

    @Subscribe
    fun onLoginEvent(loginEvent: LoginEvent) {
        // After login, the strip is reloaded and the first list, "all", is refreshed.
        loadFollowers()
        listFragment(0)?.requestData(true)
    }

    @Subscribe
    fun onLogoutEvent(logoutEvent: LogoutEvent) {
        // The pages are reset to the single "all" entry, the strip is hidden and the pager returns
        // to the first page.
        followers.clear()
        followers.add(allFollower())
        pager.adapter?.notifyDataSetChanged()
        userView.visibility = View.GONE
        pager.currentItem = 0
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private inner class FollowPagerAdapter(fm: FragmentManager) : BetterFragmentStatePagerAdapter(fm) {
        /**
         * Each page's list is made for the follower at the same index.
         */
        override fun createFragment(position: Int): Fragment = CommunityHomeFollowListFragment.newInstance(followers[position])

        override fun pageCount() = followers.size

        // The strip's users can change on every load, so pages are made anew.
        override fun getItemPosition(`object`: Any) = PagerAdapter.POSITION_NONE
    }
}
