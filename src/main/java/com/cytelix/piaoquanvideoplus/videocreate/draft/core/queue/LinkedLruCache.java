package com.cytelix.piaoquanvideoplus.videocreate.draft.core.queue;

import android.util.LruCache;

import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.DraftDispatchHandleTask;

import java.util.Map;

/**
 * The newest maxSize drafts' tasks by draft id; a null id finds nothing.
 */
public class LinkedLruCache {
    private final LruCache<String, DraftDispatchHandleTask> cache;

    public LinkedLruCache(int maxSize) {
        cache = new LruCache<>(maxSize);
    }

    public DraftDispatchHandleTask get(String draftId) {
        return draftId == null ? null : cache.get(draftId);
    }

    public DraftDispatchHandleTask put(String draftId, DraftDispatchHandleTask task) {
        return cache.put(draftId, task);
    }

    public Map<String, DraftDispatchHandleTask> snapshot() {
        return cache.snapshot();
    }

    public int size() {
        return cache.size();
    }
}
