package com.cytelix.piaoquanvideoplus.videocreate.mvp.base

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * A list row's model: its view type and its selection / playback state.
 */
abstract class IBaseModelEntity : MultiItemEntity {
    /**
     * Transient, so Gson leaves the UI state out of the row's JSON.
     */
    @Transient
    val itemStatus = ItemStatus()
}

enum class Status { IDLE, PREPARE, PLAYING, STOP }
