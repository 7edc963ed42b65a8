package com.cytelix.piaoquanvideoplus.videocreate.service

import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService.HandleType
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.CopyOnWriteArrayList

/** One job for DraftHandleService: what to do with which draft, and the parts to save. */
class DispatchDraftHandleMessage(val type: HandleType, val ex: ExDraftData? = null) {
    /**
     * Iteration reads a snapshot, so parts can be added while the list is being read without an
     * exception.
     */
    val createParts = CopyOnWriteArrayList<CreatePart>()

    /**
     * Only the number of parts is printed, to keep the log line short.
     */
    override fun toString() = "DispatchDraftHandleMessage(type=$type, ex=$ex, parts=${createParts.size})"
}

/** The save state of a draft, for the editor's banner. */
class UploadEvent(val type: DraftHandleService.UploadType, val draftId: String, val errorMsg: String? = null)

fun sendUploadEvent(event: UploadEvent) {
    /**
     * Delivered to subscribers of the default EventBus, on the thread their subscription asks for.
     */
    EventBus.getDefault().post(event)
}
