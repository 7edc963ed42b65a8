/*
 * Lets a draft's album media upload in the background, then appends them to a saved project.
 * prepareMaterialUpload starts one upload per media and keeps the futures under the draft id.
 * notifySyncSData or cancel later takes that entry out, each at most once. notifySyncSData waits
 * for the uploads on a child thread, adds one part holding the materials that succeeded to the
 * project's sdata, and saves the project.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core.task

import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.api.DraftService
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.ThreadUtils
import com.cytelix.piaoquanvideoplus.videocreate.OssMaterial
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.draft.SDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.DefaultDraftUploader
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.sMaterial
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future

/**
 * Uploads a card-point video's album media while it renders, and puts them into the content of
 * the project made from the draft.
 */
object MaterialUploadSingeTask {
    private const val TAG = "MaterialUploadSingeTask"
    /**
     * Per draft, each media paired with its upload future; the future itself may be null.
     */
    private val uploads = ConcurrentHashMap<String, List<Pair<AlbumMediaItem, Future<OssMaterial?>?>>>()

    fun prepareMaterialUpload(draftId: String, medias: MutableList<AlbumMediaItem>) {
        val uploader = DefaultDraftUploader()
        // A later call for the same draft id replaces the stored list.
        uploads[draftId] = medias.map { it to uploader.uploader(it) }
    }

    fun cancel(draftId: String) {
        // The entry is removed first, so a later notifySyncSData finds nothing and saves nothing.
        uploads.remove(draftId)?.forEach { it.second?.cancel(true) }
    }

    /** Once the uploads are through, the project's content (sdata) gets a part with them. */
    fun notifySyncSData(draftId: String, projectId: String, sdata: String) {
        // Taking the entry out means a second call for the same draft returns here; a draft never
        // prepared does too.
        val medias = uploads.remove(draftId) ?: return
        // Without a project id the uploads are dropped and nothing is saved.
        if (projectId.isEmpty()) return
        ThreadUtils.runChildThread {
            // Empty sdata falls back to the default draft JSON, which gets the new part.
            val data = Gson().fromJson(sdata.ifEmpty { SDraftData().defaultSDataJson }, SDraftData::class.java)
            data.parts.add(SDraftData.SPart().apply {
                medias.forEach { (media, future) ->
                    runCatching { future?.get() }.getOrNull()?.let { materials.add(sMaterial(media, it)) }
                }
            })
            DraftService.getInstance().saveProject(projectId, draftId, null, null, Gson().toJson(data), 5)
                .subscribe(object : BaseResponseSubscriber<String>() {
                    // The reply is only logged; errors are left to BaseResponseSubscriber.
                    override fun responseOnNext(t: String) = LogUtils.d(TAG, "project $t synced")
                })
        }
    }
}
