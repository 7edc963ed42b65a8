package com.cytelix.piaoquanvideoplus.common

/** Whether a draft's saves are through: 1 still saving, 2 the last save failed, 3 saved. */
class DraftUploadStatusEvent(val status: Int)
