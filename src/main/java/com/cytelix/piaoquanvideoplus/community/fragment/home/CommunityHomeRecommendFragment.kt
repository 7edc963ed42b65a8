/*
 * Shows recommended videos in a two-column staggered grid, loaded page by page, with
 * pull-to-refresh, load-more and a skeleton view for the loading, empty and failed states. The
 * companion can fetch pages before the fragment opens and hold them in a shared list.
 * onViewCreated uses that list once; otherwise it calls getData(true). getData serves both refresh
 * and load-more, and mPageNum advances after each successful response. Favorite events received
 * between register in onViewCreated and unregister in onDestroyView update matching items in
 * place, and an exposure listener reports the items that are shown.
 */
package com.cytelix.piaoquanvideoplus.community.fragment.home

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.adapter.StaggeredGridBorderExpandDecoration
import com.cytelix.piaoquanvideoplus.api.CommunityService
import com.cytelix.piaoquanvideoplus.base.BaseFragment
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.FavoriteEvent
import com.cytelix.piaoquanvideoplus.common.mRxManager
import com.cytelix.piaoquanvideoplus.common.videoActionReport
import com.cytelix.piaoquanvideoplus.common.videoExposureReport
import com.cytelix.piaoquanvideoplus.community.activity.CommunityVideoDetailActivity
import com.cytelix.piaoquanvideoplus.community.adapter.CommunityRecommendGridVideoAdapter
import com.cytelix.piaoquanvideoplus.community.fragment.TabReClickListener
import com.cytelix.piaoquanvideoplus.community.widget.loading.SkeletonBuilder
import com.cytelix.piaoquanvideoplus.community.widget.loading.SkeletonLoadingView
import com.cytelix.piaoquanvideoplus.database.dao.VideoCacheDao
import com.cytelix.piaoquanvideoplus.util.addExposureListener
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.layoutmanager.StaggeredRecommendLayoutManager
import com.shuyu.gsyvideoplayer.utils.CommonUtil.dip2px

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import kotlin.math.max

