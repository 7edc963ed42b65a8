/*
 * Wraps one picture, gif or video from the album or from a file path as a media entity, keeping
 * its mime type, byte size and content uri next to the inherited size, duration and fit fields.
 * The mime type alone decides the image, gif and video checks. The file path is resolved from the
 * uri lazily and cached. Items cross process or storage boundaries in two ways: as a Parcel
 * through CREATOR, or through Java serialization, which writes only the mime type, size and uri
 * text. Both paths must read fields in the order they were written.
 */
package com.cytelix.piaoquanvideoplus.videocreate.bean

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.album.matisse.MimeType
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item
import com.cytelix.piaoquanvideoplus.album.matisse.internal.utils.PathUtils
import com.cytelix.piaoquanvideoplus.util.VideoUitls
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class AlbumMediaItem : MediaItemEntity(), Parcelable, Serializable {


    // cache variable
    private var cachedPath = ""

    var mimeType: String? = null
    var size: Long = 0
    var uri: Uri? = null

    override fun isImage(): Boolean {
        // A gif is excluded here so that an item is never both image and gif; isPicture joins the
        // two back together.
        return !isGif() && MimeType.isImage(mimeType)
    }

    override fun isGif(): Boolean {
        return MimeType.isGif(mimeType)
    }

    /** A still picture (a gif too). */
    fun isPicture(): Boolean = isImage() || isGif()

    override fun isVideo(): Boolean {
        return MimeType.isVideo(mimeType)
    }

    override fun getPath(): String {
        if (cachedPath.isEmpty()) {
            // The lookup needs the application context and the uri. If uri is changed after the
            // first call, the old cached path is still returned.
            cachedPath = PathUtils.getPath(App.get(), uri)
        }
        return cachedPath
    }

    override fun getCoverPath(): String? {
        // Falls back to the resolved file path when the inherited cover value is null.
        return converUri ?: getPath()
    }

    override fun getItemType(): Int {
        return 1
    }

    /**
     * fitType and the cached path are not compared, so an item and its copy() are equal even if
     * fitType was later changed on one of them.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AlbumMediaItem
        if (width != other.width) return false
        if (height != other.height) return false
        if (duration != other.duration) return false
        if (mimeType != other.mimeType) return false
        if (size != other.size) return false
        if (uri != other.uri) return false
        return true
    }

    /**
     * Uses the same six fields as equals, which keeps equal items in the same hash bucket.
     */
    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + duration.hashCode()
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        result = 31 * result + size.hashCode()
        result = 31 * result + (uri?.hashCode() ?: 0)
        return result
    }


    /**
     * The cached path and the cover value are not carried over, so the copy resolves its path
     * again on its first getPath call.
     */
    override fun copy(): MediaItemEntity {
        val mediaItem = AlbumMediaItem()
        mediaItem.width = this.width
        mediaItem.height = this.height
        mediaItem.duration = this.duration

        mediaItem.mimeType = this.mimeType
        mediaItem.size = this.size
        mediaItem.uri = this.uri
        mediaItem.fitType = this.fitType

        return mediaItem
    }

    override fun toString(): String {
        return "AlbumMediaItem(mimeType=$mimeType, size=$size, uri=$uri , duration=$duration)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A presence marker, then the fields that copy() keeps.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // CREATOR reads these values back in exactly this order; changing one side alone shifts
        // every later field.
        dest.writeInt(1)
        dest.writeInt(width); dest.writeInt(height); dest.writeLong(duration); dest.writeInt(fitType)
        dest.writeString(mimeType); dest.writeLong(size); dest.writeParcelable(uri, flags)
    }

    /** The platform uri is not serializable: Java serialization writes it as its text. */
    private fun writeObject(out: ObjectOutputStream) {
        out.writeObject(mimeType); out.writeLong(size); out.writeObject(uri?.toString())
    }

    private fun readObject(input: ObjectInputStream) {
        // The cache is cleared so the path is resolved again from the restored uri rather than
        // from whatever the stream held.
        cachedPath = ""; mimeType = input.readObject() as String?; size = input.readLong()
        // A null uri text stays null; otherwise Uri.parse rebuilds the uri from the string written
        // by writeObject.
        uri = (input.readObject() as String?)?.let(Uri::parse)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AlbumMediaItem?> = object : Parcelable.Creator<AlbumMediaItem?> {
            override fun createFromParcel(parcel: Parcel): AlbumMediaItem? {
                // A zero marker yields null. writeToParcel always writes 1, so it only produces
                // non-null items.
                return if (parcel.readInt() != 0) {
                    AlbumMediaItem().apply {
                        width = parcel.readInt(); height = parcel.readInt(); duration = parcel.readLong(); fitType = parcel.readInt()
                        mimeType = parcel.readString(); size = parcel.readLong(); uri = parcel.readParcelable(Uri::class.java.classLoader)
                    }
                } else null
            }

            override fun newArray(size: Int): Array<AlbumMediaItem?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * fitType and the cover value keep their defaults; all other album fields are copied
         * straight from the picker item.
         */
        fun fromItem(item: Item): AlbumMediaItem {

            val mediaItem = AlbumMediaItem()
            mediaItem.width = item.width
            mediaItem.height = item.height

            mediaItem.uri = item.contentUri
            mediaItem.duration = item.duration
            mediaItem.size = item.size
            mediaItem.mimeType = item.mimeType

            return mediaItem
        }

        /**
         * Width, height and duration come from probing the file. The uri is a file uri, so getPath
         * later resolves it through PathUtils. size stays 0.
         */
        fun fromVideoPath(path: String): AlbumMediaItem {
            val mediaItem = AlbumMediaItem()

            val videoInfo = VideoUitls.getVideoInfo(path)
            mediaItem.width = videoInfo.videoWidth.toInt()
            mediaItem.height = videoInfo.videoHeight.toInt()
            mediaItem.uri = Uri.fromFile(File(path))

            mediaItem.duration = videoInfo.duration.toLong()
            mediaItem.mimeType = "video"

            return mediaItem
        }

    }
}
