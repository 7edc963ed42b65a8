/*
 * Data class holding one nullable uid, compared by value.
 */
package com.cytelix.piaoquanvideoplus.common

data class FollowRequestRetry(
    val uid: Int?
)
