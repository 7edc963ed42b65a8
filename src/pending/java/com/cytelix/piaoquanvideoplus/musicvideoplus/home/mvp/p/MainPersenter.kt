/*
 * Drives a home screen with two linked horizontal lists: a row of category tabs held by the
 * presenter's tab adapter, and a paged strip of video cards. The model's getAllVideos callback
 * fills both lists: tags go to the tab adapter, and each category's videos are flattened into the
 * card adapter. Swiping to a new card selects that card's tab and starts its player after a short
 * delay. Tapping a tab selects it, centers it and moves the card strip to that category's first
 * video. mCurrentCardPointPlayIndex records the last started card and is used by pause, resume and
 * the scroll-distance check.
 */
package com.cytelix.piaoquanvideoplus.musicvideoplus.home.mvp.p

import android.app.Activity
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.musicvideoplus.home.adapter.MainHeaderAdapter
import com.cytelix.piaoquanvideoplus.musicvideoplus.home.adapter.VideoPagerAdapter
import com.cytelix.piaoquanvideoplus.musicvideoplus.home.entity.HeaderMaker
import com.cytelix.piaoquanvideoplus.musicvideoplus.home.entity.VideoEntity
import com.cytelix.piaoquanvideoplus.musicvideoplus.home.mvp.v.IMainContentContract
import com.cytelix.piaoquanvideoplus.musicvideoplus.home.utils.FastScrollLinearLayoutManager
import com.cytelix.piaoquanvideoplus.musicvideoplus.home.utils.RecyclerViewPageChangeListenerHelper
import com.cytelix.piaoquanvideoplus.player.CardPointVideoPlayer
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.adapter.BaseMultiItemExpandAdapter
import com.cytelix.piaoquanvideoplus.util.layoutmanager.CenterLayoutManager
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.BasePersenter
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity
import com.cytelix.piaoquanvideoplus.view.gallery.CardScaleHelper
import com.shuyu.gsyvideoplayer.GSYVideoManager

