/*
 * Runs a two-step picker on one screen. The first step is an album grid, where taps toggle items
 * in picked; order is kept, so a cell's number is its pick order. The second step is the
 * music_step panel. confirm builds a ChooseMaterialModel from the picks. When launchActivity was
 * given a music, it goes straight to CardPointActivity. Otherwise it keeps the model in
 * selectVideoMateria and shows the music step, which fetches tags once and builds a fresh
 * AudioMarkContentPersenter for each chosen tag. The View members (selectVideoMateria, rootTag,
 * viewContext, recyclerView) are what that persenter is handed through this activity.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.upload.VideoPublishActivity
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item
import com.cytelix.piaoquanvideoplus.album.matisse.internal.loader.loadAlbumItems
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.widget.MediaGridInset
import com.cytelix.piaoquanvideoplus.api.CreateService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.bean.MusicPointListEntityItem
import com.cytelix.piaoquanvideoplus.bean.RtythmMusicData
import com.cytelix.piaoquanvideoplus.bean.Tag
import com.cytelix.piaoquanvideoplus.musicvideoplus.report.logReport
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.dp
import com.cytelix.piaoquanvideoplus.videocreate.adapter.MusicTitleAdapter
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity
import com.cytelix.piaoquanvideoplus.videocreate.mvp.m.AudioMarkContentModel
import com.cytelix.piaoquanvideoplus.videocreate.mvp.p.AudioMarkContentPersenter
import com.cytelix.piaoquanvideoplus.videocreate.mvp.v.IAudioMarkContentContract

/**
 * The card-point maker's first steps: pick photos and videos from the album, then (new video) a
 * rhythm music by tag; "make the same" (a project's music given) goes from the pick to the preview.
 */
class ChooseVisualMaterialActivity : BaseActivity(), IAudioMarkContentContract.View {
    companion object {
        /**
         * Carries the music from launchActivity to the next onCreate, since the intent does not
         * carry it. Each launch overwrites it.
         */
        private var sReCreateMusic: RtythmMusicData? = null

        fun launchActivity(context: Context, reCreateMusic: RtythmMusicData? = null) {
            sReCreateMusic = reCreateMusic
            // A clip begun elsewhere than "make the same" carries no topic.
            if (reCreateMusic == null) VideoPublishActivity.reCreateTopicInfo = null
            context.startActivity(Intent(context, ChooseVisualMaterialActivity::class.java))
        }
    }

    private var reCreateMusic: RtythmMusicData? = null
    private val picked = mutableListOf<Item>()
    private lateinit var mediaAdapter: ChooseMediaAdapter
    private var mPersenter: AudioMarkContentPersenter? = null
    /**
     * -1 means no page has been counted yet for the current tag, so the first onLoadMoreComplete
     * can never match it.
     */
    private var musicListSize = -1

    /**
     * Set by confirm only when no music was given; it holds the picks while the music step is
     * shown.
     */
    override var selectVideoMateria: ChooseMaterialModel? = null
    /**
     * The chosen tag. It also tells showMusicStep that the tag list is already loaded.
     */
    override var rootTag: Tag? = null
    override val viewContext: Context? get() = this
    /**
     * Looked up on every read, so it always returns the music list inside the music step's layout.
     */
    override val recyclerView: RecyclerView? get() = findViewById(R.id.music_list)

