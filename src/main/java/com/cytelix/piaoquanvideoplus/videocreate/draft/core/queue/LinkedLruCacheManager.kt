package com.cytelix.piaoquanvideoplus.videocreate.draft.core.queue

import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.DraftDispatchHandleTask

/** Keeps the drafts' tasks while no DraftHandleService runs. */
object LinkedLruCacheManager {
    /**
     * Holds 20 drafts; the 21st drops the least recently used task.
     */
    val queue = LinkedLruCache(20)

    fun put(draftId: String, task: DraftDispatchHandleTask) {
        queue.put(draftId, task)
    }

    /**
     * Call only for an id that has a task: the non-null return type makes a miss throw.
     */
    fun get(draftId: String): DraftDispatchHandleTask = queue.get(draftId)
}

/** The last content (SDraftData JSON) built for each draft id. */
object LruSDataManager {
    /**
     * Also 20 drafts, dropped least recently used first.
     */
    private val sdata = android.util.LruCache<String, String>(20)

    fun put(draftId: String, json: String) {
        sdata.put(draftId, json)
    }

    fun get(draftId: String): String? = sdata.get(draftId)
}
