package com.cytelix.piaoquanvideoplus

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * The host's part for media, which Robolectric does not have: a media store (the "media" content
 * provider) holding copies of stubs/server/media files, and the facts of each file (as ffprobe
 * reports them) told to the media player and the metadata retriever; under the start, a file not yet
 * told of (music the app made) is told when the app first reads it.
 */
object MediaHost {
    /**
     * One installed copy of a stubs/server/media file. id is its place in the install order,
     * counting from 1, and it is also the row id in the store. Only a mime type starting with
     * "video" is a video. Every other file, audio included, gets a URI under the Images table.
     */
    class Media(val id: Long, val file: File, val mimeType: String, val duration: Long, val width: Int, val height: Int) {
        val isVideo get() = mimeType.startsWith("video")
        val contentUri: Uri
            get() = Uri.withAppendedPath(
                if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString())
    }

    /**
     * Shared by every test in the run. install empties it first, so it only ever holds the last
     * install's files.
     */
    val media = mutableListOf<Media>()

    /**
     * Puts copies of the named stubs/server/media files into the phone's media store, newest last.
     */
    fun install(context: Context, vararg names: String = arrayOf("video.mp4", "cover_blue.png")): List<Media> {
        // Both are emptied so that, after a new install, describeOnce tells the player and
        // retriever about each path again instead of skipping it.
        media.clear()
        described.clear()
        // MediaStore URIs use the "media" authority, so the app's queries on them reach
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val dir = File(context.getExternalFilesDir(null), "DCIM").apply { mkdirs() }
        names.forEachIndexed { i, name ->
            val file = File("stubs/server/media", name).copyTo(File(dir, name), overwrite = true)
            val facts = describe(file.path)
            // An extension not listed here is taken as a JPEG.
            val mime = when (file.extension) { "mp4" -> "video/mp4"; "png" -> "image/png"; "aac", "m4a" -> "audio/aac"; else -> "image/jpeg" }
            // The id doubles as DATE_ADDED, so the last name given is the newest. With the
            // defaults, the video is id 1 and the picture is id 2.
            media += Media(i + 1L, file, mime, facts.duration, facts.width, facts.height)
        }
        return media.toList()
    }

    class Facts(val duration: Long, val width: Int, val height: Int)

    private val described = mutableSetOf<String>()

    /** Describes the file at path unless it is none or was described. */
    fun describeOnce(path: String) {
        /**
         * Only paths of existing files reach ffprobe. Anything else passes through untold.
         */
        if (path !in described && File(path).isFile) describe(path)
    }

    /**
     * Tells the player and the retriever what the file at path holds, as ffprobe reports it.
     */
    fun describe(path: String): Facts {
        // Needs ffprobe on the PATH. default=nw=1 prints one key=value line per entry, for example
        // "duration=2.5", then "width=640" and "height=360".
        val out = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=width,height",
            "-of", "default=nw=1", path).start().inputStream.bufferedReader().readText()
        // Matches a whole line. A value that is absent or not a number (such as N/A) gives null.
        fun value(key: String) = Regex("^$key=([0-9.]+)$", RegexOption.MULTILINE).find(out)?.groupValues?.get(1)?.toDoubleOrNull()
        // Seconds become milliseconds and the fraction is dropped: 2.5 gives 2500. A missing value
        // becomes 0, which covers the width and height of a file with no video stream.
        val facts = Facts(((value("duration") ?: 0.0) * 1000).toLong(), value("width")?.toInt() ?: 0, value("height")?.toInt() ?: 0)
        described += path
        // The duration is narrowed to Int. The player is given no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(facts.duration.toInt(), 0))
        // The retriever returns each key as a string, stored under this path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, facts.duration.toString())
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, facts.width.toString())
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, facts.height.toString())
        return facts
    }
}

/** The start's metadata retriever: a file not yet described is described when the app opens it. */
@Implements(MediaMetadataRetriever::class)
class HostMediaMetadataRetriever : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun setDataSource(path: String) {
        // This must come before super, so the facts are registered by the time the shadow looks
        // the path up.
        MediaHost.describeOnce(path)
        super.setDataSource(path)
    }
}

/** The start's media player: a file not yet described is described when the app opens it. */
@Implements(MediaPlayer::class)
class HostMediaPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(path: String) {
        MediaHost.describeOnce(path)
        super.setDataSource(path)
    }
}

/**
 * The media store's provider: rows of MediaHost.media for the files, video and image tables (one
 * row by id, or the media types asked for), and each file's bytes.
 */
class MediaStoreProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * A numeric last segment picks a single row. A "video" or "images" segment keeps that kind
     * only. selectionArgs filter by media type only on queries without an id. Rows come newest
     * first: ids 2 and 1 give [2, 1].
     */
    private fun rows(uri: Uri, selectionArgs: Array<String>?): List<MediaHost.Media> {
        val id = uri.lastPathSegment?.toLongOrNull()
        val segments = uri.pathSegments
        return MediaHost.media.filter { m ->
            (id == null || m.id == id) &&
                (!segments.contains("video") || m.isVideo) && (!segments.contains("images") || !m.isVideo) &&
                (selectionArgs.isNullOrEmpty() || id != null || mediaType(m).toString() in selectionArgs)
        }.reversed()
    }

    private fun mediaType(m: MediaHost.Media) =
        if (m.isVideo) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // With no projection, only _ID and DATA are returned.
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA)
        val cursor = MatrixCursor(columns)
        rows(uri, selectionArgs).forEach { m ->
            cursor.addRow(columns.map { c ->
                when (c) {
                    MediaStore.MediaColumns._ID -> m.id
                    MediaStore.MediaColumns.DATA -> m.file.path
                    MediaStore.MediaColumns.MIME_TYPE -> m.mimeType
                    // The length is read at query time, so a deleted file reports 0.
                    MediaStore.MediaColumns.SIZE -> m.file.length()
                    MediaStore.MediaColumns.DURATION -> m.duration
                    MediaStore.MediaColumns.WIDTH -> m.width
                    MediaStore.MediaColumns.HEIGHT -> m.height
                    MediaStore.MediaColumns.DISPLAY_NAME -> m.file.name
                    // The id stands in for the date added, so higher ids sort as newer.
                    MediaStore.MediaColumns.DATE_ADDED -> m.id
                    MediaStore.Files.FileColumns.MEDIA_TYPE -> mediaType(m)
                    else -> null
                }
            })
        }
        return cursor
    }

    /**
     * Always opens read only, whatever mode is asked for. A URI without an id opens the newest
     * matching file, and no match gives null.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? =
        rows(uri, null).firstOrNull()?.let { ParcelFileDescriptor.open(it.file, ParcelFileDescriptor.MODE_READ_ONLY) }

    override fun getType(uri: Uri) = rows(uri, null).firstOrNull()?.mimeType

    /**
     * The store is read only. An insert yields no URI, and deletes and updates change no row.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
