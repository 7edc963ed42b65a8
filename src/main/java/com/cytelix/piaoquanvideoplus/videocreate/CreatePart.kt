package com.cytelix.piaoquanvideoplus.videocreate

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One part of a creation in the editor: its media, its text and its voice (1 text to speech,
 * 2 the user's recording).
 */
class CreatePart(
    var mediaItemEntities: MutableList<MediaItemEntity> = mutableListOf(),
    var originalText: String = ""
) : MultiItemEntity {
    /**
     * Every part is item type 1 in a multi-type list.
     */
    override val itemType: Int get() = 1
    var selected = false
    var voiceSource = 1
    var hasUseVoice = false
    var subtitleSource = 0
    var sentenceTexts: MutableList<String> = mutableListOf()
    var sentenceVoiceCompleted = false
    var lastSentenceText = ""

    /** 1 merging, 3 merged without text, 4 merged and recognised. */
    var recordVoiceStatus = 0
    /**
     * The list is copy-on-write, so takes can be added or removed while another thread walks it.
     */
    var recordVoiceParts = CopyOnWriteArrayList<RecordPartVoice>()
    var recordMergedVoice: RecordMergedVoice? = null
    var recordVoiceTranslateTexts: MutableList<RecordVoiceTranslateText> = mutableListOf()

    /**
     * A part with no media and only blank text counts as empty.
     */
    val isEmpty: Boolean get() = mediaItemEntities.isEmpty() && originalText.isBlank()

    /**
     * The recording counts only when the merged file has a positive length and is still on disk.
     */
    fun recordVoiceAvailable(): Boolean = recordMergedVoice?.let { it.duration > 0 && java.io.File(it.path).exists() } == true

    fun clearAllRecordData() {
        // Only the recording is reset. voiceSource, the text and the sentence data are kept.
        recordVoiceStatus = 0
        recordVoiceParts.clear()
        recordMergedVoice = null
        recordVoiceTranslateTexts.clear()
    }

    override fun toString() = "CreatePart(media=${mediaItemEntities.size}, text=$originalText, voiceSource=$voiceSource)"
}

/** Settings of the whole creation: the canvas the parts are laid on. */
class CreateGlobalInfo(var canvasWidth: Int = 0, var canvasHeight: Int = 0)

/** A file stored at the server as a material. */
data class OssMaterial(
    var materialId: String? = null,
    var materialUrl: String? = null,
    var materialType: String? = null,
    var contentMd5: String? = null
)

/** The recording of a part merged into one file; duration in µs. */
class RecordMergedVoice(val path: String, val duration: Long, val url: String? = null) {
    var ossMaterial: OssMaterial? = null

    fun isTranslateUploading() = false
}

/** One take of a recording; duration in µs. */
class RecordPartVoice(val path: String, var duration: Long)

/** Text recognised in a recording between start and end, with the hint shown while empty. */
class RecordVoiceTranslateText(var text: String, val start: Long, val end: Long, val hint: String)
