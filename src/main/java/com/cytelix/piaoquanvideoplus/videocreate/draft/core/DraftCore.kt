package com.cytelix.piaoquanvideoplus.videocreate.draft.core

import com.cytelix.module.http.http.BaseResponse
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.api.DraftService
import com.cytelix.piaoquanvideoplus.common.report
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.OssMaterial
import com.cytelix.piaoquanvideoplus.videocreate.RecordMergedVoice
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftBean
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.ListUserDraftBoxItem
import com.cytelix.piaoquanvideoplus.videocreate.draft.ReportDraftExtParams
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService.HandleType
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.util.Vector
import java.util.concurrent.Future

interface IObserver<T> {
    fun update(data: T)
}

interface IObservable<T> {
    fun getObserverVector(): Vector<IObserver<T>>

    /**
     * An observer already present (by equals) is not added again.
     */
    fun addObserver(observer: IObserver<T>) {
        if (!getObserverVector().contains(observer)) getObserverVector().add(observer)
    }

    fun deleteObservers() = getObserverVector().clear()

    /**
     * Goes through a copy, so an observer may add or remove observers inside update.
     */
    fun notifyObservers(data: T) = getObserverVector().toList().forEach { it.update(data) }
}

/** What an editor screen hands DraftControl: type 5 a card-point draft, 2 the editor's parts. */
class DraftData(val type: Int?, val data: ExData<*>?)

class ExData<T>(val data: T, val fromScene: Int?, val copyType: Int?, val originProjectId: String?)

/** Asks the screen's DraftControl to save the draft. */
fun uploadDraftInfo() {
    /**
     * Only the type is set; draftId and the other fields stay null.
     */
    EventBus.getDefault().post(ExDraftData(HandleType.UPLOAD))
}

/** Hands a message to DraftHandleService, also when it registers only later. */
fun sendDraftToService(message: DispatchDraftHandleMessage) {
    // A sticky post keeps the latest message of this class for subscribers that register later; an
    // undelivered earlier one is replaced.
    EventBus.getDefault().postSticky(message)
}

/** The answer's data when the server took the request, else the server's message is thrown. */
fun <T> BaseResponse<T>?.checkResponseAvailable(tag: String): T? {
    // No response at all is thrown, not returned as null.
    if (this == null) throw IllegalStateException("$tag: 无响应")
    // A nonzero code throws the server's msg, or e.g. "token: 500" when there is none.
    if (code != 0) throw IllegalStateException(msg ?: "$tag: $code")
    // Code 0 returns the data, which may itself be null.
    return data
}

/** Reports a draft action with the draft's material fields. */
fun pushDraftLog(item: PushItem, ext: ReportDraftExtParams? = null) {
    val params = mutableMapOf("pageSource" to item.pageSource, "objectType" to item.objectType, "businessType" to item.businessType)
    ext?.let {
        // extParams goes out as JSON text inside the map, not as a nested map.
        params["extParams"] = JSONObject(mapOf("draftId" to it.draftId, "materialId" to it.materialId, "materialUrl" to it.materialUrl,
            "materialType" to it.materialType, "materialSubType" to it.materialSubType, "contentMd5" to it.contentMd5)).toString()
    }
    report("draft", params)
}

/** The number of drafts in the user's draft box. */
fun getDraftCount(callback: (Int) -> Unit) {
    DraftService.getInstance().listDrafts().subscribe(object : BaseResponseSubscriber<List<ListUserDraftBoxItem>>() {
        override fun responseOnNext(t: List<ListUserDraftBoxItem>) = callback(t.size)
    })
}

/** Downloaded parts open with the first one selected. */
fun convertFormat(createParts: List<CreatePart>?) {
    // Three parts become selected, unselected, unselected.
    createParts?.forEachIndexed { index, part -> part.selected = index == 0 }
}

interface IDraftUploader {
    fun uploader(mediaItem: MediaItemEntity): Future<OssMaterial?>?
    fun uploaderRecordVoice(voice: RecordMergedVoice): Future<OssMaterial?>?
}

interface IDraftDownloader {
    /** Fetches url into the file at path; true when the whole file arrived. */
    fun download(url: String, path: String): Boolean
}

interface IDraftLocalCache {
    fun queryDraftByMessageId(messageId: String?): DraftBean?
    fun updateDraft(draft: DraftBean): Int
    fun insertDraftData(draft: DraftBean): Long
}

interface ICreateParts2SData {
    fun build(message: DispatchDraftHandleMessage): String?
}
