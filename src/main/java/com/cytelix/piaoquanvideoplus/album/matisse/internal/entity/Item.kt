/*
 * Wraps one media store row (id, mime type, size, duration, width, height) and derives its content
 * uri from the id, choosing the video or image table by mime type. valueOf builds it from a cursor
 * row, and it passes between screens as a Parcelable, written and read in the same field order.
 */
package com.cytelix.piaoquanvideoplus.album.matisse.internal.entity

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import com.cytelix.piaoquanvideoplus.album.matisse.MimeType

/**
 * One photo or video of the phone's media store.
 */
class Item(
    val id: Long,
    val mimeType: String?,
    val size: Long,
    /** Length in ms; 0 for a picture. */
    val duration: Long,
    val width: Int,
    val height: Int
) : Parcelable {

    /**
     * A video mime such as video/mp4 gives a uri under the video table; anything else, including a
     * null mime, goes under the images table.
     */
    val uri: Uri = ContentUris.withAppendedId(
        if (MimeType.isVideo(mimeType)) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)

    val contentUri: Uri get() = uri

    fun isVideo() = MimeType.isVideo(mimeType)

    override fun describeContents() = 0

    /**
     * The order must match the reads in createFromParcel: id, mime, size, duration, width, height.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(mimeType)
        dest.writeLong(size)
        dest.writeLong(duration)
        dest.writeInt(width)
        dest.writeInt(height)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Item> {
            override fun createFromParcel(p: Parcel) =
                Item(p.readLong(), p.readString(), p.readLong(), p.readLong(), p.readInt(), p.readInt())

            override fun newArray(size: Int) = arrayOfNulls<Item>(size)
        }

        fun valueOf(cursor: Cursor): Item {
            // A column absent from the cursor reads as 0 instead of failing.
            fun long(column: String) = cursor.getColumnIndex(column).takeIf { it >= 0 }?.let { cursor.getLong(it) } ?: 0L
            // Only the mime type column is required; getColumnIndexOrThrow fails when it is
            // missing.
            return Item(
                long(MediaStore.MediaColumns._ID),
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)),
                long(MediaStore.MediaColumns.SIZE),
                long(MediaStore.MediaColumns.DURATION),
                long(MediaStore.MediaColumns.WIDTH).toInt(),
                long(MediaStore.MediaColumns.HEIGHT).toInt()
            )
        }
    }
}
