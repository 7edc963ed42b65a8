package com.cytelix.piaoquanvideoplus.common

/**
 * The player went full screen (full = true) or back.
 */
class FullScreenEvent(private val full: Boolean) {
    /**
     * True while the player is full screen, false after it goes back.
     */
    fun isFull() = full
}
