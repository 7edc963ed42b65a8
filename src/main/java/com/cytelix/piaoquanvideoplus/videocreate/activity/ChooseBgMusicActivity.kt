/*
 * Fills the music list from the server and returns the tapped BgMusicBean to the caller. The
 * result carries the bean under Constants.BG_MUSIC_BEAN with result code RESULT_BG_MUSIC_UI. The
 * cancel button just finishes, so the caller gets no music extra. The list stays empty until the
 * request answers.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean

/**
 * The music chooser: the server's background music; a tap hands it back (RESULT_BG_MUSIC_UI),
 * 取消 hands back none.
 */
class ChooseBgMusicActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_choose_bg_music

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built before the request so the click listener and the response share one adapter; each
        // row shows only the music name.
        val adapter = object : BaseQuickAdapter<BgMusicBean, BaseViewHolder>(R.layout.layout_item_bg_music) {
            override fun convert(holder: BaseViewHolder, item: BgMusicBean) {
                holder.setText(R.id.bg_music_name, item.musicName)
            }
        }
        // Finishing right after setResult sends the chosen bean back at once, so one tap both
        // picks and closes.
        adapter.setOnItemClickListener { _, _, position ->
            setResult(Constants.RESULT_BG_MUSIC_UI, Intent().putExtra(Constants.BG_MUSIC_BEAN, adapter.getItem(position)))
            finish()
        }
        findViewById<RecyclerView>(R.id.bg_music_list).apply {
            layoutManager = LinearLayoutManager(this@ChooseBgMusicActivity)
            this.adapter = adapter
        }
        findViewById<TextView>(R.id.bg_music_cancel).setOnClickListener { finish() }
        // The subscription is added to mRxManager, tying the request to this activity.
        mRxManager.add(RequestService.getInstance().bgMusicList().subscribe(object : BaseResponseSubscriber<List<BgMusicBean>>(true) {
            override fun responseOnNext(t: List<BgMusicBean>) {
                // The response replaces the (so far empty) rows with the returned list.
                adapter.setList(t)
            }
        }))
    }
}
