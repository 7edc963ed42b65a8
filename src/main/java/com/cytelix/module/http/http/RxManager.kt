package com.cytelix.module.http.http

import rx.Subscription
import rx.subscriptions.CompositeSubscription

/**
 * Holds the subscriptions of one screen or helper so they can be dropped together; it stays
 * usable after clear().
 */
class RxManager {
    private val subscriptions = CompositeSubscription()

    fun add(subscription: Subscription) {
        subscriptions.add(subscription)
    }

    fun clear() {
        // CompositeSubscription.clear() unsubscribes and removes every entry but leaves the
        // composite open, unlike unsubscribe().
        subscriptions.clear()
    }

    /**
     * Drops pending requests before a new one, so a late answer cannot overwrite newer data.
     */
    fun reset() {
        clear()
    }
}
