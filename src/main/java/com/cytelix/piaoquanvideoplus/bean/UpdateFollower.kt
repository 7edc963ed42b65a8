/*
 * Carries a followed user between screens as a Parcelable. The fields are written and read in the
 * same order (uid, nickName, avatarUrl, hasUpdate), and the two lists must stay matched.
 */
package com.cytelix.piaoquanvideoplus.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * A followed user in the follow strip; hasUpdate is 1 when the user has videos not yet seen.
 */
class UpdateFollower(
    var uid: Int = 0,
    var nickName: String = "",
    var avatarUrl: String? = null,
    var hasUpdate: Int = 0
) : Parcelable {
    /**
     * Not parcelled, so a copy read back always starts unselected.
     */
    var selected: Boolean = false

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(uid)
        dest.writeString(nickName)
        dest.writeString(avatarUrl)
        dest.writeInt(hasUpdate)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<UpdateFollower> {
        /**
         * A null nickName reads back as an empty string.
         */
        override fun createFromParcel(source: Parcel) =
            UpdateFollower(source.readInt(), source.readString() ?: "", source.readString(), source.readInt())

        override fun newArray(size: Int) = arrayOfNulls<UpdateFollower>(size)
    }
}
