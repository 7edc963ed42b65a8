/*
 * Hosts a two-page ViewPager of subscribed topics (page 0) and hot topics (page 1) under a tab
 * strip, and manages video playback and login prompts when pages switch. Selecting a page pauses
 * GSYVideoManager playback, resumes the subscribed page only if it is now current, and routes a
 * logged-out user on that page through doAfterLogin. EventBus registration spans onViewCreated to
 * onDestroyView, and a LogoutEvent in that span switches to the hot tab. Tab re-clicks are
 * forwarded to the current child page.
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
import com.cytelix.piaoquanvideoplus.community.fragment.topic.CommunityTopicHotFragment
import com.cytelix.piaoquanvideoplus.community.fragment.topic.CommunityTopicSubscribeFragment
import com.cytelix.piaoquanvideoplus.community.widget.CommunityPageTabView
import com.cytelix.piaoquanvideoplus.util.doAfterLogin
import com.cytelix.piaoquanvideoplus.util.isLogin
import com.cytelix.piaoquanvideoplus.util.adapter.BetterFragmentStatePagerAdapter
import com.cytelix.piaoquanvideoplus.view.OnPageChangeListenerAdapter
import com.shuyu.gsyvideoplayer.GSYVideoManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class CommunityTopicFragment : BaseFragment(), TabReClickListener {

    companion object {
        /**
         * Shared by the tab list, the page listener and TopicFragmentAdapter, so the tab index,
         * page position and fragment type stay in step.
         */
        const val TAB_TOPIC_SUBSCRIBE = 0
        const val TAB_TOPIC_HOT = 1
    }


    override fun getLayoutId(): Int = R.layout.fragment_community_topic

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Matched by the unregister in onDestroyView, so onLogoutEvent only runs while the pager
        // view exists.
        EventBus.getDefault().register(this)
        requireView().findViewById<ViewPager>(R.id.topic_view_pager).adapter =
            TopicFragmentAdapter(childFragmentManager)

        // Tabs are added in page order (subscribed first, then hot) and bound to topic_view_pager,
        // so tab indices match page positions.
        requireView().findViewById<CommunityPageTabView>(R.id.topic_tab_view).setTab(
            mutableListOf<CommunityPageTabView.Tab>().also {
                it.add(
                    CommunityPageTabView.Tab(
                        "我加入的", TAB_TOPIC_SUBSCRIBE, false,
                        true
                    )
                )
                it.add(
                    CommunityPageTabView.Tab(
                        "热门话题", TAB_TOPIC_HOT, true
                    )
                )
            },
            requireView().findViewById(R.id.topic_view_pager)
        )

        requireView().findViewById<ViewPager>(R.id.topic_view_pager).addOnPageChangeListener(
            object : OnPageChangeListenerAdapter() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Pauses the video of the page being left before resumePlay checks whether the
                    // new page is the subscribed one; for example, selecting position 1 only
                    // pauses.
                    GSYVideoManager.onPause()
                    resumePlay()
                    // The subscribed-topics tab asks a logged-out user to log in
                    if (position == TAB_TOPIC_SUBSCRIBE) {
                        if (isLogin().not()) {
                            activity?.let {
                                // An empty callback, so a successful login triggers no extra
                                // action and the pager stays on the subscribed page.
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
        // Subscribed topics need a logged-in user, so logout moves the pager to the hot topics
        // page with animation.
        goHotTopic()
    }

    fun resumePlay() {
        // Returns early when there is no view, so callers may invoke this before or after the view
        // exists without requireView throwing.
        if (hasViewCreated().not()) return
        if (requireView().findViewById<ViewPager>(R.id.topic_view_pager).currentItem == TAB_TOPIC_SUBSCRIBE) {
            (requireView().findViewById<ViewPager>(R.id.topic_view_pager).adapter as? TopicFragmentAdapter)
                ?.getRegisteredFragment(TAB_TOPIC_SUBSCRIBE)
                ?.let {
                    (it as? CommunityTopicSubscribeFragment)?.resumePlay()
                }
        }
    }

    /**
     * Yields null if the adapter is not a TopicFragmentAdapter or nothing is registered at the
     * current position; requireView throws without a view.
     */
    fun getCurrentFragment(): Fragment? {
        return (requireView().findViewById<ViewPager>(R.id.topic_view_pager).adapter as? TopicFragmentAdapter)
            ?.getRegisteredFragment(
                requireView().findViewById<ViewPager>(R.id.topic_view_pager).currentItem
            )
    }

    fun goHotTopic() {
        requireView().findViewById<ViewPager>(R.id.topic_view_pager).setCurrentItem(TAB_TOPIC_HOT, true)
    }

    override fun onTabReClick() {
        // Checks the view first because getCurrentFragment uses requireView; a child that does not
        // implement TabReClickListener ignores the re-click.
        if (hasViewCreated()) {
            (getCurrentFragment() as? TabReClickListener)?.onTabReClick()

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Two fixed pages: TAB_TOPIC_SUBSCRIBE builds the subscribed list and any other position
     * builds the hot list.
     */
    class TopicFragmentAdapter(fm: FragmentManager?) : BetterFragmentStatePagerAdapter(fm) {
        override fun createFragment(position: Int): Fragment {
            return if (position == TAB_TOPIC_SUBSCRIBE) {
                CommunityTopicSubscribeFragment()
            } else {
                CommunityTopicHotFragment()
            }
        }

        override fun pageCount(): Int {
            return 2
        }
    }
}
