/*
 * Holds a project's beat-synced music choice with its in, out and speed values, usable as a model
 * entity and passable through a Parcel. The nested Music is written behind a presence marker using
 * Music's own parcel format.
 */
package com.cytelix.piaoquanvideoplus.bean

import android.os.Parcel
import android.os.Parcelable
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity

data class RtythmMusicData(
    val rhythmMusicData: Music? = null,
    val rhythmMusicIn: Int = 0,
    val rhythmMusicOut: Int = 0,
    val rhythmMusicSpeed: Int = 0,
    var projectId: String = ""
) : IBaseModelEntity(), Parcelable {
    /**
     * This field is not written to the parcel, so an instance restored from one always reports 0.
     */
    override var itemType: Int = 0

    /** The project's rhythm mode, copied from the video's project data (not parceled). */
    var rhythmMode: Int? = null

    /**
     * Mirrors writeToParcel: a non-zero leading int means a Music follows and is read through
     * Music.CREATOR before the three ints and projectId.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) Music.CREATOR.createFromParcel(parcel) else null,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (rhythmMusicData != null) {
            parcel.writeInt(1)
            rhythmMusicData.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(rhythmMusicIn)
        parcel.writeInt(rhythmMusicOut)
        parcel.writeInt(rhythmMusicSpeed)
        parcel.writeString(projectId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RtythmMusicData> {
        override fun createFromParcel(parcel: Parcel): RtythmMusicData {
            return RtythmMusicData(parcel)
        }

        override fun newArray(size: Int): Array<RtythmMusicData?> {
            return arrayOfNulls(size)
        }
    }

}
