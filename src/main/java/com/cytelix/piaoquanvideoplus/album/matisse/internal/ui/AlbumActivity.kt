/*
 * Shows the device's media in a four-column grid and acts on a tap according to the mode in the
 * starting intent. onCreate reads the mode, loads the items once through loadAlbumItems, and hands
 * them to AlbumMediaAdapter, which binds a thumbnail and, for videos, a mm:ss length to each cell.
 * In upload mode a tap starts UploadVideoOptionsActivity and leaves the album open underneath. In
 * the other modes the tapped item's content uri becomes the result and the screen closes.
 */
package com.cytelix.piaoquanvideoplus.album.matisse.internal.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.upload.UploadVideoOptionsActivity
import com.cytelix.piaoquanvideoplus.album.matisse.Matisse
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item
import com.cytelix.piaoquanvideoplus.album.matisse.internal.loader.loadAlbumItems
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.widget.MediaGridInset
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.util.dp

/**
 * The album: a grid of the phone's videos (a tap opens the chosen-video screen), or of its pictures,
 * or of both (a tap hands the one tapped back as the result).
 */
class AlbumActivity : BaseActivity() {
    companion object {
        const val EXTRA_MODE = "album_mode"
        const val MODE_VIDEO_UPLOAD = 0
        const val MODE_IMAGE = 1
        const val MODE_MEDIA = 2
    }

    override fun getLayoutId() = R.layout.activity_album

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to video upload. Any value other than the three modes gets
        // the 选择素材 title and both pictures and videos, as MODE_MEDIA does.
        val mode = intent.getIntExtra(EXTRA_MODE, MODE_VIDEO_UPLOAD)
        val videos = mode == MODE_VIDEO_UPLOAD
        findViewById<TextView>(R.id.album_title).text = when (mode) { MODE_VIDEO_UPLOAD -> "选择视频"; MODE_IMAGE -> "选择图片"; else -> "选择素材" }
        findViewById<ImageView>(R.id.album_close).setOnClickListener { finish() }
        // The two flags work out as follows: upload gives videos only, MODE_IMAGE gives pictures
        // only, and MODE_MEDIA gives both.
        val adapter = AlbumMediaAdapter(loadAlbumItems(this, images = !videos, videos = mode != MODE_IMAGE).toMutableList())
        findViewById<RecyclerView>(R.id.album_media_list).apply {
            layoutManager = GridLayoutManager(this@AlbumActivity, 4)
            addItemDecoration(MediaGridInset(4, 2.dp, false))
            this.adapter = adapter
        }
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            if (videos) {
                UploadVideoOptionsActivity.launchActivity(this, item)
            } else {
                // The result is a one-element list under Matisse.EXTRA_RESULT_SELECTION.
                setResult(RESULT_OK, Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, arrayListOf(item.contentUri)))
                finish()
            }
        }
    }
}

/**
 * Album cells: the media's picture, and a video's length.
 */
class AlbumMediaAdapter(data: MutableList<Item>) : BaseQuickAdapter<Item, BaseViewHolder>(R.layout.layout_item_album_media, data) {
    override fun convert(holder: BaseViewHolder, item: Item) {
        Glide.with(context).load(item.contentUri).centerCrop().into(holder.getView<ImageView>(R.id.album_media_thumb))
        // duration is taken as milliseconds, so 75500 gives 75 s, shown as 01:15. Minutes are not
        // capped, so 6000 s shows as 100:00.
        val seconds = item.duration / 1000
        holder.setText(R.id.album_media_duration, "%02d:%02d".format(seconds / 60, seconds % 60))
        holder.setGone(R.id.album_media_duration, !item.isVideo())
    }
}