    override fun getLayoutId() = R.layout.activity_choose_visual_material

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copied into the instance and then cleared, so the static stops holding the music once
        // this screen has it.
        reCreateMusic = sReCreateMusic
        sReCreateMusic = null
        // Queries the album for images and videos on the calling thread. picked is shared with the
        // adapter so cells can show pick numbers.
        mediaAdapter = ChooseMediaAdapter(loadAlbumItems(this, images = true, videos = true).toMutableList(), picked)
        findViewById<RecyclerView>(R.id.choose_media_list).apply {
            layoutManager = GridLayoutManager(this@ChooseVisualMaterialActivity, 4)
            addItemDecoration(MediaGridInset(4, 2.dp, false))
            adapter = mediaAdapter
        }
        mediaAdapter.setOnItemClickListener { _, _, position ->
            val item = mediaAdapter.getItem(position)
            // Toggles the item. remove succeeds for an already-picked item; otherwise the item is
            // appended, so picks stay in tap order.
            if (!picked.remove(item)) picked.add(item)
            // Redraws the whole grid because removing one pick shifts the number of every later
            // pick.
            mediaAdapter.notifyDataSetChanged()
            // For example, three picks show 确定(3), and no picks show plain 确定.
            findViewById<TextView>(R.id.choose_confirm).text = if (picked.isEmpty()) "确定" else "确定(${picked.size})"
        }
        findViewById<View>(R.id.choose_close).setOnClickListener {
            // The logged code depends on whether this is a make-the-same launch.
            logReport(if (reCreateMusic != null) 16 else 6)
            finish()
        }
        findViewById<View>(R.id.choose_confirm).setOnClickListener { confirm() }
        findViewById<View>(R.id.music_back).setOnClickListener {
            logReport(23)
            // Hides the music step and stops persenter playback. Picks, tags and the persenter are
            // kept, so confirm can reopen the step as it was.
            showMusicStep(false)
        }
        logReport(if (reCreateMusic != null) 7 else 4)
    }

    private fun confirm() {
        // An empty pick stops here with a toast; nothing is logged or built.
        if (picked.isEmpty()) {
            ToastUtil.showToast("请选择素材")
            return
        }
        val music = reCreateMusic
        logReport(if (music != null) 9 else 5, picked.size)
        // copyType 3 and originProjectId are set only when a music was given; fromScene is always
        // 5 here.
        val model = ChooseMaterialModel(picked.map { AlbumMediaItem.fromItem(it) }, music, if (music != null) 3 else null,
            music?.projectId, 5)
        // In make-the-same, the music is already known, so the music step is skipped and this
        // screen closes.
        if (music != null) {
            CardPointActivity.launchActivity(this, model)
            finish()
            return
        }
        selectVideoMateria = model
        showMusicStep(true)
    }

    private fun showMusicStep(show: Boolean) {
        findViewById<View>(R.id.music_step).visibility = if (show) View.VISIBLE else View.GONE
        if (!show) {
            mPersenter?.stopAll()
            return
        }
        logReport(17)
        // Tags are fetched only while no tag is chosen. After a failed or empty fetch, rootTag
        // stays null, so the next showing fetches again.
        if (rootTag != null) return
        mRxManager.add(CreateService.instance.listRhythmMusicTag(0).subscribe(object : BaseResponseSubscriber<List<Tag>>(true) {
            override fun responseOnNext(t: List<Tag>) {
                val titles = MusicTitleAdapter(t.toMutableList<IBaseModelEntity>())
                findViewById<RecyclerView>(R.id.music_title_list).apply {
                    layoutManager = LinearLayoutManager(this@ChooseVisualMaterialActivity, LinearLayoutManager.HORIZONTAL, false)
                    adapter = titles
                }
                titles.setOnItemClickListener { _, _, position -> selectRootTag(titles, position) }
                // The first tag is chosen automatically. An empty tag list leaves rootTag null and
                // the music list empty.
                if (t.isNotEmpty()) selectRootTag(titles, 0)
            }
        }))
    }

    private fun selectRootTag(titles: MusicTitleAdapter, position: Int) {
        // Marks only the tapped tag as selected and clears every other tag.
        titles.data.forEachIndexed { i, tag -> tag.itemStatus.select = i == position }
        titles.notifyDataSetChanged()
        // The cast holds because this adapter was filled from the List<Tag> response.
        rootTag = titles.data[position] as Tag
        // The previous tag's persenter is torn down, and the page counter reset, before a new
        // persenter is built for this tag.
        mPersenter?.onDestory()
        musicListSize = -1
        // The persenter gets a model on this activity's mRxManager plus this view, and its
        // onCreate runs right after construction.
        mPersenter = AudioMarkContentPersenter(AudioMarkContentModel(mRxManager), this).apply { onCreate() }
    }

    override fun onResponseError(throwable: Throwable) {
        // Falls back to a generic failure text when the error has no message.
        ToastUtil.showToast(throwable.message ?: "加载失败")
    }

    /** A page that added nothing ends the paging. */
    override fun onLoadMoreComplete() {
        val adapter = mPersenter?.mAdapter ?: return
        // For example, sizes 20 then 20 call loadMoreEnd(true), while 20 then 40 call
        // loadMoreComplete.
        if (adapter.data.size == musicListSize) adapter.loadMoreModule.loadMoreEnd(true) else adapter.loadMoreModule.loadMoreComplete()
        // Remembers the size so the next page can be compared with it.
        musicListSize = adapter.data.size
    }

    override fun onResponseData(data: MusicPointListEntityItem) {}

    override fun onPause() {
        super.onPause()
        // Asks the persenter to stop the current play whenever the screen leaves the foreground.
        mPersenter?.stopCurPlay()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The persenter is torn down with the activity; nothing happens if no tag was ever chosen.
        mPersenter?.onDestory()
    }
}

/**
 * Album cells for a multiple pick: the media's picture, a video's length, a pick's number.
 */
class ChooseMediaAdapter(data: MutableList<Item>, private val picked: List<Item>) :
    BaseQuickAdapter<Item, BaseViewHolder>(R.layout.layout_item_choose_media, data) {
    /**
     * Binds one album cell, showing its length and pick number.
     */
    override fun convert(holder: BaseViewHolder, item: Item) {
        Glide.with(context).load(item.contentUri).centerCrop().into(holder.getView<ImageView>(R.id.album_media_thumb))
        // Turns the item's duration into whole seconds. For example, 125000 gives 125 s, shown as
        // 02:05. The length is hidden for images.
        val seconds = item.duration / 1000
        // The number is the item's index in picked plus one, so the first pick shows 1. Items that
        // are not picked hide the number.
        holder.setText(R.id.album_media_duration, "%02d:%02d".format(seconds / 60, seconds % 60))
            .setGone(R.id.album_media_duration, !item.isVideo())
            .setText(R.id.choose_media_index, (picked.indexOf(item) + 1).toString())
            .setGone(R.id.choose_media_index, item !in picked)
    }
}
