/*
 * Keeps topics and the pager's pages in step. Page i shows the videos of topics[i], and index 0 is
 * the "all" entry. loadTopics fills topics from the strip's answer, rebuilds the pages and selects
 * a valid page. select records the shown topic id, moves the strip's highlight, pauses the shared
 * video player and resumes playback in the page now shown. Login, logout, retry and join or leave
 * events arrive over EventBus, which is registered with the view and unregistered when it goes.
 */
package com.cytelix.piaoquanvideoplus.community.fragment.topic

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.base.BaseFragment
import com.cytelix.piaoquanvideoplus.bean.UpdateTopic
import com.cytelix.piaoquanvideoplus.common.HorizonAllSubscribeClickEvent
import com.cytelix.piaoquanvideoplus.common.LoginEvent
import com.cytelix.piaoquanvideoplus.common.LogoutEvent
import com.cytelix.piaoquanvideoplus.common.SubscribeTopicRequestRetry
import com.cytelix.piaoquanvideoplus.common.TopicSubscribeEvent
import com.cytelix.piaoquanvideoplus.community.widget.HorizonSubscribeTopicView
import com.cytelix.piaoquanvideoplus.util.adapter.BetterFragmentStatePagerAdapter
import com.cytelix.piaoquanvideoplus.util.isLogin
import com.cytelix.piaoquanvideoplus.view.OnPageChangeListenerAdapter
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The joined-topics page: the strip of joined topics over one video list per strip entry, the
 * first being all of them. Picking a topic in the strip or swiping the lists selects that topic.
 */
class CommunityTopicSubscribeFragment : BaseFragment() {

    /**
     * The id of the topic whose list is shown: -1 for all joined topics.
     */
    var currentSelectedTopicId: Int? = HorizonSubscribeTopicView.ID_SUBSCRIBE_ALL
        /**
         * Only select changes it. It is null when the selected position has no topic.
         */
        private set

    /**
     * Starts with just the "all" entry, so the pager has one page before any load or when logged
     * out.
     */
    private val topics = mutableListOf(allTopic())

    private fun allTopic() = UpdateTopic(name = "全部", id = HorizonSubscribeTopicView.ID_SUBSCRIBE_ALL)

    override fun getLayoutId() = R.layout.fragment_community_topic_subscribe

    /**
     * Both getters need the fragment's view to exist and look the view up on each access.
     */
    private val topicView get() = requireView().findViewById<HorizonSubscribeTopicView>(R.id.subscribe_topic_view)

    private val pager get() = requireView().findViewById<ViewPager>(R.id.subscribe_view_pager)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        val refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.subscribe_refresh_layout)
        topicView.setOutRefreshLayout(refreshLayout)
        // The strip's position is used as the page index, so the two must list topics in the same
        // order.
        topicView.setOnItemClick { _, position -> pager.setCurrentItem(position, true) }
        // A pull reloads the strip and refreshes only the list on screen.
        refreshLayout.setOnRefreshListener {
            loadTopics()
            listFragment(pager.currentItem)?.requestData(true)
        }
        pager.adapter = TopicPagerAdapter(childFragmentManager)
        pager.addOnPageChangeListener(object : OnPageChangeListenerAdapter() {
            override fun onPageSelected(position: Int) {
                select(position)
            }
        })
        // When logged out, the strip is hidden and only the "all" page exists.
        if (isLogin()) loadTopics() else topicView.visibility = View.GONE
    }

    private fun loadTopics() {
        topicView.requestData { list ->
            topics.clear()
            // The strip's "more" entry has no page of its own, so it is kept out of topics.
            topics.addAll(list.filter { it.id != HorizonSubscribeTopicView.ID_SUBSCRIBE_MORE })
            pager.adapter?.notifyDataSetChanged()
            // This keeps the current page in range. For example, if page 4 was shown and 2 topics
            // come back, page 1 is selected.
            select(pager.currentItem.coerceAtMost(topics.size - 1))
        }
    }

    private fun select(position: Int) {
        // getOrNull gives null instead of throwing when the position is past the list.
        currentSelectedTopicId = topics.getOrNull(position)?.id
        topicView.selectPosition(position)
        topicView.scrollCenter(position)
        // Pausing first stops the video of the page left before the new page's list resumes
        // playing.
        GSYVideoManager.onPause()
        resumePlay()
    }

    /**
     * This is null when that page's fragment is not registered or is not a joined-topic list.
     */
    private fun listFragment(position: Int) =
        (pager.adapter as? TopicPagerAdapter)?.getRegisteredFragment(position) as? CommunityTopicSubscribeListFragment

    fun resumePlay() {
        // It acts only when this fragment and the list fragment both have their views.
        if (hasViewCreated()) listFragment(pager.currentItem)?.takeIf { it.hasViewCreated() }?.resumePlay()
    }

    @Subscribe
    fun onSubscribeTopicRequestRetry(retry: SubscribeTopicRequestRetry) {
        // A retry for "all" also reloads the strip, but only when logged in. The list whose topic
        // id matches is then refreshed.
        if (retry.topicId == HorizonSubscribeTopicView.ID_SUBSCRIBE_ALL && isLogin()) loadTopics()
        listFragment(topics.indexOfFirst { it.id == retry.topicId })?.requestData(true)
    }

    @Subscribe
    fun onLoginEvent(loginEvent: LoginEvent) {
        // After login, the strip is reloaded and the first list, "all", is refreshed.
        loadTopics()
        listFragment(0)?.requestData(true)
    }

    /**
     * A topic joined or left changes the strip and the videos of all joined topics.
     */
    @Subscribe
    fun onTopicSubscribeEvent(event: TopicSubscribeEvent) {
        // When logged out, there is no strip to change, so the event is dropped.
        if (!isLogin()) return
        loadTopics()
        listFragment(0)?.requestData(true)
    }

    /**
     * A topic opened from the page of all joined topics is seen.
     */
    @Subscribe
    fun onHorizonAllSubscribeClickEvent(event: HorizonAllSubscribeClickEvent) {
        topicView.markUpdate(event.id)
    }

    @Subscribe
    fun onLogoutEvent(logoutEvent: LogoutEvent) {
        // The pages are reset to the single "all" entry, the strip is hidden and the pager returns
        // to the first page.
        topics.clear()
        topics.add(allTopic())
        pager.adapter?.notifyDataSetChanged()
        topicView.visibility = View.GONE
        pager.currentItem = 0
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private inner class TopicPagerAdapter(fm: FragmentManager) : BetterFragmentStatePagerAdapter(fm) {
        /**
         * Each page's list is made for the topic at the same index.
         */
        override fun createFragment(position: Int): Fragment = CommunityTopicSubscribeListFragment.newInstance(topics[position])

        override fun pageCount() = topics.size

        // The strip's topics can change on every load, so pages are made anew.
        override fun getItemPosition(`object`: Any) = PagerAdapter.POSITION_NONE
    }
}
