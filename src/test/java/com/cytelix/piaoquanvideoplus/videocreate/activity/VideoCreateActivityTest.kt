package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.module.http.http.requestMid
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.MediaHost
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.internal.loader.loadAlbumItems
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VideoCreateActivityTest : AppTest() {

    @Test
    fun musicOpenTypeOpensTheChooserAndAPickOrCancelShowsInTheTip() {
        requestMid = "test-mid"
        MediaHost.install(app)
        val item = loadAlbumItems(app, images = false, videos = true).single()
        val host = launch(FragmentActivity::class.java)
        VideoCreateActivity.launchActivityFromUpload(host, VideoPublishParams(VideoPublishParams.Entrance.Upload2ComposeAddMusic), item, openType = 4)
        val editor = follow(host, VideoCreateActivity::class.java)
        assertTrue(editor.hasContents())
        val asked = shadowOf(editor).nextStartedActivityForResult
        assertEquals(ChooseBgMusicActivity::class.java.name, asked.intent.component!!.className)

        val chooser = launch(ChooseBgMusicActivity::class.java, asked.intent)
        val list = chooser.findViewById<RecyclerView>(R.id.bg_music_list)
        waitFor("the music list") { list.adapter!!.itemCount == 2 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(editor).receiveResult(asked.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        assertEquals("轻快午后", editor.findViewById<TextView>(R.id.tv_bgm_tip).text)
        assertEquals("轻快午后", editor.mBgMusicBean?.musicName)
        // The one-time bubble over 预览全部.
        val decor = editor.window.decorView as ViewGroup
        assertEquals(R.mipmap.create_tips_preview_all, shadowOf((decor.getChildAt(decor.childCount - 1) as ImageView).drawable).createdFromResId)

        shadowOf(editor).receiveResult(asked.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals("添加音乐", editor.findViewById<TextView>(R.id.tv_bgm_tip).text)
        assertEquals(R.mipmap.icon_music_choose, shadowOf(editor.findViewById<ImageView>(R.id.iv_cover).drawable).createdFromResId)
    }
}
