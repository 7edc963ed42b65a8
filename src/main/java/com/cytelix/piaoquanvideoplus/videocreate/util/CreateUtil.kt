package com.cytelix.piaoquanvideoplus.videocreate.util

import com.cytelix.piaoquanvideoplus.videocreate.CreateGlobalInfo
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart

object CreateUtil {
    /** The canvas takes the size of the first medium, else a portrait 720x1280. */
    fun setCanvasToDefault(globalInfo: CreateGlobalInfo, createParts: List<CreatePart>) {
        val first = createParts.firstNotNullOfOrNull { part -> part.mediaItemEntities.firstOrNull { it.width > 0 && it.height > 0 } }
        globalInfo.canvasWidth = first?.width ?: 720
        globalInfo.canvasHeight = first?.height ?: 1280
    }
}
