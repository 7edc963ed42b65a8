/*
 * Runs when one part's sentence splitting finishes. It advances the shared index and asks the
 * activity to process the next part, so the parts are handled one after another.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.draft.DownloadType
import kotlin.jvm.internal.Ref

internal class RecoverSentenceLambda(
    private val part: CreatePart,
    private val activity: VideoCreateActivity,
    private val createParts: List<CreatePart>,
    private val nextIndex: Ref.IntRef,
    private val type: DownloadType
) : () -> Unit {
    override fun invoke() {
        LogUtils.d(activity.TAG, "断句完成:$part  " + "type = $type")
        // The IntRef is shared by reference, so each increment persists and the next callback
        // continues from the new index.
        nextIndex.element++
        activity.recoverSentence(createParts, nextIndex.element, type)
    }

}
