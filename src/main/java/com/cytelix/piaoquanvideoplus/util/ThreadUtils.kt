package com.cytelix.piaoquanvideoplus.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * The main thread, a pool of child threads, and one worker thread per key for long-running tasks.
 */
object ThreadUtils {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val pool = Executors.newCachedThreadPool()
    private val workers = ConcurrentHashMap<String, Thread>()

    fun runMainThread(action: () -> Unit) {
        // On the main thread the action runs at once, ahead of anything already posted.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }

    fun runChildThread(action: () -> Unit) {
        pool.execute(action)
    }

    /** Runs task on its own worker under key, in place of the key's earlier worker. */
    fun addTask(key: String, task: Runnable) {
        val worker = Thread(task, "task-$key")
        // The earlier worker is interrupted, not stopped. Its task ends only if it checks
        // isWorkerStopped or the interrupt flag.
        workers.put(key, worker)?.interrupt()
        worker.start()
    }

    fun removeTask(key: String, task: Runnable) {
        workers.remove(key)?.interrupt()
    }

    /** Whether the calling thread is no longer a task's current worker. */
    fun isWorkerStopped(): Boolean = !workers.containsValue(Thread.currentThread())
}
