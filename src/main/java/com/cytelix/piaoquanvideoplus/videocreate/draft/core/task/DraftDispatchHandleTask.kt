/*
 * Serialises one draft's jobs. add may be called from any thread and puts each message on a
 * blocking queue, except a download cancel, which goes straight to the manager so it reaches a
 * download already running. run is the worker loop: it polls with a short timeout so it notices
 * ThreadUtils.isWorkerStopped, hands each message to the IO component manager and counts it done
 * even if it throws. uploadDraftStatus moves to saving when an upload is queued and to the
 * manager's result once the upload has run.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core.task

import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.ThreadUtils
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftDataDao
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.DraftIOComponentManager
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.DefaultCreateParts2SDataImp
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.DefaultDraftDownloader
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.DefaultDraftUploader
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.DraftRemoteCacheImp
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService.HandleType
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService.UploadType
import com.cytelix.piaoquanvideoplus.videocreate.service.UploadEvent
import com.cytelix.piaoquanvideoplus.videocreate.service.sendUploadEvent
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * One draft's jobs, run in order on the draft's worker (ThreadUtils.addTask).
 */
class DraftDispatchHandleTask : Runnable {
    private val TAG = "DraftDispatchHandleTask"
    private val queue = LinkedBlockingQueue<DispatchDraftHandleMessage>()
    private val pending = AtomicInteger()
    /**
     * Each task owns its own manager built from the default uploader, downloader, remote and local
     * caches and sData builder.
     */
    private val manager = DraftIOComponentManager.withUploader(DefaultDraftUploader())
        .withDownLoader(DefaultDraftDownloader())
        .withRemoteCache(DraftRemoteCacheImp())
        .withLocalCache(DraftDataDao.DraftLocalCacheImp)
        .withCreateParts2SData(DefaultCreateParts2SDataImp())
        .build()

    /** Jobs added and not yet done. */
    val queueSize: Int get() = pending.get()

    /** Of the last save: 1 saving, 2 failed, 3 saved. */
    @Volatile
    var uploadDraftStatus = 3
        private set

    fun add(message: DispatchDraftHandleMessage) {
        // A cancel must reach the download that is running, not wait behind it.
        if (message.type == HandleType.CANCEL_DOWNLOAD) return manager.cancelDownload(message)
        // Set when the job is queued rather than when it runs, so callers see "saving" while the
        // upload still waits behind other jobs.
        if (message.type == HandleType.UPLOAD) uploadDraftStatus = 1
        // Counted before the put, so queueSize never misses a job that is already in the queue.
        pending.incrementAndGet()
        queue.put(message)
    }

    override fun run() {
        while (!ThreadUtils.isWorkerStopped()) {
            val message = try {
                // The 200 ms timeout bounds how long a stopped worker keeps waiting; an empty poll
                // just loops.
                queue.poll(200, TimeUnit.MILLISECONDS) ?: continue
            } catch (e: InterruptedException) {
                // An interrupt does not end the loop; only the worker's stop flag does.
                continue
            }
            try {
                handle(message)
            } catch (e: Exception) {
                // A failing job is logged and the loop goes on with the next one.
                LogUtils.e(TAG, "handle ${message.type}: ${e.message}")
            } finally {
                // Decremented in finally, so queueSize falls even when a job throws.
                pending.decrementAndGet()
            }
        }
    }

    private fun handle(message: DispatchDraftHandleMessage) {
        // A message without ex is reported under an empty draft id.
        val draftId = message.ex?.draftId ?: ""
        when (message.type) {
            HandleType.UPLOAD -> {
                manager.uploader(message)
                // A null status from the manager counts as failed (2).
                uploadDraftStatus = manager.getCurUploadStatus() ?: 2
            }
            HandleType.DOWNLOAD -> manager.downloader(message)
            // The offline save reports its outcome as an UploadEvent instead of throwing into run.
            HandleType.SAVE_LOCAL_CACHE -> try {
                manager.localSave(message)
                sendUploadEvent(UploadEvent(UploadType.NOT_NET_SAVE_SUCCESS, draftId))
            } catch (e: Exception) {
                sendUploadEvent(UploadEvent(UploadType.NOT_NET_SAVE_ERROR, draftId, e.message))
            }
            else -> LogUtils.d(TAG, "ignored $message")
        }
    }
}
