/*
 * Data class wrapping a single non-null integer id, compared by value.
 */
package com.cytelix.piaoquanvideoplus.common

data class HorizonAllSubscribeClickEvent(
    val id: Int
)
