/*
 * Carries a video project's follow-shoot and beat-music flags between Android components, either
 * as a Parcelable or through Java serialization. The secondary constructor and writeToParcel must
 * stay in step field by field, since the parcel holds only values in sequence and no names.
 */
package com.cytelix.piaoquanvideoplus.bean

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

data class ProduceProjectData(
    val canReproduce: Int = 0, //0 不可跟拍 1可跟拍
    val projectId: String = "",//项目ID
    val reProduceCount: Int = 0,//引用视频数量
    val reProduceVideoFlag: Int = 0, //是否是感叹号弹框 1是引用视频
    val parentProjectId: String? = null,//当前视频的项目id
    val parentVideoId: Int? = null,//当前视频ID
    val rootProjectId: String? = null, //根基视频项目ID
    val rhythmMusicFlag: Int = 0,//是否是卡点音乐
    val rhythmMusicName: String = "" //卡点音乐名字
) : Parcelable, Serializable {
    /** How the project's music is cut to its beats (not parceled). */
    var rhythmMode: Int? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them; a null string read for
     * projectId or rhythmMusicName becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        parcel.readInt(),
        parcel.readString() ?: ""
    ){
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(canReproduce)
        parcel.writeString(projectId)
        parcel.writeInt(reProduceCount)
        parcel.writeInt(reProduceVideoFlag)
        parcel.writeString(parentProjectId)
        // A marker int comes before parentVideoId so the reader can tell null from a value: 5 is
        // written as 1 then 5, and null as a single 0.
        if (parentVideoId != null) {
            parcel.writeInt(1)
            parcel.writeInt(parentVideoId)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(rootProjectId)
        parcel.writeInt(rhythmMusicFlag)
        parcel.writeString(rhythmMusicName)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The Android parcel framework looks this object up by the name CREATOR when rebuilding
     * instances.
     */
    companion object CREATOR : Parcelable.Creator<ProduceProjectData> {
        override fun createFromParcel(parcel: Parcel): ProduceProjectData {
            return ProduceProjectData(parcel)
        }

        override fun newArray(size: Int): Array<ProduceProjectData?> {
            return arrayOfNulls(size)
        }
    }
}
