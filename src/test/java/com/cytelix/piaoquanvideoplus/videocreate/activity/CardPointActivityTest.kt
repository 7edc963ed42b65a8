/*
 * Runs the CardPointActivity creation flow end to end under Robolectric. The flow covers picking
 * two media and a tag's music in ChooseVisualMaterialActivity, the preview and its music timeline,
 * and the hand-off to VideoPublishActivity. It also covers the "make the same" entry from
 * CommunityVideoDetailActivity, the search-music path, beat cutting in RhythmUtil, and
 * CardPointMuxerActivity rendering and cover picking. Setup signs in and gives each music file the
 * preview downloads a 12 000 ms duration; teardown finishes every screen, cancels the draft status
 * check and lets background work settle before the next test. Results are checked against the test
 * server's video detail, user and topic lists.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.content.ContextWrapper
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.module.http.http.requestMid
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.MediaHost
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.upload.VideoPublishActivity
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.adapter.ConverEntity
import com.cytelix.piaoquanvideoplus.album.matisse.internal.loader.loadAlbumItems
import com.cytelix.piaoquanvideoplus.bean.RtythmMusicData
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicBean
import com.cytelix.piaoquanvideoplus.community.activity.CommunityVideoDetailActivity
import com.cytelix.piaoquanvideoplus.community.bean.TopicInfo
import com.cytelix.piaoquanvideoplus.videocreate.view.cardpoint.CardPointMusicTimeLineView
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.sendDraftToService
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import com.cytelix.piaoquanvideoplus.videocreate.util.RhythmUtil
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.net.URL

class CardPointActivityTest : AppTest() {
    @Before
    fun signedInWithMedia() {
        requestMid = "test-mid"
        MediaHost.install(app)
        signedIn()
        // The host's part: the length of the music the preview downloads (the beat track, 12 s).
        listOf("夏日节拍", "晨跑鼓点").forEach {
            // The path must equal the one the preview writes the downloaded music to, because the
            // shadow retriever looks the duration up by this path.
            val mp3 = File(FileUtils.getCreateVideoCacheOutputDir(), "music/$it.mp3").path
            ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000")
        }
    }

    /** The screens close as the user leaves them, so their players and renders stop. */
    @After
    fun leaveScreens() {
        app.activities.toList().forEach { it.finish() }
        // Cancels the draft upload status check so it does not run on into the next test.
        sendDraftToService(DispatchDraftHandleMessage(DraftHandleService.HandleType.CANCEL_CHECK_DRAFT_UPLOAD_STATUS))
        runStartedServices()
        shadowOf(Looper.getMainLooper()).idle()
        // Idling only drains the main looper; the 1.1 s of real sleep gives work on other threads
        // wall time as well.
        Thread.sleep(1100)
    }

    /** Lets the looper, the started services, the network and the render work until done() holds. */
    private fun waitLong(what: String, done: () -> Boolean) {
        // Two minutes of wall-clock time. Each round runs started services and moves the main
        // looper's clock 50 ms, then checks done() and sleeps 50 ms of real time for background
        // threads.
        val end = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < end) {
            runStartedServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(50)
        }
        // The message names what never became true, so a stuck render or upload is easy to tell
        // apart.
        throw AssertionError("timed out waiting for $what")
    }

    private fun RecyclerView.clickAt(position: Int, id: Int? = null) {
        // Rows bind lazily, so it waits for the holder at this position. With an id, the click
        // goes to that child view instead of the whole row.
        waitFor("row $position") { findViewHolderForAdapterPosition(position) != null }
        val row = findViewHolderForAdapterPosition(position)!!.itemView
        (if (id == null) row else row.findViewById<View>(id)).performClick()
    }

    private fun pickBoth(chooser: ChooseVisualMaterialActivity) {
        val media = chooser.findViewById<RecyclerView>(R.id.choose_media_list)
        media.clickAt(0)
        // Two different media are selected before confirming; later expectations, such as two
        // rhythm cuts, rest on there being two materials.
        media.clickAt(1)
        chooser.findViewById<View>(R.id.choose_confirm).performClick()
    }

    private fun previewReady(preview: CardPointActivity) =
        waitLong("the preview's first frame") { preview.findViewById<View>(R.id.loading_container).visibility == View.GONE }

    @Test
    fun aPickAndATagsMusicOpenThePreviewWhoseNextRendersAndSendsTheClip() {
        // From the creation sheet, even after an earlier "make the same".
        VideoPublishActivity.reCreateTopicInfo = TopicInfo(1, "旅行日记")
        // The chooser starts from a bare FragmentActivity, and each next screen is taken from the
        // one before it with follow().
        val host = launch(FragmentActivity::class.java)
        ChooseVisualMaterialActivity.launchActivity(host)
        val chooser = follow(host, ChooseVisualMaterialActivity::class.java)
        pickBoth(chooser)
        val list = chooser.findViewById<RecyclerView>(R.id.music_list)
        // The tag's music arrives asynchronously; two entries are expected, and the second one's
        // select_next button opens the preview.
        waitFor("the tag's music") { (list.adapter as? com.cytelix.piaoquanvideoplus.videocreate.adapter.AudioMarkContentAdapter)?.data?.size == 2 }
        list.clickAt(1, R.id.select_next)
        val preview = follow(chooser, CardPointActivity::class.java)
        // The title must name the second entry's music, proving the preview took the tapped row
        // and not the first one.
        assertEquals("夏日节拍 - 小乐队", preview.findViewById<TextView>(R.id.title_music_name_text).text.toString())
        previewReady(preview)
        // A tap on the music bar, away from the window's edges, seeks the music there (6 s of 12).
        val bar = preview.findViewById<CardPointMusicTimeLineView>(R.id.card_point_music_view)
        // Playback is paused around the tap so only the seek can set a new position; -1 marks the
        // time as not yet updated after the tap.
        controller(preview).pause()
        Thread.sleep(500)
        bar.currentPlayTime = -1
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, bar.width / 2f, 1f, 0))
        }
        controller(preview).resume()
        waitFor("the music's next position") { bar.currentPlayTime != -1L }
        // 6000..6500 leaves room for up to 500 ms of play between the resume and the first
        // position update.
        assertTrue(bar.currentPlayTime.toString(), bar.currentPlayTime in 6000..6500)

        preview.findViewById<View>(R.id.medium_container).performClick()
        preview.findViewById<View>(R.id.next_step_button).performClick()

        val page = follow(preview, VideoPublishActivity::class.java)
        // editVideoBean is only set once the clip has been rendered and sent, which can take long
        // enough to need waitLong.
        waitLong("the clip sent") { page.editVideoBean != null }
        val params = page.mVideoUploadInfo!!.videoPublishParams!!
        // The two picked media give two rhythm cuts and 10 000 ms of video.
        assertEquals(2 to 10000L, params.syncedUpRhythmNumber to params.syncedUpVideoDuration)
        assertTrue(params.projectId.isNotEmpty())
        // The new video must be in user 1's recent list; the trailing comma stops an id like 12
        // from matching 123.
        assertTrue(URL(server.baseUrl + "user/latelyVideos?uid=1").readText().contains("\"id\":${page.editVideoBean!!.id},"))
        // reCreateTopicInfo was set before the flow, yet a clip started from the creation sheet is
        // sent without a topic.
        assertEquals(null, video(page.editVideoBean!!.id).topicInfo)
    }

    @Test
    fun theBeatsAreCutEveryFirstSecondOrThirdBeat() {
        // 24 beats spaced 500 000 apart; results come back 1000 times smaller, so 500_000 reads as
        // 500.
        val beats = LongArray(24) { it * 500_000L }
        // With step 1 every beat inside the window counts, but not its ends: 500, 1000, 1500 for
        // 0..2000.
        assertEquals(listOf(500L, 1000L, 1500L), RhythmUtil.getAvailablePoints(beats, 1, 0, 2000))
        // Step 2 keeps beats whose index is a multiple of 2, indices 2, 4 and 6, giving 1000, 2000
        // and 3000; 4000 is the end and is left out.
        assertEquals(listOf(1000L, 2000L, 3000L), RhythmUtil.getAvailablePoints(beats, 2, 0, 4000))
        // Step 3 keeps indices 3 and 6 of the whole track (1500 and 3000), not counted from the
        // window start at 1000.
        assertEquals(listOf(1500L, 3000L), RhythmUtil.getAvailablePoints(beats, 3, 1000, 3500))
        // Two materials at 中: music until the second cut.
        assertEquals(2000L, RhythmUtil.calculateMusicDuration(listOf(AlbumMediaItem(), AlbumMediaItem()), 2, beats, 0, 10_000_000))
    }

    @Test
    fun aSearchedMusicGetsItsRhythmDataFirstAndAnUnknownOneClosesThePreview() {
        // Every album item, pictures and videos alike, becomes a material.
        val medias = loadAlbumItems(app, images = true, videos = true).map { AlbumMediaItem.fromItem(it) }
        // A music known only by id, with originType 1, has no rhythm data yet, so the preview must
        // fetch it before its name shows.
        CardPointActivity.sChooseMaterialModel = ChooseMaterialModel(medias, VideoChooseMusicBean(musicId = "m2", originType = 1))
        val preview = launch(CardPointActivity::class.java)
        waitFor("the rhythm data") { preview.findViewById<TextView>(R.id.title_music_name_text).text.toString() == "晨跑鼓点" }
        assertEquals("m2", (CardPointActivity.sChooseMaterialModel!!.audioMaterial as RtythmMusicData).rhythmMusicData!!.musicId)

        // An id the server does not know: the preview finishes itself rather than showing.
        CardPointActivity.sChooseMaterialModel = ChooseMaterialModel(medias, VideoChooseMusicBean(musicId = "none", originType = 1))
        val failed = launch(CardPointActivity::class.java)
        waitFor("the close") { failed.isFinishing }
    }

    /**
     * Only the data object of the server's detail response is parsed into a VideoBean.
     */
    private fun video(id: Int): VideoBean = Gson().fromJson(
        JSONObject(URL(server.baseUrl + "video/detail?videoId=$id").readText()).getJSONObject("data").toString(), VideoBean::class.java)

    /**
     * Opens the detail screen with the bean under the videoBean extra, as the feed does.
     */
    private fun detail(id: Int) = launch(CommunityVideoDetailActivity::class.java,
        Intent(app, CommunityVideoDetailActivity::class.java).putExtra("videoBean", video(id)))

    @Test
    fun theMakeTheSameCardShowsForABeatVideoAndOpensThePreviewWithItsMusic() {
        // Video 2 gets no make-the-same card, while video 1 shows one with its music's title.
        assertEquals(View.GONE, detail(2).findViewById<View>(R.id.detail_recreate).visibility)
        val page = detail(1)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.detail_recreate).visibility)
        assertEquals("夏日节拍 - 小乐队", page.findViewById<TextView>(R.id.detail_create_music_text).text.toString())

        // The current network info is kept so it can be restored once the offline tap is checked.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        page.findViewById<View>(R.id.cv_recreate).performClick()
        // With no active network the tap starts nothing and only shows a toast containing 网络.
        assertEquals(null, shadowOf(page).nextStartedActivity)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("网络"))
        connectivity.setActiveNetworkInfo(network)

        page.findViewById<View>(R.id.cv_recreate).performClick()
        // The album opens after an asynchronous step, so the test waits for the started intent
        // before following it.
        waitFor("the album") { shadowOf(page).peekNextStartedActivity() != null }
        val chooser = follow(page, ChooseVisualMaterialActivity::class.java)
        pickBoth(chooser)
        val model = CardPointActivity.sChooseMaterialModel!!
        // The model carries where the clip came from: copy type 3, project p1 and video 1's music
        // m1.
        assertEquals(3, model.copyType)
        assertEquals("p1", model.originProjectId)
        assertEquals("m1", (model.audioMaterial as RtythmMusicData).rhythmMusicData!!.musicId)

        // The clip is sent under the topic of the video it began from, and listed in it.
        val preview = follow(chooser, CardPointActivity::class.java)
        previewReady(preview)
        preview.findViewById<View>(R.id.next_step_button).performClick()
        val publish = follow(preview, VideoPublishActivity::class.java)
        waitLong("the clip sent") { publish.editVideoBean != null }
        val id = publish.editVideoBean!!.id
        // The topic is taken from video 1, not from reCreateTopicInfo.
        assertEquals(1, video(id).topicInfo?.id)
        assertTrue(URL(server.baseUrl + "community/topicNewList?topicId=1&pageNum=1&pageSize=10").readText().contains("\"id\":$id,"))
    }

    @Test
    fun theMuxerScreenRendersPublishesAndOffersFinish() {
        val medias = loadAlbumItems(app, images = true, videos = true).map { AlbumMediaItem.fromItem(it) }
        var started: Intent? = null
        // The wrapper keeps the intent instead of starting it, so the test can launch the muxer
        // with exactly that intent.
        CardPointMuxerActivity.launchActivity(object : ContextWrapper(app) {
            override fun startActivity(intent: Intent) { started = intent }
        }, VideoPublishParams(VideoPublishParams.Entrance.SyncedUpVideo),
            CardPointMuxerActivity.MuxerData(File("stubs/server/media/beat.aac").absolutePath, 0, 4000, listOf(1000L, 2000L, 3000L), medias),
            "communityApp-main-syncedUpMusic")
        val muxer = launch(CardPointMuxerActivity::class.java, started)
        // mIsComplete covers both rendering and publishing; the publish result is checked
        // separately right after.
        waitLong("完成") { muxer.mIsComplete }
        assertTrue(muxer.mIsPublishSuccess)
        val finish = muxer.findViewById<TextView>(R.id.next_step_button)
        assertEquals("完成" to View.VISIBLE, finish.text.toString() to finish.visibility)
        // When done, the screen swaps to a 完成 button and shows its bottom container.
        assertEquals(View.VISIBLE, muxer.findViewById<View>(R.id.bottom_container).visibility)

        // A frame picked as the cover is kept as a JPEG beside the frames, first in the list.
        waitLong("the frames") { muxer.convers.size == 9 }
        muxer.findViewById<View>(R.id.video_edit_cover_container).performClick()
        val content = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)
        // The frame list is the first child of the first child in the dialog's content view.
        val frames = (content.getChildAt(0) as ViewGroup).getChildAt(0) as RecyclerView
        // Idled so the dialog's list binds its rows before one is read.
        shadowOf(Looper.getMainLooper()).idle()
        frames.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The pick counts as done once the first cover entry's path ends in .jpg.
        waitLong("the pick") { (muxer.convers.firstOrNull() as? ConverEntity)?.path?.endsWith(".jpg") == true }
        val pick = File((muxer.convers[0] as ConverEntity).path)
        assertEquals(File(FileUtils.getUploadTaskDir("CardPointMuxerConvers/autoFrameImage")), pick.parentFile)
        assertTrue(pick.exists())
        // The saved JPEG is also the entry marked as selected.
        assertTrue(muxer.convers.any { it.itemStatus.isSelect() && (it as ConverEntity).path == pick.path })
    }
}
