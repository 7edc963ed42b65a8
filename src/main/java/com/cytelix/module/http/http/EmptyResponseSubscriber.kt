package com.cytelix.module.http.http

/**
 * For a request whose answer no one needs.
 */
class EmptyResponseSubscriber<T> : BaseResponseSubscriber<T>() {
    /**
     * The data is dropped; errors reach only the base handler, which toasts nothing here.
     */
    override fun responseOnNext(t: T) {}
}
