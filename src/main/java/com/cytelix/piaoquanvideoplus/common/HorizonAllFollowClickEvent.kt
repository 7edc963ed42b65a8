/*
 * Data class holding one non-null integer uid, compared by value.
 */
package com.cytelix.piaoquanvideoplus.common

data class HorizonAllFollowClickEvent(
    val uid: Int
)
