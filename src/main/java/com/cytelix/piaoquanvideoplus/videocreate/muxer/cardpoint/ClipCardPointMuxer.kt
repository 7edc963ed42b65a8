/*
 * Builds the final video in the background: run() starts the video clip task and the audio clip
 * task on their own threads, waits for both, then muxes the clipped video with the clipped music
 * into complete.mp4. After onComplete, mergeTailVideo goes on in a further thread: it extracts the
 * tail video's sound, joins it after the music, muxes that onto the video with tail, and reports
 * through onVideoAddTailComplete. Video task progress is forwarded scaled down. cancel() raises a
 * flag, drops the callback and stops both tasks. The callback should be set before start(), since
 * run() reports onStartMuxer at once.
 */
package com.cytelix.piaoquanvideoplus.videocreate.muxer.cardpoint

import android.util.Log
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.cytelix.piaoquanvideoplus.bean.AVCmdList
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.VideoUitls
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import java.io.File
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread
import kotlin.math.max

class ClipCardPointMuxer(
    musicPath: String,
    musicStartTime: Long,
    musicEndTime: Long,
    pointTimes: List<Long>,
    albumMedias: List<AlbumMediaItem>
) : Thread() , ClipVideoClipTask.OnVideoMuxerListener{
    private val TAG = "ClipCardPointMuxer"

    private var mAudioTask = ClipAudioClipTask(musicPath, musicStartTime, musicEndTime)
    /**
     * The video task receives the music length in milliseconds and this object as its progress
     * listener.
     */
    private  var mVideoTask = ClipVideoClipTask(
        pointTimes, albumMedias, musicEndTime - musicStartTime, this
    )

    private var mCardPointMuxerCallback: CardPointMuxerCallback? = null

    /**
     * Set by cancel(); run() checks it only after both tasks have returned.
     */
    private var mCancel = false

    override fun run() {
        super.run()
        mCardPointMuxerCallback?.onStartMuxer()
        // Video and audio are clipped in parallel. The get() calls below block until each task
        // finishes, and an exception from a task reaches the catch wrapped by get().
        val videoFutureTask = FutureTask(mVideoTask)
        val audioFutureTask = FutureTask(mAudioTask)
        Thread(videoFutureTask).start()
        Thread(audioFutureTask).start()
        try {
            val audioPath = audioFutureTask.get()
            val videoTaskResult = videoFutureTask.get()

            Log.e(
                TAG,
                "task complete : audioPath ="
                        + audioPath + " , videoPath = " + videoTaskResult.outputVideoPath
                        + " , cancel = " + mCancel
            )
            // After cancel() the callback is already null, so this returns without reporting.
            if (mCancel) {
                return
            }
            // An empty path, as the audio task returns when FFmpeg is cancelled, skips the merge,
            // and no callback fires.
            if (audioPath.isNotEmpty() && videoTaskResult.outputVideoPath.isNotEmpty()) {
                //开始合成
                val outputPath = "${FileUtils.getCreateVideoMuxerOutputDir()}${File.separator}complete.mp4"
                val avCmdList = AVCmdList()
                // Integer division by 1_000_000 truncates, and max keeps at least 2: a value of
                // 1_500_000 gives 1, so -t is 2, and 7_800_000 gives 7.
                val duration = VideoUitls.getDuration(videoTaskResult.outputVideoPath) / 1000000
                // Only the video stream is copied; no audio codec is set, so FFmpeg picks one for
                // the output.
                avCmdList.append("-i").append(videoTaskResult.outputVideoPath)
                    .append("-i").append(audioPath)
                    .append("-c:v").append("copy")
                    .append("-t").append(max(2, duration).toString())
                    .append("-y").append(outputPath)
                Log.e(TAG, "音视频合并 : $avCmdList")
                val ffmpegExecuteResult = FFmpeg.execute(avCmdList.toTypedArray())
                if (ffmpegExecuteResult == Config.RETURN_CODE_SUCCESS) {
                    // onComplete fires before the tail work starts. mergeTailVideo runs on its own
                    // thread, so run() goes straight on to delete the intermediate video.
                    mCardPointMuxerCallback?.onComplete(outputPath)
                    //开始增加片尾，记得删掉没有片尾的视频
                    mergeTailVideo(audioPath, videoTaskResult, outputPath)
                } else {
                    mCardPointMuxerCallback?.onError("音视频合并失败")
                }
                // This file is removed whether or not the merge succeeded; the tail steps read
                // other files from the task result, not this one.
                deleteIfExists(videoTaskResult.outputVideoPath)
            }


        } catch (e: Exception) {
            e.printStackTrace()
            // Stops both clip tasks; the callback is taken first, since cancel() clears it.
            val callback = mCardPointMuxerCallback
            cancel()
            callback?.onError(e.message)
            Log.e(TAG, "合成失败")
        }
    }

    /**
     * 提取片尾原本的声音，与音乐拼接后合并到带片尾的视频中
     */
    private fun mergeTailVideo(
        musicClipPath: String,
        videoTaskResult: ClipVideoClipTask.VideoTaskResult,
        outputVideoPath: String
    ) {
        // Three FFmpeg steps run in order, each needing the file made by the one before. Any
        // failure or throw falls back to onVideoAddTailComplete with the video without tail, as
        // the callback documents.
        thread {
            try {
                val avCmdList = AVCmdList()
                val audioPath =
                    "${FileUtils.getCreateVideoMuxerOutputDir()}${File.separator}tail.mp3"

                deleteIfExists(audioPath)

                avCmdList.append("-ss")
                    .append(Utils.toDataFormat(0))
                    .append("-t")
                    .append(VideoUitls.getDuration(videoTaskResult.tailVideoPath).toInt())
                    .append("-accurate_seek").append("-i").append(videoTaskResult.tailVideoPath)
                    .append("-vn").append("-c:a").append("libmp3lame")
                    .append("-y")
                    .append(audioPath)
                val ffmpegExecuteResult = FFmpeg.execute(avCmdList.toTypedArray())
                Log.e(TAG, "获取片尾的声音 : $avCmdList , result = $ffmpegExecuteResult")
                if (ffmpegExecuteResult != Config.RETURN_CODE_SUCCESS) {
                    mCardPointMuxerCallback?.onVideoAddTailComplete(outputVideoPath)
                    return@thread
                }
                //再将音乐和背景声音合并
                val tailAndMusicAudioPath =
                    "${FileUtils.getCreateVideoMuxerOutputDir()}${File.separator}tail_video.mp3"
                deleteIfExists(tailAndMusicAudioPath)
                val concatAVCommandList = AVCmdList()
                // The concat protocol joins the music clip and then the tail sound into one MP3;
                // the whole command is passed as a string, with that input quoted.
                concatAVCommandList.append("-i")
                    .append("\"concat:$musicClipPath|$audioPath\"")
                    .append("-y").append(tailAndMusicAudioPath)
                val concatResult = FFmpeg.execute(concatAVCommandList.toString())
                Log.e(
                    TAG,
                    "片尾的声音和音乐声音合成 : $concatAVCommandList , result = $concatResult"
                )
                if (concatResult != Config.RETURN_CODE_SUCCESS) {
                    mCardPointMuxerCallback?.onVideoAddTailComplete(outputVideoPath)
                    return@thread
                }
                //再将片尾和新的音乐合并到视频中
                val tailVideoPath =
                    "${FileUtils.getCreateVideoMuxerOutputDir()}${File.separator}tail_video.mp4"
                deleteIfExists(tailVideoPath)
                val tailMergeAVCmdList = AVCmdList()
                // Video is copied from the tailed video, and -t is its truncated length from the
                // same division by 1_000_000, so any audio beyond that length is cut.
                tailMergeAVCmdList.append("-i").append(videoTaskResult.outputVideoPathWithTail)
                    .append("-i").append(tailAndMusicAudioPath)
                    .append("-c:v").append("copy")
                    .append("-t")
                    .append(
                        (VideoUitls.getDuration(videoTaskResult.outputVideoPathWithTail) / 1000000).toString()
                    )
                    .append("-y").append(tailVideoPath)
                val tailMergeResult = FFmpeg.execute(tailMergeAVCmdList.toTypedArray())

                Log.e(
                    TAG,
                    "片尾视频、音频合并 : $tailMergeAVCmdList , result = $tailMergeResult"
                )
                if (tailMergeResult != Config.RETURN_CODE_SUCCESS) {
                    mCardPointMuxerCallback?.onVideoAddTailComplete(outputVideoPath)
                    return@thread
                }
                // Intermediates and the tailed video without music are removed only here, on full
                // success.
                deleteIfExists(audioPath)
                deleteIfExists(tailAndMusicAudioPath)
                deleteIfExists(videoTaskResult.outputVideoPathWithTail)

                mCardPointMuxerCallback?.onVideoAddTailComplete(tailVideoPath)
            } catch (e: Throwable) {
                // Catches Throwable, so failures from getDuration or file calls also end in a
                // report of the untailed video.
                mCardPointMuxerCallback?.onVideoAddTailComplete(outputVideoPath)
            }
        }
    }

    private fun deleteIfExists(file: String) {
        if (File(file).exists()) {
            File(file).delete()
        }
    }

    /**
     * Nulling the field drops every later callback, including those from a mergeTailVideo thread
     * that is still running.
     */
    fun cancel() {
        mCancel = true
        mCardPointMuxerCallback = null
        mAudioTask.cancel()
        mVideoTask.cancel()
    }

    fun setCardPointMuxerCallback(cardPointMuxerCallback: CardPointMuxerCallback) {
        mCardPointMuxerCallback = cardPointMuxerCallback
    }

    override fun onProgress(progress: Int) {
        // Video progress is scaled to 90 percent: 100 is reported as 90, and 55 as 49 after
        // truncation.
        mCardPointMuxerCallback?.onProgress((progress * 0.9F).toInt())
    }

}
