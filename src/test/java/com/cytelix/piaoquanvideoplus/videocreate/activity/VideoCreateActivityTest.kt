/*
 * Opens VideoCreateActivity through launchActivityFromUpload with the single album video, then
 * plays the screen the editor asks for at once. openType 4 asks for the background music chooser
 * and openType 7 for the album. Each test launches that screen with the asked intent, taps its
 * first row, and hands the result code and intent back to the editor with receiveResult. It then
 * checks the editor's music tip, cover icon, one-time bubble or parts.
 */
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
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.AlbumActivity
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

class VideoCreateActivityTest : AppTest() {

    /** The editor opened from the chosen-video screen's tile (openType), and what it asked at once. */
    private fun editorFromTile(entrance: VideoPublishParams.Entrance, openType: Int): Pair<VideoCreateActivity, ShadowActivity.IntentForResult> {
        requestMid = "test-mid"
        MediaHost.install(app)
        // single() throws unless the album holds exactly one video.
        val item = loadAlbumItems(app, images = false, videos = true).single()
        val host = launch(FragmentActivity::class.java)
        VideoCreateActivity.launchActivityFromUpload(host, VideoPublishParams(entrance), item, openType)
        val editor = follow(host, VideoCreateActivity::class.java)
        // Read right after the editor opens, so this is the request the editor made on start.
        return editor to shadowOf(editor).nextStartedActivityForResult
    }

    @Test
    fun musicOpenTypeOpensTheChooserAndAPickOrCancelShowsInTheTip() {
        val (editor, asked) = editorFromTile(VideoPublishParams.Entrance.Upload2ComposeAddMusic, 4)
        assertTrue(editor.hasContents())
        assertEquals(ChooseBgMusicActivity::class.java.name, asked.intent.component!!.className)

        val chooser = launch(ChooseBgMusicActivity::class.java, asked.intent)
        val list = chooser.findViewById<RecyclerView>(R.id.bg_music_list)
        waitFor("the music list") { list.adapter!!.itemCount == 2 }
        // Measured and laid out by hand at 1080x1920 so the list creates holders for its rows.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The chooser never returns by itself here; its recorded result is handed to the editor.
        shadowOf(editor).receiveResult(asked.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        assertEquals("轻快午后", editor.findViewById<TextView>(R.id.tv_bgm_tip).text)
        assertEquals("轻快午后", editor.mBgMusicBean?.musicName)
        // The one-time bubble over 预览全部.
        val decor = editor.window.decorView as ViewGroup
        // The bubble is the newest child added to the decor view, matched by the resource its
        // drawable came from.
        assertEquals(R.mipmap.create_tips_preview_all, shadowOf((decor.getChildAt(decor.childCount - 1) as ImageView).drawable).createdFromResId)

        // A cancel after a pick resets the tip to 添加音乐 and the cover to the music icon.
        shadowOf(editor).receiveResult(asked.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals("添加音乐", editor.findViewById<TextView>(R.id.tv_bgm_tip).text)
        assertEquals(R.mipmap.icon_music_choose, shadowOf(editor.findViewById<ImageView>(R.id.iv_cover).drawable).createdFromResId)
    }

    @Test
    fun addMediaOpensTheAlbumOfVideosAndPicturesAndThePickBecomesAPart() {
        val (editor, asked) = editorFromTile(VideoPublishParams.Entrance.Upload2ComposeAddMedia, 7)
        val album = launch(AlbumActivity::class.java, asked.intent)
        val grid = album.findViewById<RecyclerView>(R.id.album_media_list)
        // Two items: one picture and one video.
        assertEquals(2, grid.adapter!!.itemCount)
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        // The picture, newest, first.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(editor).receiveResult(asked.intent, shadowOf(album).resultCode, shadowOf(album).resultIntent)
        // The picture becomes the first part and the video second, each holding one media item.
        assertEquals(listOf(true, false), editor.mCreateParts.map { it.mediaItemEntities.single().isVideo() })
    }
}
