package com.cytelix.piaoquanvideoplus.videocreate.activity

/**
 * A tap on the "preview all" bubble shown after a music pick plays all the parts.
 */
internal class PreviewAllTipAction(private val listener: OpenChooseMusicResultListener) : () -> Unit {
    /**
     * Restarts the preview from the first video, with the music.
     */
    override fun invoke() {
        listener.activity.previewAll()
    }
}
