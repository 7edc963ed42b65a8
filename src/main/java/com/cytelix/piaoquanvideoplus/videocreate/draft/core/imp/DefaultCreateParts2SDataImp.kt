package com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp

import com.cytelix.piaoquanvideoplus.videocreate.OssMaterial
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.db.OssMaterialModel
import com.cytelix.piaoquanvideoplus.videocreate.draft.SDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.ICreateParts2SData
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.google.gson.Gson

/** The server's form of a draft: each part's text and its uploaded materials, the music, the canvas. */
class DefaultCreateParts2SDataImp : ICreateParts2SData {
    /**
     * Without ex, bgm and globalInfo stay null and are left out of the JSON.
     */
    override fun build(message: DispatchDraftHandleMessage): String? = Gson().toJson(SDraftData().apply {
        bgm = message.ex?.bgmInfo
        globalInfo = message.ex?.createGlobalInfo
        // Parts and their media keep the editor's order.
        message.createParts.forEach { part ->
            parts.add(SDraftData.SPart().apply {
                text = part.originalText
                voiceSource = part.voiceSource
                part.mediaItemEntities.forEach { media ->
                    val info = media.mMaterialInfo ?: return@forEach
                    materials.add(sMaterial(media, info))
                }
            })
        }
    })
}

/** A medium's entry in the server's form, at the material it was uploaded as. */
internal fun sMaterial(media: MediaItemEntity, info: OssMaterial) = SDraftData.SMaterial().apply {
    materialId = info.materialId
    // A material found again by MD5 carries only its id; its address is in the cache.
    materialUrl = info.materialUrl ?: info.materialId?.let { OssMaterialModel.getOssMaterialModel("materialId", it)?.materialUrl }
    materialType = info.materialType
    // Only album media carry a mime type; every other medium writes null.
    mimeType = (media as? AlbumMediaItem)?.mimeType
    width = media.width
    height = media.height
    duration = media.duration
}
