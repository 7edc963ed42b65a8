/*
 * Carries a publish's entrance, step times and card-point facts between screens as a Parcelable.
 * It is written and read field by field in one fixed order. syncedUpParams turns the card-point
 * fields and the edit cost into string pairs, but only for the SyncedUpVideo entrance; any other
 * entrance gets an empty map.
 */
package com.cytelix.piaoquanvideoplus.videocreate.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * What a publish carries along from where it began: the entrance, the draft and project, and the
 * times of its steps (ms).
 */
class VideoPublishParams(
    val entrance: Entrance,
    var editStartTime: Long = 0
) : Parcelable {
    /**
     * Nullable, so it is parcelled with writeValue and read back as Long?; the other times default
     * to 0.
     */
    var composeStartTime: Long? = null
    var composeCostTime: Long = 0
    var uploadStartTime: Long = 0
    /**
     * Empty rather than null when no draft is known; on reading, orEmpty turns a null string back
     * into empty.
     */
    var draftId: String = ""
    var projectId: String = ""
    var editCostTime: Long = 0
    var syncedUpVideoNumber: Int = 0
    var syncedUpImageNumber: Int = 0
    var syncedUpMusicId: String = ""
    var syncedUpMusicName: String = ""
    var syncedUpOriginalMaterialDuration: Long = 0
    var syncedUpRhythmNumber: Int = 0
    var syncedUpVideoDuration: Long = 0

    /** A card-point video's facts, sent with it. */
    fun syncedUpParams(): Map<String, String> = if (entrance != Entrance.SyncedUpVideo) emptyMap() else mapOf(
        "syncedUpVideoNumber" to syncedUpVideoNumber.toString(), "syncedUpImageNumber" to syncedUpImageNumber.toString(),
        "syncedUpMusicId" to syncedUpMusicId, "syncedUpMusicName" to syncedUpMusicName,
        "syncedUpOriginalMaterialDuration" to syncedUpOriginalMaterialDuration.toString(),
        "syncedUpRhythmNumber" to syncedUpRhythmNumber.toString(), "syncedUpVideoDuration" to syncedUpVideoDuration.toString(),
        "editCostTime" to editCostTime.toString())

    /**
     * Parcelled by name and read back with valueOf, so a name that matches none of these constants
     * throws.
     */
    enum class Entrance {
        Upload,
        Upload2Compose,
        Upload2ComposeAddMedia,
        Upload2ComposeAddMusic,
        Upload2ComposeAddVoice,
        Upload2ComposeAddSubtitle,
        ComposeVideo,
        ImageTextGenerate,
        SyncedUpVideo
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The entrance and editStartTime go first because createFromParcel passes them to the
        // constructor before it reads the rest.
        dest.writeString(entrance.name)
        dest.writeLong(editStartTime)
        dest.writeValue(composeStartTime)
        dest.writeLong(composeCostTime)
        dest.writeLong(uploadStartTime)
        dest.writeString(draftId)
        dest.writeString(projectId)
        dest.writeLong(editCostTime)
        dest.writeInt(syncedUpVideoNumber)
        dest.writeInt(syncedUpImageNumber)
        dest.writeString(syncedUpMusicId)
        dest.writeString(syncedUpMusicName)
        dest.writeLong(syncedUpOriginalMaterialDuration)
        dest.writeInt(syncedUpRhythmNumber)
        dest.writeLong(syncedUpVideoDuration)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoPublishParams> {
            // readString()!! throws on a null entrance name; the constructor takes entrance and
            // editStartTime, and apply sets the remaining fields in writing order.
            override fun createFromParcel(p: Parcel) = VideoPublishParams(Entrance.valueOf(p.readString()!!), p.readLong()).apply {
                // Reads the value written by writeValue; a null composeStartTime comes back as
                // null.
                composeStartTime = p.readValue(Long::class.java.classLoader) as Long?
                composeCostTime = p.readLong()
                uploadStartTime = p.readLong()
                draftId = p.readString().orEmpty()
                projectId = p.readString().orEmpty()
                editCostTime = p.readLong()
                syncedUpVideoNumber = p.readInt()
                syncedUpImageNumber = p.readInt()
                syncedUpMusicId = p.readString().orEmpty()
                syncedUpMusicName = p.readString().orEmpty()
                syncedUpOriginalMaterialDuration = p.readLong()
                syncedUpRhythmNumber = p.readInt()
                syncedUpVideoDuration = p.readLong()
            }

            override fun newArray(size: Int) = arrayOfNulls<VideoPublishParams>(size)
        }
    }
}
