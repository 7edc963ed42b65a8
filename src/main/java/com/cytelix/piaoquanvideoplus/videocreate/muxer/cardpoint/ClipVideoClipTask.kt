package com.cytelix.piaoquanvideoplus.videocreate.muxer.cardpoint

import android.util.Log
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.cytelix.piaoquanvideoplus.bean.AVCmdList
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import java.io.File
import java.util.concurrent.Callable

/**
 * Cuts the materials to the beats: material i (in turn) fills the i-th interval between the clip's
 * start, the beat points and its end, a video from its start (its last frame held when it is
 * shorter), a picture held; all at the first material's size, concatenated without sound. Also
 * makes the end card (with its own sound) and the clip with the end card's picture appended.
 */
class ClipVideoClipTask(
    private val pointTimes: List<Long>,
    private val albumMedias: List<AlbumMediaItem>,
    private val clipDuration: Long,
    private val listener: OnVideoMuxerListener
) : Callable<ClipVideoClipTask.VideoTaskResult> {

    interface OnVideoMuxerListener {
        fun onProgress(progress: Int)
    }

    class VideoTaskResult(val outputVideoPath: String, val tailVideoPath: String, val outputVideoPathWithTail: String)

    private val TAG = "VideoClipTask"

    @Volatile
    private var mCancel = false

    override fun call(): VideoTaskResult {
        val dir = FileUtils.getCreateVideoMuxerOutputDir()
        // libx264 with yuv420p needs even sizes: 1081 x 1921 becomes 1080 x 1920.
        val width = albumMedias[0].width / 2 * 2
        val height = albumMedias[0].height / 2 * 2
        // Every part gets the same box (letterboxed), SAR, frame rate and pixel format, so concat
        // can copy streams without re-encoding.
        val scale = "scale=$width:$height:force_original_aspect_ratio=decrease," +
                "pad=$width:$height:(ow-iw)/2:(oh-ih)/2,setsar=1,fps=25,format=yuv420p"
        // The same bounds as CardPointPreviewPlayer.startPlay, so the output cuts where the
        // preview does.
        val bounds = (listOf(0L) + pointTimes.filter { it in 1 until clipDuration } + clipDuration).distinct()
        val parts = ArrayList<String>()
        for (i in 0 until bounds.size - 1) {
            val media = albumMedias[i % albumMedias.size]
            // From 800 to 2000 ms is 1.2 s.
            val seconds = (bounds[i + 1] - bounds[i]) / 1000f
            val part = "$dir${File.separator}part_$i.mp4"
            val cmd = AVCmdList()
            if (media.isVideo()) {
                cmd.append("-i").append(media.getPath())
                    .append("-vf").append("$scale,tpad=stop_mode=clone:stop_duration=$seconds")
            } else {
                // -loop 1 repeats the picture; -t below ends it.
                cmd.append("-loop").append(1).append("-i").append(media.getPath()).append("-vf").append(scale)
            }
            cmd.append("-t").append(seconds).append("-an").append("-c:v").append("libx264")
                .append("-preset").append("ultrafast").append("-y").append(part)
            if (!run(cmd)) return cancelled()
            parts += part
            // With 3 bounds (2 parts) this reports 33, then 66; 100 comes only at the end.
            listener.onProgress((i + 1) * 100 / bounds.size)
        }
        val outputPath = "$dir${File.separator}clip.mp4"
        if (!concat(parts, outputPath, "$dir${File.separator}clip.txt")) return cancelled()

        // The end card: a plain coloured picture with silence, in the clip's format.
        val tailPath = "$dir${File.separator}tail.mp4"
        // A 2 s card at 25 fps with stereo 44100 Hz silence; -shortest ends the endless silence at
        // the video's end.
        val tail = AVCmdList().append("-f").append("lavfi").append("-i").append("color=c=0xFF2D55:s=${width}x$height:r=25:d=2")
            .append("-f").append("lavfi").append("-i").append("anullsrc=r=44100:cl=stereo")
            .append("-vf").append("format=yuv420p").append("-c:v").append("libx264").append("-preset").append("ultrafast")
            .append("-c:a").append("aac").append("-shortest").append("-y").append(tailPath)
        if (!run(tail)) return cancelled()
        val withTailPath = "$dir${File.separator}clip_with_tail.mp4"
        if (!concat(listOf(outputPath, tailPath), withTailPath, "$dir${File.separator}tail.txt")) return cancelled()
        // Parts are deleted only when everything succeeded.
        parts.forEach { File(it).delete() }
        listener.onProgress(100)
        return VideoTaskResult(outputPath, tailPath, withTailPath)
    }

    private fun concat(inputs: List<String>, outputPath: String, listPath: String): Boolean {
        // The concat demuxer's list format; -safe 0 allows the absolute paths in it.
        File(listPath).writeText(inputs.joinToString("\n") { "file '$it'" })
        return run(AVCmdList().append("-f").append("concat").append("-safe").append(0).append("-i").append(listPath)
            .append("-map").append("0:v").append("-c").append("copy").append("-y").append(outputPath))
    }

    /**
     * True when ffmpeg succeeded, false when the task was cancelled; any other failure throws.
     */
    private fun run(cmd: AVCmdList): Boolean {
        // Checked before each command, so a cancel between commands stops the chain.
        if (mCancel) return false
        val result = FFmpeg.execute(cmd.toTypedArray())
        Log.e(TAG, "$cmd , result = $result")
        // A cancel during the run may not return the cancel code, so the flag is checked too.
        if (result == Config.RETURN_CODE_CANCEL || mCancel) return false
        if (result != Config.RETURN_CODE_SUCCESS) throw RuntimeException("$cmd , execute fail")
        return true
    }

    /**
     * Empty paths mean the task was cancelled.
     */
    private fun cancelled() = VideoTaskResult("", "", "")

    fun cancel() {
        mCancel = true
        FFmpeg.cancel()
    }
}
