package com.cytelix.piaoquanvideoplus.album.matisse

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.AlbumActivity

object Matisse {
    /**
     * Intent extra holding the picked uris as a parcelable ArrayList.
     */
    const val EXTRA_RESULT_SELECTION = "extra_result_selection"

    /**
     * The uris picked in the album screen started for a result.
     */
    @JvmStatic
    fun obtainResult(data: Intent?): List<Uri> =
        data?.getParcelableArrayListExtra<Uri>(EXTRA_RESULT_SELECTION) ?: emptyList()
}

/**
 * Lists the phone's videos; a tap opens the chosen-video screen.
 */
fun launchAlbumForVideoUpload(activity: Activity?) {
    // A null activity starts nothing.
    activity ?: return
    activity.startActivity(Intent(activity, AlbumActivity::class.java).putExtra(AlbumActivity.EXTRA_MODE, AlbumActivity.MODE_VIDEO_UPLOAD))
}

/**
 * Lists the phone's pictures; the one tapped comes back as the result (Matisse.obtainResult).
 * width and height are the size the caller wants the picture for.
 */
fun launchAlbumForImage(activity: FragmentActivity, requestCode: Int, width: Int, height: Int) {
    // Started for a result; the picked picture returns to the caller's onActivityResult under
    // requestCode.
    activity.startActivityForResult(Intent(activity, AlbumActivity::class.java)
        .putExtra(AlbumActivity.EXTRA_MODE, AlbumActivity.MODE_IMAGE)
, requestCode)
}

/**
 * Lists the phone's videos and pictures; the one tapped comes back as the result (Matisse.obtainResult).
 */
fun launchAlbumForMedia(activity: FragmentActivity, requestCode: Int) {
    activity.startActivityForResult(Intent(activity, AlbumActivity::class.java).putExtra(AlbumActivity.EXTRA_MODE, AlbumActivity.MODE_MEDIA), requestCode)
}
