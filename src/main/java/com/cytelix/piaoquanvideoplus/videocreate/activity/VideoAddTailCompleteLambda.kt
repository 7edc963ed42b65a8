/*
 * Takes a string and does nothing with it, acting as a no-op callback.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

internal object VideoAddTailCompleteLambda : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
