/*
 * Data class holding one nullable topicId, compared by value.
 */
package com.cytelix.piaoquanvideoplus.common

data class SubscribeTopicRequestRetry(
    val topicId: Int?
)
