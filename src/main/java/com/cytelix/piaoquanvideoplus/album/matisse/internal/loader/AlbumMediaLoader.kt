/*
 * Queries the media store's files table for pictures, videos or both, maps each row to an Item and
 * returns them newest first by date added.
 */
package com.cytelix.piaoquanvideoplus.album.matisse.internal.loader

import android.content.Context
import android.provider.MediaStore
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item

/**
 * The phone's photos and/or videos from the media store, newest first.
 */
fun loadAlbumItems(context: Context, images: Boolean, videos: Boolean): List<Item> {
    val types = listOfNotNull(
        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.takeIf { images },
        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.takeIf { videos }
    )
    // One placeholder per kind: asking for both kinds gives media_type=? OR media_type=?, with the
    // kind constants as the arguments.
    val selection = types.joinToString(" OR ") { "${MediaStore.Files.FileColumns.MEDIA_TYPE}=?" }
    // A null cursor gives an empty list, and use closes the cursor after reading.
    return context.contentResolver.query(
        MediaStore.Files.getContentUri("external"),
        arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT),
        selection, types.map { it.toString() }.toTypedArray(), MediaStore.MediaColumns.DATE_ADDED + " DESC"
    )?.use { cursor ->
        generateSequence { if (cursor.moveToNext()) Item.valueOf(cursor) else null }.toList()
    } ?: emptyList()
}
