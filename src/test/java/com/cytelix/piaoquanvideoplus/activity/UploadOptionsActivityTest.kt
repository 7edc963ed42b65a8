/*
 * Checks that the middle tab of CommunityMainActivity opens UploadOptionsActivity as a sheet
 * without changing the selected fragment. It also checks that the sheet shows the draft count
 * fetched from the server and that its upload card and close button work. Two drafts are saved
 * over HTTP first. requestMid is set to the same mid that saveDraft sends, so the count read later
 * finds both drafts.
 */
package com.cytelix.piaoquanvideoplus.activity

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.module.http.http.requestMid
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.AlbumActivity
import com.cytelix.piaoquanvideoplus.community.activity.CommunityMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

class UploadOptionsActivityTest : AppTest() {

    /**
     * Posts straight to the server's draft/save endpoint with the mid header; reading the response
     * body makes each save complete before the next call.
     */
    private fun saveDraft() = (URL(server.baseUrl + "draft/save").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("mid", "test-mid")
        outputStream.write("sdata={}".toByteArray())
        inputStream.readBytes()
    }

    /**
     * Position 2 is the middle tab, whose label is empty; idling first lets the tab list bind so
     * the view holder exists.
     */
    private fun CommunityMainActivity.publishTab(): View {
        shadowOf(Looper.getMainLooper()).idle()
        return findViewById<RecyclerView>(R.id.tab_recycler_view).findViewHolderForAdapterPosition(2)!!.itemView
    }

    @Test
    fun thePlusTabOpensTheSheetWithTheDraftCountWhoseUploadStartsTheAlbumAndCloseEndsIt() {
        requestMid = "test-mid"
        saveDraft()
        saveDraft()
        val main = launch(CommunityMainActivity::class.java)
        main.publishTab().performClick()
        val host = follow(main, UploadOptionsActivity::class.java)
        // Home stays selected, so a second tap opens the sheet again.
        assertSame(main.homeFragment, main.currentFragment)
        main.publishTab().performClick()
        assertEquals(UploadOptionsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        assertTrue(host.findViewById<View>(R.id.community_upload_container).isShown)
        // bottom_container is hidden while the upload choices are shown.
        assertEquals(View.GONE, host.findViewById<View>(R.id.bottom_container).visibility)
        // The label fills in after a fetch, so it is polled until it shows the count 2 from the
        // two saves.
        waitFor("the draft count") { host.findViewById<TextView>(R.id.community_draft_count_text).text.toString() == "我的视频想法 2" }
        // With drafts present, the read_point dot is visible.
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.read_point).visibility)

        host.findViewById<View>(R.id.community_card_upload).performClick()
        assertEquals(AlbumActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        host.findViewById<View>(R.id.close_window_button).performClick()
        assertTrue(host.isFinishing)
    }
}
