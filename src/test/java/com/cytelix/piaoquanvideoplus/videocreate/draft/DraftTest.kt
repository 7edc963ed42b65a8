/*
 * Exercises drafts through DraftHandleService: autosave of a card-point draft and of editor parts,
 * waiting for a save before publish, the offline local copy and the upload status check. It also
 * covers a failed draft id request, reopening from the local copy or the server, and a typed idea
 * saved on leaving then opened from the draft list. A recorder on EventBus collects ExDraftData,
 * UploadEvent, DraftUploadStatusEvent and DraftPreviewData into one list. Tests wait on the latest
 * event of a type or on the draft the server stores. Each DraftControl made is kept so its data
 * observer is unregistered after the test, along with the recorder.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.videocreate.activity.MyDraftListActivity
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.api.DraftService
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import java.io.File
import androidx.fragment.app.FragmentActivity
import com.cytelix.piaoquanvideoplus.MediaHost
import com.cytelix.piaoquanvideoplus.album.matisse.internal.loader.loadAlbumItems
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import com.cytelix.piaoquanvideoplus.videocreate.view.TimerTextView
import com.cytelix.module.http.http.requestMid
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.TestServer
import com.cytelix.piaoquanvideoplus.common.DraftUploadStatusEvent
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.DraftControl
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.DraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.ExData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.getDraftCount
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.queue.LruSDataManager
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.MaterialUploadSingeTask
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.sendDraftToService
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.uploadDraftInfo
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService.HandleType
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService.UploadType
import com.cytelix.piaoquanvideoplus.videocreate.service.UploadEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DraftTest : AppTest() {
    /**
     * Subscribers without a thread mode run on the posting thread, so the list is synchronized and
     * every read takes its lock.
     */
    private val events = java.util.Collections.synchronizedList(mutableListOf<Any>())
    private val recorder = object {
        @Subscribe fun on(e: ExDraftData) { events += e }
        @Subscribe fun on(e: UploadEvent) { events += e }
        // On the main thread, as the publish page hears it: the check's 1 and its end keep their order there.
        @Subscribe(threadMode = ThreadMode.MAIN) fun on(e: DraftUploadStatusEvent) { events += e }
        @Subscribe fun on(e: DraftPreviewData) { events += e }
    }
    /**
     * Kept so stopDrafts can unregister each control's observer; without that a control would stay
     * attached after its test.
     */
    private val controls = mutableListOf<DraftControl<DispatchDraftHandleMessage>>()

    @Before
    fun recordDraftEvents() {
        requestMid = "draft-mid"
        EventBus.getDefault().register(recorder)
    }

    @After
    fun stopDrafts() {
        controls.forEach { it.unregisterAdapterDataObserver() }
        EventBus.getDefault().unregister(recorder)
    }

    /** A card-point screen's draft: music 7 at rhythm speed 2, from scene 5. */
    private fun cardPointControl() = DraftControl<DispatchDraftHandleMessage>(object : DraftControl.IDraftData {
        override val draftData = DraftData(5, ExData(CardPointDraftInfo(BgmInfo("7", 1, 2, 2)), 5, null, null))
    }).also {
        controls += it
        // Services started while the control was built are run at once, before the test saves.
        runStartedServices()
    }

    /**
     * The latest event of type T under the list's lock, or null when none arrived.
     */
    private inline fun <reified T> last(): T? = synchronized(events) { events.filterIsInstance<T>().lastOrNull() }

    /** The save states the draft went through. */
    private fun saves(draftId: String) = synchronized(events) { events.filterIsInstance<UploadEvent>().filter { it.draftId == draftId }.map { it.type } }

    private fun defaultDraftId(): String {
        // The id comes in the latest ExDraftData of type LOAD_DEFAULT_DRAFT, so the wait on that
        // type comes before reading it.
        waitFor("the new draft's id") { last<ExDraftData>()?.type == HandleType.LOAD_DEFAULT_DRAFT }
        return last<ExDraftData>()!!.draftId!!
    }

    @Test
    fun autosaveCreatesOneDraftWithTheMusicThenRaisesItsVersion() {
        cardPointControl()
        uploadDraftInfo()
        val id = defaultDraftId()
        // The first save leaves dataVersionCode at 2 and the second at 3: one rise per save.
        waitFor("the first save") { server.draft(id)?.dataVersionCode == 2 }
        assertTrue(server.draft(id)!!.sdata.contains("\"musicId\":\"7\""))
        // The local cache must hold the same sdata string the server stored.
        assertEquals(server.draft(id)!!.sdata, LruSDataManager.get(id))

        uploadDraftInfo()
        waitFor("the second save") { server.draft(id)?.dataVersionCode == 3 }
        var count = -1
        // Two saves still count as one draft.
        getDraftCount { count = it }
        waitFor("the draft count") { count == 1 }
    }

    @Test
    fun publishWaitsForTheDraftThenItsProjectHoldsTheContentAndTheMedia() {
        signedIn()
        cardPointControl()
        uploadDraftInfo()
        val id = defaultDraftId()
        val media = AlbumMediaItem().apply { uri = Uri.fromFile(File("stubs/server/media/cover_red.png").absoluteFile); mimeType = "image/png" }
        MaterialUploadSingeTask.prepareMaterialUpload(id, mutableListOf(media))
        // A save ends with a STOP UploadEvent for this draft.
        waitFor("the save") { saves(id).lastOrNull() == UploadType.STOP }
        sendDraftToService(DispatchDraftHandleMessage(HandleType.CHECK_DRAFT_UPLOAD_STATUS, ExDraftData(draftId = id)))
        waitFor("the check's end") { last<DraftUploadStatusEvent>()?.status == 3 }
        // The main-thread subscriber sees 1 before 3.
        assertEquals(listOf(1, 3), events.filterIsInstance<DraftUploadStatusEvent>().map { it.status })

        val sdata = LruSDataManager.get(id)!!
        var projectId: String? = null
        // saveProject's observable yields the new project id.
        DraftService.getInstance().saveProject(null, id, null, null, sdata, 5).subscribe { projectId = it }
        waitFor("the project") { projectId != null }
        assertEquals(sdata, server.project(projectId!!)!!.sdata)
        // The material is pushed into the project's sdata afterwards, so its image/png type
        // appears there.
        MaterialUploadSingeTask.notifySyncSData(id, projectId!!, sdata)
        waitFor("the project's media") { server.project(projectId!!)!!.sdata.contains("\"mimeType\":\"image/png\"") }
    }

    @Test
    fun editorPartsUploadEachFileOnceAndKeepTheServersVersion() {
        signedIn()
        val editor = editorWithAVideo()
        val id = defaultDraftId()
        val banner = editor.findViewById<TimerTextView>(R.id.create_timer_text)
        // Both the banner's 内容已保存 and version 2 must hold.
        waitFor("the first save") { banner.text == "内容已保存" && server.draft(id)?.dataVersionCode == 2 }
        // The first save went through exactly one START and one STOP.
        assertEquals(listOf(UploadType.START, UploadType.STOP), saves(id))

        uploadDraftInfo()
        waitFor("the second save") { DraftDataDao.DraftLocalCacheImp.queryDraftByMessageId(id)?.versionCode == 3 }
        // After two saves there is one material on the server, so the video file was uploaded
        // once.
        assertEquals(1, server.materialCount)
        assertTrue(server.draft(id)!!.sdata.contains("\"materialType\":\"video\""))
    }

    private fun editorWithAVideo(): VideoCreateActivity {
        MediaHost.install(app)
        val host = launch(FragmentActivity::class.java)
        val item = loadAlbumItems(app, images = false, videos = true).single()
        VideoCreateActivity.launchActivityFromUpload(host, VideoPublishParams(VideoPublishParams.Entrance.Upload2Compose), item)
        // Services started by the editor are run before the test reads the draft id.
        return follow(host, VideoCreateActivity::class.java).also { runStartedServices() }
    }

    @Test
    fun offlineSaveWritesTheLocalCopy() {
        val editor = editorWithAVideo()
        val id = defaultDraftId()
        waitFor("the first save") { saves(id).lastOrNull() == UploadType.STOP }
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the next save must be kept only locally.
        shadowOf(cm).setActiveNetworkInfo(null)

        uploadDraftInfo()
        val banner = editor.findViewById<TimerTextView>(R.id.create_timer_text)
        waitFor("the offline save") { banner.text == "本地内容已保存" }
        // The local copy is stored under the draft's id as its messageId.
        assertEquals(id, DraftDataDao.DraftLocalCacheImp.queryDraftByMessageId(id)?.messageId)
    }

    @Test
    fun statusCheckWaitsForTheSaveAndReportsAFailedOne() {
        // A check for an unknown draft is queued before the service runs; once the service starts
        // it reports 3 with no wait.
        sendDraftToService(DispatchDraftHandleMessage(HandleType.CHECK_DRAFT_UPLOAD_STATUS, ExDraftData(draftId = "none")))
        DraftHandleService.startService(app)
        runStartedServices()
        assertEquals(3, last<DraftUploadStatusEvent>()?.status)

        // The server has no draft "gone": the save fails, the check ends with 2.
        sendDraftToService(DispatchDraftHandleMessage(HandleType.UPLOAD, ExDraftData(title = "t", draftId = "gone")))
        // Cleared after sending the upload so only this check's statuses are compared; the
        // upload's ERROR must still arrive after it.
        events.clear()
        sendDraftToService(DispatchDraftHandleMessage(HandleType.CHECK_DRAFT_UPLOAD_STATUS, ExDraftData(draftId = "gone")))
        waitFor("the check's end") { last<DraftUploadStatusEvent>()?.status == 2 }
        assertEquals(listOf(1, 2), events.filterIsInstance<DraftUploadStatusEvent>().map { it.status })
        assertTrue(events.any { it is UploadEvent && it.type == UploadType.ERROR })
    }

    @Test
    fun aDraftIdThatCannotBeHadEndsTheWaitAndTheNextSaveAsksAgain() {
        // Inside the restart block the draft id request fails, even after two saves ask for one.
        TestServer.restart {
            cardPointControl()
            uploadDraftInfo()
            uploadDraftInfo()
            waitFor("the error") { last<ExDraftData>()?.type == HandleType.LOAD_DEFAULT_DRAFT_ERROR }
        }
        // Back online, the next save asks for a draft again.
        uploadDraftInfo()
        // events were not cleared, so this waits until the latest ExDraftData is a
        // LOAD_DEFAULT_DRAFT again.
        defaultDraftId()
    }

    private fun open(draftId: String, versionCode: Int): DraftPreviewData {
        DraftHandleService.startService(app)
        runStartedServices()
        // The versionCode passed is what the service compares with its stored copies.
        sendDraftToService(DispatchDraftHandleMessage(HandleType.DOWNLOAD, ExDraftData(title = "t", draftId = draftId).apply { this.versionCode = versionCode }))
        // Any preview event ends the wait, so the list must be cleared between opens.
        waitFor("the opened draft") { last<DraftPreviewData>() != null }
        return last<DraftPreviewData>()!!
    }

    @Test
    fun reopenTakesTheLocalCopyUnlessTheServersIsNewer() {
        val media = AlbumMediaItem().apply { uri = Uri.fromFile(File("stubs/server/media/cover_red.png").absoluteFile); mimeType = "image/png" }
        // A local copy at version 3 with one picture part.
        DraftDataDao.DraftLocalCacheImp.insertDraftData(DraftBean(toJson(listOf(CreatePart(mutableListOf(media), "你好"))), "d-local", null, 3, null, null))
        // Version 3 equals the local copy, so no download happens.
        val local = open("d-local", 3)
        assertEquals(DownloadType.LOCAL_SUCCEED, local.type)
        assertEquals("你好", local.createParts!![0].originalText)
        assertEquals(media.path, local.createParts!![0].mediaItemEntities[0].path)

        val sdata = """{"parts":[{"text":"海边","voiceSource":1,"materials":[{"materialId":"m9","materialUrl":"${server.baseUrl}media/cover_red.png",""" +
                """"materialType":"image","mimeType":"image/png","width":64,"height":64}]}]}"""
        // A server draft at version 2, opened below as version 1, so the server's copy is newer.
        val id = DraftService.getInstance().saveDraft(null, "海边", "", sdata, null, null, 2).execute().body()!!.data!!.draftboxId!!
        events.clear()
        val downloaded = open(id, 1)
        assertEquals(DownloadType.DOWNLOAD_SUCCEED, downloaded.type)
        val file = File(downloaded.createParts!![0].mediaItemEntities[0].path)
        // The downloaded media must match the source file byte for byte.
        assertTrue(File("stubs/server/media/cover_red.png").readBytes().contentEquals(file.readBytes()))
        // Saved again at the server and here.
        waitFor("the new save") { DraftDataDao.DraftLocalCacheImp.queryDraftByMessageId(id)?.versionCode == 2 }
    }

    @Test
    fun anIdeaTypedIsSavedOnLeavingThenListedAndOpensInTheEditor() {
        val host = launch(FragmentActivity::class.java)
        // Opens the editor with from = 3 and no media.
        VideoCreateActivity.launchActivity(host, from = 3)
        val idea = follow(host, VideoCreateActivity::class.java)
        idea.findViewById<EditText>(R.id.create_part_edit).text.append("山路很长")
        // Pausing the screen is the leave that triggers the save.
        controller(idea).pause()
        runStartedServices()
        val id = defaultDraftId()
        waitFor("the save") { server.draft(id)?.sdata?.contains("山路很长") == true }
        // A second draft made directly on the server, so the list holds two.
        DraftService.getInstance().saveDraft(null, "海边", "", "{}", null, null, 2).execute()
        var count = -1
        getDraftCount { count = it }
        waitFor("the draft count") { count == 2 }

        MyDraftListActivity.launchActivity(host, 3)
        val drafts = follow(host, MyDraftListActivity::class.java)
        val list = drafts.findViewById<RecyclerView>(R.id.draft_list)
        waitFor("the drafts") { list.adapter!!.itemCount == 2 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val titles = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.draft_title).text.toString() }
        // The server-made draft is listed first, then the typed idea with its default title.
        assertEquals(listOf("海边", "我的视频想法1"), titles)

        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val editor = follow(drafts, VideoCreateActivity::class.java)
        // The editor is opened with the server's current version of the draft.
        assertEquals(server.draft(id)!!.dataVersionCode, editor.intent.getIntExtra("versionCode", 0))
        runStartedServices()
        // The parts arrive after services run, so the text is waited for before the edit box is
        // checked.
        waitFor("the draft's parts") { editor.findViewById<TextView>(R.id.create_part_text).text == "山路很长" }
        assertEquals("山路很长", editor.findViewById<EditText>(R.id.create_part_edit).text.toString())
    }
}
