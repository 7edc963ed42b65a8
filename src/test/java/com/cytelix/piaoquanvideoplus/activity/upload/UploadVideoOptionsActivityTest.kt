/*
 * Opens UploadVideoOptionsActivity with the single video that MediaHost places in the media store,
 * then checks where its buttons and tiles lead. open returns the screen with the chosen Item and
 * confirms the Item came from the first installed media entry. One test follows the preview into
 * the GSY player and then checks the publish and editor intents. The other posts a
 * LOAD_DEFAULT_DRAFT event on the default EventBus and checks that the create button then carries
 * that draft's id and title.
 */
package com.cytelix.piaoquanvideoplus.activity.upload

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.MediaHost
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item
import com.cytelix.piaoquanvideoplus.album.matisse.internal.loader.loadAlbumItems
import com.cytelix.piaoquanvideoplus.player.UploadOptionsVideoPlayer
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class UploadVideoOptionsActivityTest : AppTest() {

    /**
     * single() throws unless the album yields exactly one video.
     */
    private fun open(): Pair<UploadVideoOptionsActivity, Item> {
        val media = MediaHost.install(app)
        val item = loadAlbumItems(app, images = false, videos = true).single()
        val screen = launch(UploadVideoOptionsActivity::class.java,
            Intent(app, UploadVideoOptionsActivity::class.java).putExtra("selectedMediaItem", item))
        assertEquals(media[0].contentUri, item.contentUri)
        return screen to item
    }

    @Test
    fun theVideoPlaysWithItsLengthAndPublishAndATileOpenTheirScreens() {
        val (screen, item) = open()
        // The 2000 ms video gives a duration label of 00:02.
        assertEquals("00:02", screen.findViewById<TextView>(R.id.upload_player_duration).text)
        screen.findViewById<UploadOptionsVideoPlayer>(R.id.upload_options_player).startPlayLogic()
        // The player is set up after startPlayLogic returns, so the test waits for GSYVideoManager
        // to hold one before reading its data source.
        waitFor("the player") { GSYVideoManager.instance().player != null }
        // The shadowed MediaPlayer must have been given the file path of the first installed media
        // entry.
        assertEquals(DataSource.toDataSource(MediaHost.media[0].file.path),
            Shadow.extract<ShadowMediaPlayer>(GSYVideoManager.instance().player).dataSource)

        screen.findViewById<View>(R.id.upload_video_go_publish).performClick()
        val publish = shadowOf(screen).nextStartedActivity
        assertEquals(VideoPublishActivity::class.java.name, publish.component!!.className)
        assertEquals(item.contentUri, publish.getParcelableExtra<Item>("selectedMediaItem")!!.contentUri)

        // Measuring and laying out at 1080 by 400 makes the RecyclerView bind its rows, so the
        // second tile's view holder can be found.
        val tiles = screen.findViewById<RecyclerView>(R.id.upload_options_create_list).apply { measure(0, 0); layout(0, 0, 1080, 400) }
        tiles.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val editor = shadowOf(screen).nextStartedActivity
        assertEquals(VideoCreateActivity::class.java.name, editor.component!!.className)
        // The second tile opens the editor with openType 4 and the selected item; the create
        // button after a draft load uses openType 0.
        assertEquals(4, editor.getIntExtra("openType", -1))
        assertNotNull(editor.getParcelableExtra<Item>("selectedMediaItem"))
    }

    @Test
    fun afterTheDefaultDraftLoadsTheEditorOpensThatDraft() {
        val (screen, _) = open()
        // The screen receives this event through EventBus; the extras asserted below show it kept
        // the draftId and title from it.
        EventBus.getDefault().post(ExDraftData(DraftHandleService.HandleType.LOAD_DEFAULT_DRAFT, title = "草稿一", draftId = "d-1"))
        screen.findViewById<View>(R.id.upload_video_go_create).performClick()
        val editor = shadowOf(screen).nextStartedActivity
        assertEquals("d-1", editor.getStringExtra("draftId"))
        assertEquals("草稿一", editor.getStringExtra("title"))
        assertEquals(0, editor.getIntExtra("openType", -1))
    }
}
