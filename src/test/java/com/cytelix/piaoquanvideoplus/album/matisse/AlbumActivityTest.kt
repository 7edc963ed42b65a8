/*
 * Covers the two album entry points, with a bare FragmentActivity as the caller in both.
 * launchAlbumForVideoUpload lists the installed video and passes the tapped Item to
 * UploadVideoOptionsActivity. launchAlbumForImage returns the tapped picture's uri as the activity
 * result.
 */
package com.cytelix.piaoquanvideoplus.album.matisse

import android.app.Activity
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.MediaHost
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.upload.UploadVideoOptionsActivity
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.AlbumActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AlbumActivityTest : AppTest() {

    /**
     * Measuring and laying out at 1080 by 1920 binds the grid rows; without it
     * findViewHolderForAdapterPosition returns null.
     */
    private fun AlbumActivity.cells(): RecyclerView = findViewById<RecyclerView>(R.id.album_media_list).apply {
        measure(0, 0); layout(0, 0, 1080, 1920)
    }

    @Test
    fun thePhonesVideosAreListedAndATapOpensTheChosenVideoScreen() {
        val media = MediaHost.install(app)
        val host = launch(FragmentActivity::class.java)
        launchAlbumForVideoUpload(host)
        val album = follow(host, AlbumActivity::class.java)
        val list = album.cells()
        // The video flow lists only the one video, not the picture that MediaHost also installs.
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("00:02", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.album_media_duration).text)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = shadowOf(album).nextStartedActivity
        assertEquals(UploadVideoOptionsActivity::class.java.name, started.component!!.className)
        val item = started.getParcelableExtra<Item>("selectedMediaItem")!!
        assertEquals(media[0].contentUri, item.contentUri)
        // duration is in milliseconds, and 2000 shows as 00:02 in the cell.
        assertEquals(2000L, item.duration)
    }

    @Test
    fun anImagePickReturnsThePicture() {
        val media = MediaHost.install(app)
        val host = launch(FragmentActivity::class.java)
        launchAlbumForImage(host, 7, 720, 1280)
        // launchAlbumForImage starts the album for a result, so the test launches AlbumActivity
        // from the recorded intent itself.
        val started = shadowOf(host).nextStartedActivityForResult
        val album = launch(AlbumActivity::class.java, started.intent)
        album.cells().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(album).resultCode)
        // Matisse.obtainResult reads the uri list out of the result intent, which holds just the
        // picture, media[1].
        assertEquals(listOf(media[1].contentUri), Matisse.obtainResult(shadowOf(album).resultIntent))
    }
}