class MainPersenter(model: IMainContentContract.Model, view: IMainContentContract.View) :
    BasePersenter<IMainContentContract.Model, IMainContentContract.View, IBaseModelEntity>(
        model, view
    ) {

    /**
     * The adapter is created with no initial data, and the cast is unchecked because of generic
     * erasure.
     */
    override fun getAdapter(): BaseMultiItemExpandAdapter<IBaseModelEntity, BaseViewHolder> {
        return MainHeaderAdapter(null) as BaseMultiItemExpandAdapter<IBaseModelEntity, BaseViewHolder>
    }

    override fun initView() {
        super.initView()
        mRootView?.let {
            // The tab row is laid out horizontally, and the same layout manager type is used for
            // centering the selected tab.
            initRecyclerView(it.getViewContext(), it.getRecyclerView(), CenterLayoutManager(it.getViewContext(), LinearLayoutManager.HORIZONTAL, false))
        }
    }

    var mVideoCardAdapter: VideoPagerAdapter? = null
    /**
     * This is written only inside the delayed play runnable, so it still holds the previous card
     * until that runnable runs.
     */
    internal var mCurrentCardPointPlayIndex = 0//当前视频播放的index

    /**
     * The start is posted on the player view itself, so it runs after delayTime on that view's
     * handler. If the adapter has no player for the position, nothing is scheduled and the index
     * stays unchanged.
     */
    private fun playPosition(position: Int, delayTime: Long = 150) {
        mVideoCardAdapter?.getPlayer(position)?.let {
            val playRunnable = Runnable {
                LogUtils.d(TAG, "playPosition=$position delay=$delayTime")
                mCurrentCardPointPlayIndex = position
                it.startPlayLogic()
            }
            it.postDelayed(playRunnable, delayTime)
        }
    }

    private fun getPlayer(position: Int): CardPointVideoPlayer? {
        return mVideoCardAdapter?.getPlayer(position)
    }

    override fun onCreate() {
        super.onCreate()
    }

    var mRecyclerViewPager: RecyclerView? = null
    /**
     * Any response is forwarded to the view, but the lists are filled only when it is a
     * VideoEntity with at least one tag. The first tag is marked selected before the list is set,
     * so the first render already shows it as selected.
     */
    override fun initData() {
        super.initData()
        mModel?.getAllVideos {
            LogUtils.json(TAG, it)
            if (it is VideoEntity) {
                if (!Utils.isListEmpty(it.getTags())) {
                    it.getTags()?.get(0)?.getItemStatus()?.select = true
                    mAdapter?.setNewInstance(it.getTags() as ArrayList<IBaseModelEntity>)
                    initRecyclerViewPager(it)
                }
            }
            mRootView?.onResponseData(it)
        }
    }

    /**
     * This requires the view context to be an Activity, because the cast on the next line throws
     * otherwise.
     */
    private fun initRecyclerViewPager(videoEntity: VideoEntity) {

        mRecyclerViewPager =
            (mRootView?.getViewContext() as Activity).findViewById(R.id.main_recyclerview_body)


        mVideoCardAdapter = VideoPagerAdapter(null)
        val layoutManager =
            FastScrollLinearLayoutManager(
                mRootView?.getViewContext(),
                LinearLayoutManager.HORIZONTAL,
                false)

        val mPageHelper = CardScaleHelper()
        val pagerSnapHelper = mPageHelper.getPagerSnapHelper()
        mRecyclerViewPager?.let {
            it.layoutManager = layoutManager
            it.adapter = mVideoCardAdapter
            it.hasFixedSize()
            mPageHelper.attachToRecyclerView(it)
        }

        // The card list is cleared first, so only this response's videos are shown.
        mVideoCardAdapter?.setList(null)
        // Categories are appended in order, and each card gets its category's id, name and emoji
        // so it can be matched back to a tab. For example, groups A with 2 videos and B with 3
        // become cards 0 to 1 for A and 2 to 4 for B.
        videoEntity.getVideos()?.forEach {
            it.getVideos().forEach { beanr ->
                if (mVideoCardAdapter is VideoPagerAdapter) {
                    beanr.categoryId = it.getCategoryId()
                    beanr.categoryName = it.getCategoryName()
                    beanr.categoryEmj = it.getCategoryEmoji() ?: ""
                    mVideoCardAdapter?.addData(beanr)
                }
            }
        }


        val mOnPageChangeListener = object : RecyclerViewPageChangeListenerHelper.OnPageChangeListener {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {

            }

            // The tabs are synced only when some tab is selected and this card's category differs
            // from it, and a title index of -1 is ignored. The player start is posted so that it
            // runs after the current scroll callback.
            override fun onPageSelected(position: Int) {
                LogUtils.d(TAG, "Selected onPageSelected=$position")
                if (finCurTitleId() != -1 && mVideoCardAdapter?.data?.get(position)?.categoryId != finCurTitleId()) {
                    val indexTitle = if (mVideoCardAdapter != null && mVideoCardAdapter?.data != null && mVideoCardAdapter?.data?.get(
                            position
                        ) != null
                    ) {
                        findFirstIndexByCategoryId(TYPE.TITLE, mVideoCardAdapter?.data?.get(position)?.categoryId ?: -1)
                    } else {
                        null
                    }
                    LogUtils.d(TAG, "onPageSelected to title index=$indexTitle")
                    indexTitle?.let {
                        if (it != -1) {
                            setViewScroll(TYPE.TITLE, it)
                        }
                    }
                }
                mRecyclerViewPager?.post {
                    selectPlayer(position)
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
            }
        }

        // The first card starts after the strip's first layout pass, because its player may not
        // exist before then.
        mRecyclerViewPager?.post {
            this@MainPersenter.selectPlayer(0)
        }


        mRecyclerViewPager?.addOnScrollListener(RecyclerViewPageChangeListenerHelper(pagerSnapHelper, mOnPageChangeListener))
    }

    /**
     * Returns the tab id of the first selected item. It returns -1 when nothing is selected or
     * when the selected item is not a HeaderMaker.
     */
    fun finCurTitleId(): Int {
        mAdapter?.getData()?.find {
            it.getItemStatus().select
        }?.let {
            if (it is HeaderMaker) {
                return it.getTabId()
            }
        }
        return -1
    }

    internal fun selectPlayer(position: Int) {
        playPosition(position)
    }

    enum class TYPE {
        TITLE, VIDEO
    }

    /**
     * TITLE marks the tab as selected and centers it. VIDEO smooth-scrolls the card strip when the
     * target is within 2 cards of the last started card, and jumps otherwise. For example, if the
     * current card is 3, target 5 scrolls smoothly and target 9 jumps.
     */
    fun setViewScroll(type: TYPE, position: Int) {
        when (type) {
            TYPE.TITLE -> {
                mAdapter?.let {
                    setSelectStatus(it, position)
                }

                //居中标签
                scrollToScreenMiddle(position)
            }
            TYPE.VIDEO -> {

                mRecyclerViewPager?.post {
                    LogUtils.d(TAG, "Selected smoothScrollToPosition=$position cur=$mCurrentCardPointPlayIndex")
                    if (Math.abs(position - mCurrentCardPointPlayIndex) <= 2) {
                        mRecyclerViewPager?.layoutManager
                            ?.smoothScrollToPosition(mRecyclerViewPager!!, RecyclerView.State(), position)
                    } else {
                        //距离较远时直接跳转
                        mRecyclerViewPager?.post {
                            mRecyclerViewPager?.scrollToPosition(position)
                        }
                    }
                }
            }
        }


    }

    /**
     * The base handling runs first, and then the tapped tab becomes the selection.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        super.onItemClick(adapter, view, position)
        selectTitle(position)
    }

    /**
     * This is a linear scan that returns the first matching index, or -1 when nothing matches, the
     * adapter is null or the list is empty, since the range 0..-1 is empty. For TITLE, only
     * HeaderMaker items are compared.
     */
    fun findFirstIndexByCategoryId(type: TYPE, cateforyId: Int): Int {

        when (type) {
            TYPE.VIDEO -> {
                mVideoCardAdapter?.data?.let {
                    for (i in 0..it.size - 1) {
                        if (it[i].getCategoryId() == cateforyId) {
                            LogUtils.d(TAG, "click cardview to title index=$i")
                            return i
                        }
                    }
                }
            }
            TYPE.TITLE -> {
                mAdapter?.data?.let {
                    for (i in 0..it.size - 1) {
                        if (it[i] is HeaderMaker && (it[i] as HeaderMaker).getTabId() == cateforyId) {
                            LogUtils.d(TAG, "click title to cardview index=$i")
                            return i
                        }
                    }
                }
            }
        }


        return -1
    }


    /**
     * The old selection is cleared before the new one is set, so at most one tab is marked, and
     * then the whole tab list is redrawn. When the card strip then reports a page change, the
     * card's category already matches the selected tab, so the tabs are left unchanged.
     */
    private fun selectTitle(position: Int) {
        mAdapter?.data?.find {
            it.getItemStatus().select
        }?.getItemStatus()?.select = false

        mAdapter?.data?.get(position)?.let {
            it.getItemStatus().select = true
            mAdapter?.notifyDataSetChanged()

            scrollToScreenMiddle(position)
            //视频列表联动到该分类的第一个视频
            if (it is HeaderMaker) {
                val index = this.findFirstIndexByCategoryId(TYPE.VIDEO, it.getTabId())
                if (index != -1) {
                    setViewScroll(TYPE.VIDEO, index)
                }
            }
        }
    }

    /**
     * These act on the last started card, which can lag the visible page by the play delay.
     */
    fun onPause() {
        this.getPlayer(mCurrentCardPointPlayIndex)?.pause()
    }

    fun onResume() {
        this.getPlayer(mCurrentCardPointPlayIndex)?.resume()
    }

    /**
     * All players are released before the index is reset, so the next data load starts again from
     * card 0.
     */
    override fun onDestory() {
        super.onDestory()
        GSYVideoManager.releaseAllVideos()
        mCurrentCardPointPlayIndex = 0
    }

}
