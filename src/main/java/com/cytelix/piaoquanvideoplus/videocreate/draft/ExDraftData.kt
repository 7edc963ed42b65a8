package com.cytelix.piaoquanvideoplus.videocreate.draft

import com.cytelix.piaoquanvideoplus.videocreate.CreateGlobalInfo
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService.HandleType

/**
 * A draft event on EventBus and the draft's header: which draft, its title, version and scene.
 */
class ExDraftData(
    var type: HandleType? = null,
    var bgmInfo: BgMusicBean? = null,
    var createGlobalInfo: CreateGlobalInfo? = null,
    var title: String? = null,
    var draftId: String? = null
) {
    /**
     * The fields below are set after construction and stay null until then.
     */
    var versionCode: Int? = null
    var coverUrl: String? = null
    /**
     * Text here, where ListUserDraftBoxItem gives the same time as a Long in ms.
     */
    var updateTimestamp: String? = null
    var fromScene: Int? = null
    var copyType: Int? = null
    var originProjectId: String? = null

    /**
     * Names only the draft and its version; music, canvas and cover are left out of logs.
     */
    override fun toString() = "ExDraftData(type=$type, draftId=$draftId, title=$title, versionCode=$versionCode)"
}

/** The card-point screen's draft content. */
class CardPointDraftInfo(bgminfo: BgmInfo) {
    /**
     * Gson writes this under the field name bgmInfo, not the constructor's bgminfo.
     */
    val bgmInfo: BgmInfo = bgminfo
}

/** The card-point music: its source, voice type and rhythm speed. */
class BgmInfo(musicId: Any?, bgmSource: Int?, bgmType: Int?, bgmRhythm: Int?) {
    /**
     * Any id is kept as its text, e.g. the Int 12 becomes "12"; null stays null.
     */
    val musicId: String? = musicId?.toString()
    /**
     * The constructor names differ from the fields Gson writes: bgmSource is originType, bgmType
     * is selectVoiceType and bgmRhythm is rhythmMusicSpeed.
     */
    val originType: Int? = bgmSource
    val selectVoiceType: Int? = bgmType
    val rhythmMusicSpeed: Int? = bgmRhythm
}

/** One draft of the user's draft box as the server lists it; updateTimestamp in ms. */
class ListUserDraftBoxItem(
    val draftboxId: String? = null,
    val title: String? = null,
    val coverUrl: String? = null,
    val dataVersionCode: Int? = null,
    val updateTimestamp: Long? = null,
    /** The content (SDraftData JSON); only draft/get gives it. */
    val sdata: String? = null
)

/** The draft fields of a material report. */
class ReportDraftExtParams(
    val draftId: String?,
    val materialId: String,
    val materialUrl: String?,
    val materialType: String?,
    val materialSubType: String,
    val contentMd5: String
)

/** The local copy of a draft; json holds its parts. */
class DraftBean(
    draftData: String?,
    var messageId: String?,
    var bgmData: String?,
    var versionCode: Int?,
    var globalInfo: String?,
    var createTime: String?
) {
    /**
     * 0 until the row is inserted or read back by DraftDataDao.
     */
    var id: Long = 0
    /**
     * Takes the constructor's draftData; DraftDataDao stores it in the json column.
     */
    var json: String? = draftData
    /**
     * Null here makes DraftDataDao stamp the installed app version on the next write.
     */
    var app_version_code: Int? = null
}

enum class DownloadType { LOCAL_SUCCEED, DOWNLOAD_SUCCEED, ERROR }

/** A draft opened for the editor, posted on EventBus. */
class DraftPreviewData(
    val createParts: List<CreatePart>?,
    val bgmInfo: BgMusicBean?,
    val createGlobalInfo: CreateGlobalInfo,
    var type: DownloadType,
    val messageId: String?
)

/** The server's draft box. */
interface IDraftRemoteCache {
    fun remoteSaveV2(
        draftId: String?, title: String, coverUrl: String, sdata: String,
        copyType: Int? = null, originProjectId: String? = null, fromScene: Int
    ): com.cytelix.module.http.http.BaseResponse<ListUserDraftBoxItem>?

    fun remoteGet(draftId: String?): com.cytelix.module.http.http.BaseResponse<ListUserDraftBoxItem>?
}
