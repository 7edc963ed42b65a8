/*
 * Events of one muxing job: start, progress, failure, finished video, and the later tail-added
 * result.
 */
package com.cytelix.piaoquanvideoplus.videocreate.muxer.cardpoint

interface CardPointMuxerCallback{
    fun onError(error: String?)
    fun onStartMuxer()
    fun onComplete(outputPath: String)
    /**
     * 片尾添加完成（失败时返回未加片尾的视频）
     */
    fun onVideoAddTailComplete(outputPath: String)
    fun onProgress(progress: Int)
}
