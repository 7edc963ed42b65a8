/*
 * Builds an ffmpeg command that mixes extra audio tracks into a video while copying its video
 * stream unchanged. The extra tracks are audio pulled from the video clips of each CreatePart (or
 * taken from a cached list), plus text-speech sentences or a recorded voice. Each track carries a
 * start offset on the timeline of all parts. cmd gathers these tracks through buildAudio, which
 * calls demuxerAudio and then appendTextSpeech, and then drops missing or empty files. It gives
 * each remaining file its own -i input with an adelay by that offset and mixes all of them with
 * the video's own audio in one amix.
 */
package com.cytelix.piaoquanvideoplus.videocreate.muxer.ffmpeg

import android.util.Log

import com.cytelix.core.muxer.MediaMuxerMediaTarget
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.VideoUitls
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.RecordPartVoice
import com.cytelix.piaoquanvideoplus.videocreate.muxer.VideoMp3ExtractTask
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil

import java.io.File
import java.util.concurrent.Future
import java.util.concurrent.Executors

class FFmpegMergeAudio(private var createParts: List<CreatePart>, private var demuxerAudioData: List<VideoMp3ExtractTask.VideoMp3Result>? = null
): FFmpegCmd() {

    /**
     * Chooses how video audio is extracted: when true, AVEditor runs in line on this thread; when
     * false, one VideoMp3ExtractTask per clip goes to the thread pool.
     */
    private var isFFmpegCmd = false

    private fun buildAudio(): MutableList<VideoMp3ExtractTask.VideoMp3Result> {
        var demuxerAudio = if (demuxerAudioData?.size ?: 0 > 0) {
            //有缓存的视频分解音频数据
            LogUtils.d(TAG, "使用缓存 $demuxerAudioData")
            // The cached list is used as is, not copied, so the speech entries appended below go
            // into that same list.
            demuxerAudioData!! as MutableList<VideoMp3ExtractTask.VideoMp3Result>
        } else {
            // 从缓存拿不到，重新解封装
            LogUtils.d(TAG, "重新解封装")
            demuxerAudio()
        }
        appendTextSpeech(demuxerAudio)

        // The summed duration is only logged and has no effect on the result.
        var totalLen = 0L
        demuxerAudio.forEach {
            totalLen += VideoUitls.getDuration(it.path)
        }
        LogUtils.d(TAG, "Audio Duration=$totalLen")
        return demuxerAudio
    }


    /**
     * 提取视频的音频数据
     */
    fun demuxerAudio(muxerMediaTarget: MediaMuxerMediaTarget? = null): MutableList<VideoMp3ExtractTask.VideoMp3Result> {
        // A single thread runs the tasks one at a time, in the order they were submitted.
        var executorService = Executors.newFixedThreadPool(1)
        var futures = mutableListOf<Future<VideoMp3ExtractTask.VideoMp3Result>>()
        val result = arrayListOf<VideoMp3ExtractTask.VideoMp3Result>()
        var delay = 0L
        createParts?.let {
            it.forEach { createPart ->
                var dealy = delay
                createPart.mediaItemEntities.forEach { media ->
                    if (media.isVideo) {
                        try {
                            if (isFFmpegCmd) {
                                var file = "${System.nanoTime()}" + ".mp3"
                                var outMp3Path = FileUtils.getCreateVideoMp3OutputDir() + File.separator + file
                                LogUtils.d(TAG, "处理音频的源数据:$media")
                                if (AVEditor.demuxer(media.path, outMp3Path, AVEditor.Format.MP3, media.startTime.toInt(), media.endTime.toInt(), Utils.range(media.volume, 0f, 1f))
                                        == 1) {
                                    LogUtils.d(TAG, "FFMPEG MP4 -> MP3 解封装失败 ${media.path} output:$outMp3Path")
                                }
                                LogUtils.d(TAG, "FFMPEG MP4 -> MP3  done ${media.path} ~~~~~~~~~$outMp3Path")
                                result.add( VideoMp3ExtractTask.VideoMp3Result(delay, outMp3Path))
                            }else{
                                var task = VideoMp3ExtractTask(createPart, media, dealy, muxerMediaTarget)
                                var future = executorService.submit(task)
                                futures.add(future)
                            }
                        } catch (e: Exception) {
                            e.message?.let { msg -> LogUtils.e(TAG, msg) }
                        }
                    }
                    dealy += CreateUtil.getMediaRealDuration(createPart, media)
                }
                // Parts are laid end to end, so part durations of 5000 and 3000 give start offsets
                // of 0 and 5000.
                delay += CreateUtil.calculatePartDuration(createPart)
            }
        }
        // No more tasks come: the pool's thread ends once the submitted ones are done.
        executorService.shutdown()
        if (!isFFmpegCmd) {
            futures.forEach {
                // get blocks until the task finishes and rethrows any failure of the task wrapped
                // in an ExecutionException; results keep the submission order.
                var mp3Result = it.get()
                if (mp3Result.path.isNotEmpty()) {
                    result.add(mp3Result)
                }
            }
        }
        return result
    }

    /**
     * Each part's voice starts at that part's offset. For example, with parts of 4000 and 6000 ms,
     * where the second has sentences of 1500 and 2000 ms, the sentences get offsets 4000 and 5500.
     */
    private fun appendTextSpeech(result: MutableList<VideoMp3ExtractTask.VideoMp3Result>) {
        var startTime = 0L
        createParts.forEach { part ->
            if (part.voiceSource == 1){
                part.sentenceTexts?.let { list ->
                    var textVoiceTime = startTime
                    for (sentenceText in list) {
                        result.add(VideoMp3ExtractTask.VideoMp3Result(textVoiceTime, sentenceText.voicePath))
                        textVoiceTime += sentenceText.voiceDuration
                    }
                }
            } else if (part.voiceSource == 2){
                // A recorded voice is added only if its file exists, while sentence voice paths
                // are added without any check.
                part.recordMergedVoice?.let {
                    val voiceFile = File(it.path)
                    if (voiceFile.exists()) {
                        result.add(VideoMp3ExtractTask.VideoMp3Result(startTime, it.path))
                    }
                }
            }
            // The offset advances for every part, whether or not that part has a voice.
            startTime += CreateUtil.calculatePartDuration(part)
        }
    }



    override fun cmd(inputPath: String, outputPath: String): String {
        // The listener gets 0 at the start and gets 100 only on the empty path, where the input
        // path is returned in place of a command.
        mOnActionListener?.onProgress(0, "视频分离音频中", hashCode())
        val buildAudio = buildAudio()
        LogUtils.e("ffmpeg","buildAudio done:$buildAudio")
        if (buildAudio.isEmpty()) {
            LogUtils.e("ffmpeg","buildAudio error inPath:$inputPath outPath:$outputPath")
            mOnActionListener?.onProgress(100, "视频分离音频中", hashCode())
            return inputPath
        }
        // Sorts with the natural ordering of the result type, before the files are checked and the
        // inputs are numbered.
        buildAudio.sort()
        val iterator = buildAudio.iterator()
        var partVoices = arrayListOf<RecordPartVoice>()
        var totalLen = 0L
        while (iterator.hasNext()) {
            var next = iterator.next()
            LogUtils.d(TAG, "see merge audio=$next")
                File(next.path).apply {
                    if (!exists() || FileUtils.getFileSize(next.path) <= 0) {
                        // Removing through the iterator keeps the list and the later -i inputs in
                        // step. The removed path is still added to partVoices and counted
                        // in totalLen below.
                        iterator.remove()
                    }
                }

            partVoices.add(RecordPartVoice(next.path, 0L))
            totalLen += VideoUitls.getDuration(next.path)
        }

        // ffmpeg -i input.mp4 -i delay_1.aac -i delay_2.aac  -filter_complex "[1]adelay=40000|40000[aud1];[2]adelay=80000|80000[aud2];[0][aud1][aud2]amix=3:dropout_transition=1000000,volume=3" output.mp4
        val builder = StringBuilder("-i $inputPath")
        val filterBuilder = StringBuilder(" -filter_complex \"")
        var mergeBuilder = StringBuilder("[0]")
        for ((i, audio) in buildAudio.withIndex()) {
            builder.append(" -i ${audio.path}")
            val delayMs = audio.startTimestamp
            Log.d(TAG, "videoDecoderHelper audio end deocde ,totalLen=${totalLen} startTimestamp = ${audio.startTimestamp} duration=${VideoUitls.getDuration(audio.path)} delay=${delayMs}")
            val inputIndex = i + 1
            // Input i+1 is delayed by its offset on both channels, since adelay takes one value
            // per channel separated by |.
            filterBuilder.append("[$inputIndex]adelay=$delayMs|$delayMs[aud$inputIndex];")
            mergeBuilder.append("[aud$inputIndex]")
            LogUtils.d(TAG, "videoMp3Result$audio")
        }
        // Input [0] is the video's own audio, so amix gets N+1 inputs and volume=N+1 offsets
        // amix's per-input level scaling. Two tracks at 0 and 4000 give
        // [1]adelay=0|0[aud1];[2]adelay=4000|4000[aud2];[0][aud1][aud2]amix=3:dropout_transition=1000000,volume=3.
        return builder.append(filterBuilder.append(mergeBuilder.append("amix=${buildAudio.size + 1}:dropout_transition=1000000,volume=${buildAudio.size + 1}\""))).append(" -c:v copy $outputPath").toString()
    }

    /**
     * Fixed tag for this merge step, passed back to FFmpegCmd.
     */
    override fun action(): String {
        return "_AudioMerge"
    }

    /**
     * Display name of the step, meaning audio mixing.
     */
    override fun progressName(): String {
        return "混音"
    }

}
