/*
 * Cuts the chosen span of the music file into an MP3 with FFmpeg, and returns its path when run as
 * a Callable.
 */
package com.cytelix.piaoquanvideoplus.videocreate.muxer.cardpoint

import android.util.Log
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.cytelix.piaoquanvideoplus.bean.AVCmdList
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.Utils
import java.io.File
import java.util.concurrent.Callable

class ClipAudioClipTask(
    private val musicPath: String,
    private val musicStartTime: Long,
    private val musicEndTime: Long,
) : Callable<String> {

    private val TAG = "AudioClipTask"

    override fun call(): String {
        // The output name is fixed, so an earlier file is removed first, because the command has
        // no -y to overwrite it.
        var outputPath = "${FileUtils.getCreateVideoMuxerOutputDir()}${File.separator}test.mp3"
        if (File(outputPath).exists()) {
            File(outputPath).delete()
        }
        //截取对应的音乐
        val avCmdList = AVCmdList()
        // Start is the formatted time plus a three-digit millisecond part, and the length is in
        // seconds: start 65250 and end 70500 give a millisecond part of 250 and -t 5.25.
        avCmdList.append("-ss")
            .append("${Utils.toDataFormat(musicStartTime)}.${(musicStartTime % 1000).toString().padStart(3, '0')}")
            .append("-t").append((musicEndTime - musicStartTime) / 1000f)
            .append("-accurate_seek").append("-i").append(musicPath).append("-vn").append("-c:a")
            .append("libmp3lame").append(outputPath)
        val ffmpegExecuteResult = FFmpeg.execute(avCmdList.toTypedArray())
        Log.e(TAG, "$avCmdList , executeId =$ffmpegExecuteResult")
        // Success returns the path, a cancelled run returns an empty string that the caller treats
        // as no audio, and any other code throws.
        when (ffmpegExecuteResult) {
            Config.RETURN_CODE_SUCCESS -> {
                //成功
            }
            Config.RETURN_CODE_CANCEL -> {
                //ffmpeg取消了合成
                outputPath = ""
            }
            else -> {
                throw RuntimeException("$avCmdList , execute fail")
            }
        }
        return outputPath
    }

    /**
     * A library-wide call with no execution id.
     */
    fun cancel() {
        FFmpeg.cancel()
    }
}
