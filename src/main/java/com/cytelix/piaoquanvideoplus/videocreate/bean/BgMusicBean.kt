/*
 * Holds one background-music choice and parcels it by hand, field by field. The CREATOR reads the
 * fields back in the same order that writeToParcel wrote them.
 */
package com.cytelix.piaoquanvideoplus.videocreate.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * The background music of a creation, as the music list gives it.
 */
data class BgMusicBean(
    var musicId: String? = null,
    var musicName: String? = null,
    /** Where the music file is fetched from. */
    var musicPath: String? = null,
    var originType: Int = 1,
    var selectVoiceType: Int = 1,
    var rhythmMusicSpeed: Int? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(musicId)
        dest.writeString(musicName)
        dest.writeString(musicPath)
        dest.writeInt(originType)
        dest.writeInt(selectVoiceType)
        // writeValue keeps null apart from a number, so a missing rhythm speed comes back as null
        // rather than 0.
        dest.writeValue(rhythmMusicSpeed)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BgMusicBean> {
            // The reads must follow writeToParcel's order exactly, so a new field has to go in the
            // same place in both.
            override fun createFromParcel(p: Parcel) = BgMusicBean(
                p.readString(), p.readString(), p.readString(), p.readInt(), p.readInt(),
                p.readValue(Int::class.java.classLoader) as Int?
            )

            override fun newArray(size: Int) = arrayOfNulls<BgMusicBean>(size)
        }
    }
}
