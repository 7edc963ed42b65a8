/*
 * Keeps draft tasks in an android.util.LruCache holding at most maxSize entries. Each get or put
 * marks its entry as newest, and putting entry maxSize + 1 evicts the least recently used one;
 * with 20, the 21st distinct id drops the oldest. snapshot wraps a copy, so iterating it is
 * unaffected by later puts, while removing through its iterator also removes the entry from the
 * cache.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core.queue;

import android.util.LruCache;

import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.DraftDispatchHandleTask;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The newest maxSize drafts' tasks by draft id; a null id finds nothing.
 */
public class LinkedLruCache {
    private final LruCache<String, DraftDispatchHandleTask> cache;

    public LinkedLruCache(int maxSize) {
        cache = new LruCache<>(maxSize);
    }

    public DraftDispatchHandleTask get(String draftId) {
        // LruCache rejects a null key, so a null id is answered here with null.
        return draftId == null ? null : cache.get(draftId);
    }

    public DraftDispatchHandleTask put(String draftId, DraftDispatchHandleTask task) {
        // Returns the task this id had before, or null. LruCache.put throws on a null id or task.
        return cache.put(draftId, task);
    }

    /**
     * A copy of the entries, newest last; removing one through its iterators also removes it from
     * the cache, so the entries can be moved elsewhere.
     */
    public Map<String, DraftDispatchHandleTask> snapshot() {
        // LruCache.snapshot orders entries from least to most recently used.
        Map<String, DraftDispatchHandleTask> copy = cache.snapshot();
        return new AbstractMap<String, DraftDispatchHandleTask>() {
            @Override
            public Set<Entry<String, DraftDispatchHandleTask>> entrySet() {
                return new AbstractSet<Entry<String, DraftDispatchHandleTask>>() {
                    @Override
                    public Iterator<Entry<String, DraftDispatchHandleTask>> iterator() {
                        Iterator<Entry<String, DraftDispatchHandleTask>> entries = copy.entrySet().iterator();
                        return new Iterator<Entry<String, DraftDispatchHandleTask>>() {
                            // The entry last returned by next(), so remove() knows which key to
                            // drop from the cache.
                            private Entry<String, DraftDispatchHandleTask> current;

                            @Override
                            public boolean hasNext() {
                                return entries.hasNext();
                            }

                            @Override
                            public Entry<String, DraftDispatchHandleTask> next() {
                                return current = entries.next();
                            }

                            @Override
                            public void remove() {
                                entries.remove();
                                // Removes the entry from the live cache as well, so a moved task
                                // is not kept twice.
                                cache.remove(current.getKey());
                            }
                        };
                    }

                    @Override
                    public int size() {
                        // The copy's size, fixed at snapshot time except for removals made through
                        // the iterator.
                        return copy.size();
                    }
                };
            }
        };
    }

    public int size() {
        // With LruCache's default size of 1 per entry, this is the number of entries.
        return cache.size();
    }
}
