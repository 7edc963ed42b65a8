/*
 * Makes draft-box saves and fetches through DraftService. Each call blocks with execute() and
 * returns the response body, which is null when the response has none.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp

import com.cytelix.module.http.http.BaseResponse
import com.cytelix.piaoquanvideoplus.api.DraftService
import com.cytelix.piaoquanvideoplus.videocreate.draft.IDraftRemoteCache
import com.cytelix.piaoquanvideoplus.videocreate.draft.ListUserDraftBoxItem

/** The server's draft box, asked on the calling thread. */
class DraftRemoteCacheImp : IDraftRemoteCache {
    /**
     * Must run off the main thread, since execute() waits for the reply.
     */
    override fun remoteSaveV2(
        draftId: String?, title: String, coverUrl: String, sdata: String,
        copyType: Int?, originProjectId: String?, fromScene: Int
    ): BaseResponse<ListUserDraftBoxItem>? =
        DraftService.getInstance().saveDraft(draftId, title, coverUrl, sdata, copyType, originProjectId, fromScene).execute().body()

    override fun remoteGet(draftId: String?): BaseResponse<ListUserDraftBoxItem>? =
        DraftService.getInstance().getDraft(draftId).execute().body()
}
