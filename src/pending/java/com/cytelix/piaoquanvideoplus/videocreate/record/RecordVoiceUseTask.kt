/*
 * Turns the recorded voice fragments of one CreatePart into a single merged voice on its own
 * thread. run clears the part's text and voice fields and marks it as recording-sourced. It then
 * asks mergeMp3 for a RecordMergedVoice. A result, an empty voice or most exceptions set
 * recordVoiceStatus to 4 and notify the process listener, while errors and the final onFinish go
 * to the merge-result listener on the main thread. mergeMp3 uses the muxer only when there are two
 * or more fragments, and cancel stops the muxer and interrupts the thread.
 */
package com.cytelix.piaoquanvideoplus.videocreate.record

import android.util.Log
import com.cytelix.piaoquanvideoplus.api.CreateApi
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.ThreadUtils
import com.cytelix.piaoquanvideoplus.util.getCurrentUser
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.RecordMergedVoice
import com.cytelix.piaoquanvideoplus.videocreate.muxer.MP3Muxer
import com.cytelix.piaoquanvideoplus.videocreate.voice.VoiceGenerator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.internal.Util

class RecordVoiceUseTask constructor(val createPart: CreatePart,private val recordVoiceProcessListener: AudioComponentManager.RecordVoiceProcessListener?,private val recordMergeResultListener: AudioComponentManager.RecordMergeResultListener,private val createApi: CreateApi,private val recordVoiceUseTaskMap: ConcurrentHashMap<CreatePart,RecordVoiceUseTask>):Thread() {
    val TAG = "RecordVoiceUseTask"
    private val mp3Muxer:MP3Muxer = MP3Muxer()
    /**
     * A pool with no core threads, no queue capacity and a 60-second idle timeout; the no-voice
     * branch and cancel shut it down.
     */
    private val recordTransThreadPool = ThreadPoolExecutor(0,Int.MAX_VALUE,60, TimeUnit.SECONDS,SynchronousQueue(), Util.threadFactory("DefaultDraftUploader thread", false))

    override fun run() {
        super.run()
        try {
            // Stops any text-to-MP3 work for this part before its text fields are cleared and its
            // voice source is switched to recording.
            VoiceGenerator.cancelText2Mp3(createPart)
            createPart.sentenceTexts.clear()
            createPart.originalText = ""
            createPart.sentenceVoiceCompleted = false
            createPart.lastSentenceText = ""
            createPart.voiceSource = 2
            createPart.recordVoiceStatus = 1
            createPart.subtitleSource = 1
            // Called on this worker thread, unlike the merge-result listener calls below, which
            // are posted to the main thread.
            recordVoiceProcessListener?.onRecordVoiceMergeBegin(createPart)
            mergeMp3(createPart){ recordMergedVoice ->
                //未合成完成
                if (recordMergedVoice.duration == 0L){
                    mp3Muxer.exit()
                    recordTransThreadPool.shutdown()
                    // No voice or a failed merge also ends the merging state.
                    createPart.recordVoiceStatus = 4
                    recordVoiceProcessListener?.onRecordVoiceTranslateComplete(createPart)
                } else {
                    createPart.recordMergedVoice = recordMergedVoice
                    createPart.recordVoiceStatus = 4
                    //原视频翻译失败需要清空已有的翻译记录，不显示视频翻译字幕
                    createPart.recordVoiceTranslateTexts.clear()
                    recordVoiceProcessListener?.onRecordVoiceTranslateComplete(createPart)
                }
            }
        } catch (e: InterruptedException) {
            Log.d(TAG, "err->InterruptedException")
            e.printStackTrace()
            // Only the error is reported here: recordVoiceStatus stays at the 1 set above and the
            // process listener gets no completion notice.
            ThreadUtils.runMainThread {
                recordMergeResultListener.onError(e.message ?: "")
            }
        } catch (e: Exception) {
            Log.d(TAG, "err->Exception")
            e.printStackTrace()

            // Other failures are handled like an empty voice, so the process listener still hears
            // completion before the error is posted.
            createPart.recordVoiceStatus = 4
            //原视频翻译失败需要清空已有的翻译记录，不显示视频翻译字幕
            createPart.recordVoiceTranslateTexts.clear()
            recordVoiceProcessListener?.onRecordVoiceTranslateComplete(createPart)
            ThreadUtils.runMainThread {
                recordMergeResultListener.onError(e.message ?: "")
            }
        } finally {
            // Posted on every exit from run, after any error post.
            ThreadUtils.runMainThread {
                recordMergeResultListener.onFinish()
            }
        }
    }

    /**
     * 合并录制的音频片段文件为一个mp3文件
     */
    private fun mergeMp3(createPart: CreatePart,callback: (RecordMergedVoice) -> Unit) {
        //已经存在合成文件则直接返回
        if (createPart.recordVoiceStatus == 5){
            callback(createPart.recordMergedVoice)
            return
        }
        //没有录制文件，直接返回
        if (createPart.recordVoiceParts.size == 0) {
            // An empty path and 0 duration make run take its no-voice branch; only this result and
            // the single-fragment one carry the user's avatar URL.
            val mergeVoice = RecordMergedVoice("", 0, url = getCurrentUser()?.avatarUrl)
            callback(mergeVoice)
            return
        }

        //只有一个文件直接返回
        if (createPart.recordVoiceParts.size == 1) {
            // A single fragment is used in place without muxing, so its own recorded duration
            // becomes the merged duration.
            val record_part = createPart.recordVoiceParts[0]
            LogUtils.d(
                    TAG,
                    "录音的时长 merge:" + record_part.duration
            )
            val mergeVoice = RecordMergedVoice(
                    record_part.path,
                    record_part.duration, url = getCurrentUser()?.avatarUrl
            )
            callback(mergeVoice)
            return
        }

        mp3Muxer.asyncMergeAudio(
                3,
                createPart.recordVoiceParts
        ) { isSuccess: Boolean, path: String ->
            // A failed merge is passed on as no voice: empty path and 0 duration.
            if (!isSuccess) {
                callback(RecordMergedVoice("", 0))
                return@asyncMergeAudio
            }
            // The merged length is the sum of the fragment durations, not a value read from the
            // output file.
            var mergeVoiceDuration = 0L
            for (part in createPart.recordVoiceParts) {
                mergeVoiceDuration += part.duration
            }
            LogUtils.d(
                    TAG,
                    "校正前 mergeVoiceDuration=$mergeVoiceDuration"
            )
            /**
             * 不能大于10分钟
             */
            val factory = 1000L
            // Durations here are in microseconds, since dividing by 1000 twice gives seconds:
            // 650,000,000 gives 650, which is at least 600, so it is capped at 600,000,000 (10
            // minutes), while 599,999,999 gives 599 and is kept.
            mergeVoiceDuration =
                    if (mergeVoiceDuration / factory / factory >= 10 * 60) 10 * 60 * factory * factory else mergeVoiceDuration
            LogUtils.d(
                    TAG,
                    "校正后 mergeVoiceDuration=$mergeVoiceDuration"
            )
            val mergeVoice = RecordMergedVoice(
                    path,
                    mergeVoiceDuration
            )
            callback(mergeVoice)
        }
    }

    /**
     * Stops the muxer and pool, then interrupts this thread; run reports to onError only if the
     * interrupt surfaces as an InterruptedException.
     */
    fun cancel() {
        mp3Muxer.exit()
        recordTransThreadPool.shutdown()
        interrupt()
    }

}
