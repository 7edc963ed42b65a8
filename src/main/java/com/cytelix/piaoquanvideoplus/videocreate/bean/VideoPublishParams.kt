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
    var composeStartTime: Long? = null
    var composeCostTime: Long = 0
    var uploadStartTime: Long = 0
    var draftId: String = ""
    var projectId: String = ""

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
        dest.writeString(entrance.name)
        dest.writeLong(editStartTime)
        dest.writeValue(composeStartTime)
        dest.writeLong(composeCostTime)
        dest.writeLong(uploadStartTime)
        dest.writeString(draftId)
        dest.writeString(projectId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoPublishParams> {
            override fun createFromParcel(p: Parcel) = VideoPublishParams(Entrance.valueOf(p.readString()!!), p.readLong()).apply {
                composeStartTime = p.readValue(Long::class.java.classLoader) as Long?
                composeCostTime = p.readLong()
                uploadStartTime = p.readLong()
                draftId = p.readString().orEmpty()
                projectId = p.readString().orEmpty()
            }

            override fun newArray(size: Int) = arrayOfNulls<VideoPublishParams>(size)
        }
    }
}
