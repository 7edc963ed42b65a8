/*
 * Exercises VideoPublishActivity, opened with the installed video and an Upload entrance, against
 * the server's object storage and its user/latelyVideos listing. The @Before step sets the mid,
 * installs one video and one picture, and signs in, so every test starts logged in with both album
 * items loaded. Progress is read from mVideoUploadInfo and editVideoBean: publish waits until
 * editVideoBean is set. Title, description and cover are then checked by polling the listing the
 * server returns.
 */
package com.cytelix.piaoquanvideoplus.activity.upload

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.cytelix.module.http.http.requestMid
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.MediaHost
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.Matisse
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item
import com.cytelix.piaoquanvideoplus.album.matisse.internal.loader.loadAlbumItems
import com.cytelix.piaoquanvideoplus.common.upload.VideoUploadManager
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import com.cytelix.stub.server.StubServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL

class VideoPublishActivityTest : AppTest() {
    private lateinit var video: Item
    private lateinit var picture: Item

    @Before
    fun signedInWithMedia() {
        requestMid = "test-mid"
        MediaHost.install(app)
        video = loadAlbumItems(app, images = false, videos = true).single()
        // images = true returns only the picture, which is MediaHost.media[1] in the cover tests.
        picture = loadAlbumItems(app, images = true, videos = false).single()
        signedIn()
    }

    private fun open() = launch(VideoPublishActivity::class.java, Intent(app, VideoPublishActivity::class.java)
        .putExtra("selectedMediaItem", video).putExtra("videoPublishParams", VideoPublishParams(VideoPublishParams.Entrance.Upload)))

    /**
     * The page counts as sent once editVideoBean is non-null, and the callers rely on the upload
     * having finished by then.
     */
    private fun publish(): VideoPublishActivity {
        val page = open()
        waitFor("the video sent") { page.editVideoBean != null }
        return page
    }

    @Test
    fun aFailedUploadIsShownAndTheSendFailsWithIt() {
        // Deleting the video file before open makes the upload fail; the progress label then shows
        // the failure text and sendStatus becomes SEND_UPLOAD_FAIL.
        MediaHost.media[0].file.delete()
        val page = open()
        waitFor("the failed upload") { page.findViewById<TextView>(R.id.video_publish_progress).text == "上传失败" }
        waitFor("the failed send") { page.mVideoUploadInfo!!.sendStatus == VideoUploadManager.SEND_UPLOAD_FAIL }
        // After the failure, the listing holds no object from the bucket at all.
        assertTrue(!myVideos().contains(StubServer.BUCKET))
    }

    /**
     * Reads the listing for uid 1 as plain text, so tests can search it for bucket keys and
     * entered text.
     */
    private fun myVideos() = URL(server.baseUrl + "user/latelyVideos?uid=1").readText()

    @Test
    fun theVideoUploadsAndIsSentThenFinishStoresTitleAndDescription() {
        val page = publish()
        val key = page.mVideoUploadInfo!!.videoOssKey!!
        // The stored object under videoOssKey matches the local file byte for byte, and the
        // listing references it as bucket/key.
        assertArrayEquals(MediaHost.media[0].file.readBytes(), server.storedObject(key))
        assertTrue(myVideos().contains("${StubServer.BUCKET}/$key"))

        page.findViewById<EditText>(R.id.video_edit_title_edit_text).setText("我的新视频")
        page.findViewById<EditText>(R.id.video_edit_info_edit_text).setText("一段描述")
        // Finish closes the page at once, but the update reaches the listing later, so it is
        // polled.
        page.findViewById<TextView>(R.id.video_publish_finish).performClick()
        assertTrue(page.isFinishing)
        waitFor("the update") { myVideos().contains("我的新视频") && myVideos().contains("一段描述") }
    }

    /**
     * goCoverChoose starts the album for a result; answering with RESULT_OK and the picture's uri
     * in EXTRA_RESULT_SELECTION delivers the chosen cover to the page.
     */
    private fun chooseCover(page: VideoPublishActivity) {
        page.goCoverChoose()
        val album = shadowOf(page).nextStartedActivityForResult
        shadowOf(page).receiveResult(album.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, arrayListOf(picture.contentUri)))
    }

    @Test
    fun aNewCoverArrivesAndIsStoredOnFinish() {
        val page = publish()
        chooseCover(page)
        page.findViewById<TextView>(R.id.video_publish_finish).performClick()
        // The cover is stored under an image/ key ending in png; the regex captures that key from
        // the listing so its bytes can be compared with the picture file.
        waitFor("the cover") { page.isFinishing && Regex("${StubServer.BUCKET}/image/[^\"]+png").containsMatchIn(myVideos()) }
        val cover = Regex("${StubServer.BUCKET}/(image/[^\"]+png)").find(myVideos())!!.groupValues[1]
        assertArrayEquals(MediaHost.media[1].file.readBytes(), server.storedObject(cover))
    }

    @Test
    fun aFailedCoverUploadToasts() {
        val page = publish()
        // The picture file is removed after the video was sent but before the pick, so only the
        // cover upload fails.
        MediaHost.media[1].file.delete()
        chooseCover(page)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "封面上传失败，请重试" }
    }
}
