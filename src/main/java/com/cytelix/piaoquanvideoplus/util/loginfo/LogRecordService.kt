package com.cytelix.piaoquanvideoplus.util.loginfo

/**
 * Keeps the last lines of the app's log, so a player error report can carry what led up to it.
 */
object LogRecordService {
    private const val MAX_LINES = 30
    private val lines = ArrayDeque<String>()

    /**
     * Synchronized because lines may be logged from any thread. Past 30 lines the oldest is
     * dropped, so at most 30 are kept.
     */
    fun record(tag: String, msg: String) = synchronized(lines) {
        lines.addLast("$tag: $msg")
        if (lines.size > MAX_LINES) lines.removeFirst()
    }

    /** The kept lines, oldest first, one a line. */
    val playerErrorLog: String
        get() = synchronized(lines) { lines.joinToString("\n") }
}
