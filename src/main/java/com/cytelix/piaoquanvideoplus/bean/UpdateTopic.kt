/*
 * Holds a topic's update flag, id, image path, name, participant count and selection state, and
 * flattens them into an Android Parcel so instances can be passed between components.
 */
package com.cytelix.piaoquanvideoplus.bean

import android.os.Parcel
import android.os.Parcelable

data class UpdateTopic(
    var hasUpdate: Int = 0,
    val id: Int = 0,
    val image11Path: String = "",
    val name: String = "",
    val participantNum: Int = 0,
    var selected: Boolean = false
): Parcelable{
    /**
     * Reads the fields in exactly the order writeToParcel writes them, so changing one side
     * without the other shifts every later value.
     */
    private constructor(source: Parcel) : this(
        source.readInt(),
        source.readInt(),
        source.readString()!!,
        source.readString()!!,
        source.readInt(),
        0!=source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(hasUpdate)
        writeInt(id)
        writeString(image11Path)
        writeString(name)
        writeInt(participantNum)
        writeInt((if (selected) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UpdateTopic> = object : Parcelable.Creator<UpdateTopic> {
            override fun createFromParcel(source: Parcel): UpdateTopic = UpdateTopic(source)
            override fun newArray(size: Int): Array<UpdateTopic?> = arrayOfNulls(size)
        }
    }
}
