package com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.adapter

import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity

/** A cover candidate: a picture file. */
class ConverEntity(val path: String) : IBaseModelEntity() {
    /**
     * Both entity kinds report item type 0, so a list holding both draws them alike.
     */
    override val itemType: Int get() = 0
}

/** A title candidate. */
class TitleEntity(val title: String?) : IBaseModelEntity() {
    override val itemType: Int get() = 0
}
