/*
 * Hosts a two-page ViewPager of the follow feed (page 0) and the recommend feed (page 1) under a
 * tab strip, and coordinates video playback and login prompts between them. Each page switch
 * pauses GSYVideoManager playback, resumes the follow page only when it becomes current, and sends
 * a logged-out user who lands on the follow page through doAfterLogin. EventBus registration runs
 * from onViewCreated to onDestroyView, and a LogoutEvent inside that window moves the pager to the
 * recommend page. Tab re-clicks go to the current child page, and badge counts go to the hosting
 * CommunityMainActivity.
 */
package com.cytelix.piaoquanvideoplus.community.fragment

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.base.BaseFragment
import com.cytelix.piaoquanvideoplus.common.LogoutEvent
import com.cytelix.piaoquanvideoplus.community.activity.CommunityMainActivity
import com.cytelix.piaoquanvideoplus.community.fragment.home.CommunityHomeFollowFragment
import com.cytelix.piaoquanvideoplus.community.fragment.home.CommunityHomeRecommendFragment
import com.cytelix.piaoquanvideoplus.community.widget.CommunityPageTabView
import com.cytelix.piaoquanvideoplus.community.widget.CommunityTabBar
import com.cytelix.piaoquanvideoplus.util.doAfterLogin
import com.cytelix.piaoquanvideoplus.util.isLogin
import com.cytelix.piaoquanvideoplus.util.adapter.BetterFragmentStatePagerAdapter
import com.cytelix.piaoquanvideoplus.view.OnPageChangeListenerAdapter
import com.shuyu.gsyvideoplayer.GSYVideoManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class CommunityHomeFragment : BaseFragment(), TabReClickListener {

    /**
     * Page index of the recommend feed; HomeFragmentAdapter builds CommunityHomeRecommendFragment
     * for any position other than 0, so this must stay 1.
     */
    private val TAB_RECOMMEND = 1
    /**
     * Page index of the follow feed; it must equal the literal 0 that HomeFragmentAdapter tests.
     */
    private var TAB_FOLLOW = 0


    override fun getLayoutId(): Int = R.layout.fragment_community_home

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with the unregister in onDestroyView, so LogoutEvent is only handled while the
        // view and pager exist.
        EventBus.getDefault().register(this)
        // The child fragment manager ties the pages' lifetime to this fragment rather than to the
        // activity.
        requireView().findViewById<ViewPager>(R.id.view_pager).adapter =
            HomeFragmentAdapter(childFragmentManager)

        // Tabs are listed in page order (follow, then recommend) and bound to the same pager, so
        // each tab index matches its page.
        requireView().findViewById<CommunityPageTabView>(R.id.community_home_tab).setTab(
            mutableListOf<CommunityPageTabView.Tab>().also {
                it.add(CommunityPageTabView.Tab("关注", TAB_FOLLOW, false, true))
                it.add(CommunityPageTabView.Tab("推荐", TAB_RECOMMEND, true))
            },
            requireView().findViewById(R.id.view_pager)
        )

        requireView().findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(
            object : OnPageChangeListenerAdapter() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Stops the video from the page being left; resumePlay then restarts playback
                    // only when the newly selected position is the follow page, so selecting
                    // position 1 pauses and resumes nothing.
                    GSYVideoManager.onPause()
                    resumePlay()
                    // The follow tab asks a logged-out user to log in
                    if (position == TAB_FOLLOW) {
                        if (isLogin().not()) {
                            activity?.let {
                                // The empty callback means nothing extra runs after login; the
                                // pager stays on the follow page.
                                doAfterLogin(it, {})
                            }
                        }
                    }
                }
            }
        )
    }

    @Subscribe
    fun onLogoutEvent(logoutEvent: LogoutEvent) {
        // A logged-out user cannot use the follow feed, so the pager moves to the recommend page
        // with animation.
        goRecommendTab()
    }

    /**
     * Returns null when the adapter is not a HomeFragmentAdapter or when no fragment is registered
     * for the current position; requireView throws if the view is gone.
     */
    fun getCurrentFragment(): Fragment? {
        return (requireView().findViewById<ViewPager>(R.id.view_pager).adapter as? HomeFragmentAdapter)
            ?.getRegisteredFragment(
                requireView().findViewById<ViewPager>(R.id.view_pager).currentItem
            )
    }

    /**
     * Unseen videos of followed users; shown as the home tab's badge.
     */
    fun setFollowUpdateNumber(number: Int) {
        (activity as? CommunityMainActivity)?.setTabCount(CommunityTabBar.COMMUNITY_TAB_HOME, number, "home_follow")
    }

    /**
     * Unseen videos of joined topics; shown as the topic tab's badge.
     */
    fun setSubscribeUpdateNumber(number: Int) {
        (activity as? CommunityMainActivity)?.setTabCount(CommunityTabBar.COMMUNITY_TAB_TOPIC, number, "home_topic_subscribe")
    }

    fun goRecommendTab() {
        requireView().findViewById<ViewPager>(R.id.view_pager).setCurrentItem(TAB_RECOMMEND, true)
    }

    fun resumePlay() {
        // Only the follow page is resumed here; when the recommend page is current this does
        // nothing.
        if (requireView().findViewById<ViewPager>(R.id.view_pager).currentItem == TAB_FOLLOW) {
            (requireView().findViewById<ViewPager>(R.id.view_pager).adapter as? HomeFragmentAdapter)
                ?.getRegisteredFragment(TAB_FOLLOW)
                ?.let {
                    (it as? CommunityHomeFollowFragment)?.resumePlay()
                }

        }
    }

    override fun onTabReClick() {
        // Guards the requireView calls inside getCurrentFragment; the re-click reaches the child
        // only if that page implements TabReClickListener.
        if (hasViewCreated()) {
            (getCurrentFragment() as? TabReClickListener)?.onTabReClick()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * A fixed pager of two pages: position 0 builds the follow feed and every other position
     * builds the recommend feed.
     */
    class HomeFragmentAdapter(fm: FragmentManager?) : BetterFragmentStatePagerAdapter(fm) {
        override fun createFragment(position: Int): Fragment {
            return if (position == 0) CommunityHomeFollowFragment() else CommunityHomeRecommendFragment()
        }

        override fun pageCount(): Int {
            return 2
        }


    }
}
