package com.cytelix.piaoquanvideoplus.bean

import android.os.Parcel
import android.os.Parcelable
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity

/**
 * A rhythm music as the server gives it; all times in µs. rhythmSdata is the JSON text of its
 * beats ([{"pointTimes":[..]}]).
 */
class Music : IBaseModelEntity(), Parcelable {
    override var itemType: Int = 0
    var musicId: String? = null
    var musicName: String? = null
    var coverUrl: String? = null
    var musicPath: String? = null
    var downloadUrl: String? = null
    var rhythmSdata: String? = null
    var speed: Int? = null
    var originType: Int? = null
    var duration: Long? = null
    var suggestRhythmStart: Long = 0
    var suggestRhythmEnd: Long = 0
    var isHotData: Boolean? = null

    /**
     * This reads suggestRhythmEnd and holds no value of its own.
     */
    val suggestEnd: Long get() = suggestRhythmEnd

    /**
     * Fields are written in a fixed order, and createFromParcel reads them back in that same
     * order. writeValue keeps the nulls of the nullable fields. The two suggest times are plain
     * longs.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(musicId); parcel.writeValue(musicName); parcel.writeValue(coverUrl)
        parcel.writeValue(musicPath); parcel.writeValue(downloadUrl); parcel.writeValue(rhythmSdata)
        parcel.writeValue(speed); parcel.writeValue(originType); parcel.writeValue(duration)
        parcel.writeLong(suggestRhythmStart); parcel.writeLong(suggestRhythmEnd)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Music> {
        override fun createFromParcel(parcel: Parcel): Music = Music().apply {
            // readValue needs a class loader. Every value read here is a String, an Int or a Long,
            // so this class's loader is enough.
            val loader = Music::class.java.classLoader
            musicId = parcel.readValue(loader) as String?; musicName = parcel.readValue(loader) as String?
            coverUrl = parcel.readValue(loader) as String?; musicPath = parcel.readValue(loader) as String?
            downloadUrl = parcel.readValue(loader) as String?; rhythmSdata = parcel.readValue(loader) as String?
            speed = parcel.readValue(loader) as Int?; originType = parcel.readValue(loader) as Int?
            duration = parcel.readValue(loader) as Long?
            suggestRhythmStart = parcel.readLong(); suggestRhythmEnd = parcel.readLong()
        }

        /**
         * The slots start null and are filled by the caller.
         */
        override fun newArray(size: Int): Array<Music?> = arrayOfNulls(size)
    }
}

/** One rhythm data entry: its beat times in µs. */
class RhythmSdata(val pointTimes: LongArray = LongArray(0))

/** A music tag (root tags have parentTagId 0). */
class Tag(val tagName: String? = "", val tagId: Long = 0, var parentTagId: Long = 0, val tagEmoji: String? = null) :
    IBaseModelEntity() {
    override val itemType: Int get() = 0
}

/** A music picked from a chosen video (search); its rhythm data is fetched by musicId. */
class VideoChooseMusicBean(
    val musicId: String? = null, val musicName: String? = null, val coverUrl: String? = null,
    val musicPath: String? = null, val originType: Int? = null
) : IBaseModelEntity() {
    override val itemType: Int get() = 0
}

/** The sub-tags that head a root tag's music list. */
class MusicPointListEntityItem(val tags: List<Tag>) : IBaseModelEntity() {
    /**
     * 1 marks the row of sub-tags that heads a list. Music, Tag and VideoChooseMusicBean all use
     * 0.
     */
    override val itemType: Int get() = 1
}
