/*
 * Passes each DispatchDraftHandleMessage it receives, unaltered and on the caller's thread, to
 * sendDraftToService.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp

import com.cytelix.piaoquanvideoplus.videocreate.draft.core.IObserver
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.sendDraftToService
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage

/** Hands each draft snapshot on to DraftHandleService. */
class DraftChangeObserverImp : IObserver<DispatchDraftHandleMessage> {
    override fun update(data: DispatchDraftHandleMessage) = sendDraftToService(data)
}