class CommunityHomeRecommendFragment : BaseFragment(), OnItemClickListener, OnLoadMoreListener,
    SwipeRefreshLayout.OnRefreshListener, TabReClickListener {
    companion object {
        // Videos prepared before this fragment opens; shown once instead of the first request.
        val launchCachedVideos = mutableListOf<VideoBean>()

        /**
         * The feed page findVideosFromNet asks for next.
         */
        private var netPageNum = 1

        /**
         * Fetches a feed page ahead of the fragment (reset: from page 1; inc: move on to the next
         * page after it) and adds its new videos to launchCachedVideos; callback gets them.
         */
        fun findVideosFromNet(reset: Boolean, inc: Boolean, callback: ((List<VideoBean>) -> Unit)?) {
            // Reset only rewinds the page. It does not clear launchCachedVideos, so the new page
            // is still checked for duplicates against what is already cached.
            if (reset) netPageNum = 1
            mRxManager.add(CommunityService.getInstance().homeRecommendList(netPageNum)
                .subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
                    override fun responseOnNext(t: List<VideoBean>) {
                        t.forEach { it.belongPageSource = "recommendPage" }
                        // Only the filtered list is cached and handed to the callback, so the
                        // callback may get fewer items than the response held.
                        val videos = Utils.filterDuplicateVideo(launchCachedVideos, t.toMutableList())
                        launchCachedVideos.addAll(videos)
                        // The page moves on only after a successful response and only when inc is
                        // set. Example: netPageNum 1 with inc true becomes 2; with inc false, the
                        // next call asks for page 1 again.
                        if (inc) netPageNum++
                        callback?.invoke(videos)
                    }
                }))
        }
    }

    private lateinit var mAdapter: CommunityRecommendGridVideoAdapter

    private var mSkeletonLoadingView: SkeletonLoadingView? = null

    /**
     * The page that getData requests next. It is set back to 1 on refresh and raised after every
     * successful response, including empty ones.
     */
    private var mPageNum = 1

    override fun getLayoutId(): Int {
        return R.layout.community_fragment_home_recommend
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        // The skeleton's error click retries with a full refresh, which resets paging to page 1.
        mSkeletonLoadingView = SkeletonBuilder(context).apply {
            setSkeletonLayoutId(R.layout.layout_skeleton_video_grid)
            setItemDecoration(
                StaggeredGridBorderExpandDecoration(
                    dip2px(activity, 4.5f)
                )
            )
            setLayoutManager(StaggeredRecommendLayoutManager(2, RecyclerView.VERTICAL))
            setEmptyIcon(R.mipmap.pic_video)
            setErrorClickListener(View.OnClickListener {
                getData(true)
            })
            setEmptyText("没有视频")
        }.build()
        // Two columns share the screen width minus 27dp of spacing. Example: a 1080px screen at
        // density 3 gives 27dp as 81px, so each card is (1080-81)/2 = 499px with integer division.
        val itemWidth = (App.get().screenWidth - dip2px(context, 27f)) / 2
        mAdapter = CommunityRecommendGridVideoAdapter(
            cardWidth = itemWidth, R.layout.layout_item_community_recommend, mutableListOf()
        )
        mAdapter.apply {
            setOnItemClickListener(this@CommunityHomeRecommendFragment)
            loadMoreModule.setOnLoadMoreListener(this@CommunityHomeRecommendFragment)
            // As the adapter's empty view, the skeleton and its status can only be seen while the
            // adapter has no items.
            setEmptyView(mSkeletonLoadingView!!)
            // Load-more fires when the list scrolls to within 5 items of its end, so the next page
            // is fetched before the user reaches the bottom.
            loadMoreModule.preLoadNumber = 5
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_home_refresh_layout)
            .setOnRefreshListener(this)

        val layoutManager = StaggeredRecommendLayoutManager(2, RecyclerView.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.fragment_home_recycler_view)
            .layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.fragment_home_recycler_view)
            .addItemDecoration(
                StaggeredGridBorderExpandDecoration(
                    dip2px(
                        activity,
                        4.5f
                    )
                )
            )
        requireView().findViewById<RecyclerView>(R.id.fragment_home_recycler_view)
            .adapter = mAdapter
        if (launchCachedVideos.isEmpty()) {
            getData(true)
        } else {
            // The cached list is copied and then cleared, so it fills the grid once; later view
            // creations fetch from the network. The first load-more requests the page after
            // those fetched ahead.
            mPageNum = netPageNum
            mAdapter.setNewInstance(mutableListOf<VideoBean>().apply {
                for (i in launchCachedVideos) {
                    this.add(i)
                }
                // The clear runs before setNewInstance receives the new list. The copy is what
                // keeps the grid filled after the shared list is emptied.
                launchCachedVideos.clear()
            })

        }
        requireView().findViewById<RecyclerView>(R.id.fragment_home_recycler_view)
            .addExposureListener(mAdapter) {
                // Exposure is reported only while the fragment counts as visible. itemPosition
                // indexes straight into mAdapter.data.
                if (isVisibleToUser || isMediaVisible) {
                    itemPosition.forEach {
                        mAdapter.data[it].videoExposureReport()
                    }
                }
            }
    }

    @Subscribe
    fun onFavoriteEvent(event: FavoriteEvent) {
        // The guard matters because register happens before mAdapter is assigned in onViewCreated.
        // Without it, an event arriving in that gap would throw on the lateinit access.
        if (::mAdapter.isInitialized) mAdapter.data.apply {
            for (i in 0..this.size - 1) {
                this[i].apply {
                    if (this.id == event.videoId) {
                        this.favorited = event.favorited
                        // An unfavorite never takes the count below zero. Example: favoriteds 0
                        // with favorited false stays 0, while 3 with favorited true becomes 4.
                        this.favoriteds =
                            if (event.favorited) this.favoriteds + 1 else max(this.favoriteds - 1, 0)

                        // Passing a payload sends the rebind through the payload form of
                        // onBindViewHolder. Every item with the matching id is updated, not just
                        // the first.
                        mAdapter.notifyItemChanged(i, 1)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This pairs with the register in onViewCreated, so a recreated view registers again
        // without being subscribed twice.
        EventBus.getDefault().unregister(this)

    }

    override fun onRefresh() {
        getData(true)
    }

    override fun onLoadMore() {
        getData(false)
    }

    private fun getData(refresh: Boolean) {
        if (refresh) {
            mPageNum = 1
            // The Loading status is set only for refreshes. Load-more relies on the adapter's
            // load-more footer instead.
            mSkeletonLoadingView?.status = SkeletonLoadingView.Status.Loading
        }
        mRxManager.add(CommunityService.getInstance().homeRecommendList(mPageNum)
            .subscribe(object : BaseResponseSubscriber<List<VideoBean>>(true) {
                override fun responseOnNext(t: List<VideoBean>) {
                    t.forEach {
                        it.belongPageSource = "recommendPage"
                    }
                    // Every page, including load-more pages, is written to the cache before the
                    // dedup filter runs.
                    VideoCacheDao.insertVideoCache(t.toMutableList())
                    if (refresh) {
                        // On an empty refresh, the existing items are kept and only the skeleton
                        // status changes.
                        if (t.isEmpty()) {
                            mSkeletonLoadingView?.status = SkeletonLoadingView.Status.Empty
                        } else {
                            mAdapter.setNewInstance(t.toMutableList())
                        }
                    } else {
                        val filterList =
                            Utils.filterDuplicateVideo(mAdapter.data.toMutableList(), t.toMutableList())
                        // Paging ends when no new videos remain after filtering. A page made up
                        // entirely of videos already shown ends load-more just like an empty page.
                        if (filterList.isNullOrEmpty()) {
                            mAdapter.loadMoreModule.loadMoreEnd()
                        } else {
                            mAdapter.addData(filterList)
                            mAdapter.loadMoreModule.loadMoreComplete()
                        }
                    }
                    // This runs after both kinds of success, so after a refresh of page 1 the next
                    // load-more requests page 2.
                    mPageNum++
                }

                override fun responseOnError(message: String?) {
                    super.responseOnError(message)
                    // A failed refresh over a list that already has items keeps that list and
                    // shows no failure state.
                    if (refresh && mAdapter.data.isNullOrEmpty()) {
                        mSkeletonLoadingView?.status = SkeletonLoadingView.Status.Fail
                    }
                    // Marking load-more as failed lets the adapter's footer offer a retry, which
                    // calls onLoadMore again with the same mPageNum.
                    if (!refresh) {
                        mAdapter.loadMoreModule.loadMoreFail()
                    }
                }

                override fun requestComplete() {
                    super.requestComplete()
                    // This stops the spinner started by pull-to-refresh or by onTabReClick.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_home_refresh_layout)
                        .isRefreshing = false
                }
            }))
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val videoBean = mAdapter.getItem(position)
        // The detail screen is opened and the click is reported only while the fragment is
        // attached to a context.
        context?.let {
            CommunityVideoDetailActivity.launchActivity(it, videoBean)
            videoBean.videoActionReport("videoClick")
        }
    }

    override fun onTabReClick() {
        // The spinner is switched on by hand because a refresh started from code does not show it;
        // requestComplete in getData turns it off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_home_refresh_layout).isRefreshing = true
        requireView().findViewById<RecyclerView>(R.id.fragment_home_recycler_view).smoothScrollToPosition(0)
        getData(true)
    }

}
