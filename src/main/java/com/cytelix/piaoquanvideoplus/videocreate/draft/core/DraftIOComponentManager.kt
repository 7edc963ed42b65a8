/*
 * Saves and loads video-creation drafts. When saving, it uploads every media item and any merged
 * voice recording of each part, then builds a serialized draft, stores it on the server and then
 * locally. When previewing, it either rebuilds parts from a local copy whose version is not older
 * than the cloud version, or runs a download task on its own thread and then saves the result
 * again. The Builder methods store collaborators in companion fields and build() copies them into
 * a new instance, so all with* calls must come before build(). Progress goes out as UploadEvents
 * and a volatile status code, and preview results reach the UI as EventBus posts.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core

import android.net.Uri
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.JsonUtil
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.VideoUitls
import com.cytelix.piaoquanvideoplus.videocreate.CreateGlobalInfo
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.OssMaterial
import com.cytelix.piaoquanvideoplus.videocreate.RecordPartVoice
import com.cytelix.piaoquanvideoplus.videocreate.RecordVoiceTranslateText
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.db.OssMaterialModel
import com.cytelix.piaoquanvideoplus.videocreate.draft.DownloadType
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftBean
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftPreviewData
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.IDraftRemoteCache
import com.cytelix.piaoquanvideoplus.videocreate.draft.ListUserDraftBoxItem
import com.cytelix.piaoquanvideoplus.videocreate.draft.ReportDraftExtParams
import com.cytelix.piaoquanvideoplus.videocreate.draft.SDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.DefaultCreateParts2SDataImp
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.queue.LruSDataManager
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.SDraftData2CreatePartsTask
import com.cytelix.piaoquanvideoplus.videocreate.draft.parseList
import com.cytelix.piaoquanvideoplus.videocreate.draft.toJson
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import com.cytelix.piaoquanvideoplus.videocreate.service.UploadEvent
import com.cytelix.piaoquanvideoplus.videocreate.service.sendUploadEvent
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil

import java.io.File
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask

import org.greenrobot.eventbus.EventBus

/**
 * The constructor is private, so instances come only from Builder.build(), which fills in every
 * collaborator field.
 */
class DraftIOComponentManager private constructor() {

    /**
     * These fields belong to the companion and are shared by every build() call, so an instance
     * built later reuses any collaborator set earlier unless it is set again.
     */
    companion object Builder {
        private var sDownloader: IDraftDownloader? = null
        private var sLocalCache: IDraftLocalCache? = null
        private var sUploader: IDraftUploader? = null
        private var sDraftRemoteCache: IDraftRemoteCache? = null
        private var sCreateParts2SData: ICreateParts2SData? = null
        /**
         * Only DefaultCreateParts2SDataImp is accepted here, but it is stored under the
         * ICreateParts2SData interface and used only through that interface.
         */
        fun withCreateParts2SData(data: DefaultCreateParts2SDataImp?): Builder {
            sCreateParts2SData = data
            return this
        }

        fun withUploader(uploaderImp: IDraftUploader?): Builder {
            sUploader = uploaderImp
            return this
        }

        fun withDownLoader(downloaderImp: IDraftDownloader?): Builder {
            sDownloader = downloaderImp
            return this
        }

        fun withRemoteCache(remoteCacheImp: IDraftRemoteCache?): Builder {
            sDraftRemoteCache = remoteCacheImp
            return this
        }

        fun withLocalCache(localCacheImp: IDraftLocalCache?): Builder {
            sLocalCache = localCacheImp
            return this
        }

        /**
         * build() copies the current companion values, so with* calls made afterwards do not
         * change an instance that already exists.
         */
        fun build(): DraftIOComponentManager {
            return DraftIOComponentManager().also {
                it.mDownloader = sDownloader
                it.mLocalCache = sLocalCache
                it.mUploader = sUploader
                it.mRemoteCache = sDraftRemoteCache
                it.mCreateParts2SData = sCreateParts2SData
            }
        }
    }

    private var mLocalCache: IDraftLocalCache? = null
    fun getLocalCacheInstance() = mLocalCache

    private var mUploader: IDraftUploader? = null
    fun getUploaderInstance() = mUploader

    private var mDownloader: IDraftDownloader? = null
    fun getDownloaderInstance() = mDownloader

    private var mRemoteCache: IDraftRemoteCache? = null
    fun getRemoteCacheInstance() = mRemoteCache

    private var mCreateParts2SData: ICreateParts2SData? = null
    fun getCreateParts2SDataInstance() = mCreateParts2SData

    private var TAG = this::class.java.simpleName
    /**
     * Keyed by draftId (possibly null); a second download of the same id replaces the earlier
     * entry, so only the latest task can be cancelled. Synchronized, since cancelDownload comes
     * from another thread.
     */
    private val sDraftData2CreatePartsTasks = Collections.synchronizedMap(HashMap<String?, FutureTask<DraftPreviewData>>())

    //当前上传状态 1 正在上传 2 上传 error 3 上传完成
    @Volatile
    private var mCurUploadStatus: Int = 1

    /**
     * 本地文件对应的素材是否已上传并缓存
     */
    private fun existCachedOssModel(localPath: String?): Boolean {
        // A null path or a missing file gives false, which makes the caller try an upload.
        // Otherwise the Base64 MD5 that BinaryUtil computes for the path is looked up among cached
        // materials.
        if (localPath != null && File(localPath).exists()) {
            val localFileExists = OssMaterialModel.isLocalFileExists(BinaryUtil.calculateBase64Md5(localPath))
            if (localFileExists) {
                //已经缓存过了，不需要重新上传
                return true
            }
        }
        return false
    }

    /**
     * 上传
     */
    fun uploader(data: DispatchDraftHandleMessage) {
        Log.e("uploader", "uploader......")
        mCurUploadStatus = 1
        val ex = data.ex
        // With no draft id, a default draft is created on the server first. loadDefaultDraftId
        // writes the new draftboxId and title into data.ex, so the START event and every report
        // below carry that id.
        if (TextUtils.isEmpty(ex?.draftId)) {
            //loader default
            loadDefaultDraftId(data)?.let { item ->
                ExDraftData(DraftHandleService.HandleType.LOAD_DEFAULT_DRAFT).also {
                    it.draftId = item.draftboxId
                    it.title = item.title
                    // Tells subscribers the id of the newly created default draft so they can
                    // adopt it.
                    EventBus.getDefault().post(it)
                }
            }
        }
        //上传
        sendUploadEvent(UploadEvent(DraftHandleService.UploadType.START, data.ex?.draftId ?: ""))


        val createParts = data.createParts
        // Each media item of each part is either uploaded or matched to a cached material, so that
        // mMaterialInfo is set before the draft is serialized in save().
        for (part in createParts) {
            part.mediaItemEntities.let { mediaItems ->
                for (mediaItem in mediaItems) {
                    if (!existCachedOssModel(mediaItem.path)) {
                        try {
                            LogUtils.d(TAG, "upload start:$mediaItem")
                            // The start report is sent before the upload begins. Its material id
                            // and URL are empty because they come only from the upload result.
                            pushDraftLog(
                                PushItem.MATERIAL_DRAFT_UPLOAD_START,
                                ReportDraftExtParams(
                                    draftId = data.ex?.draftId,
                                    materialId = "",
                                    materialUrl = "",
                                    materialType = mediaItem.reportDesc,
                                    materialSubType = if (mediaItem is AlbumMediaItem) "localMaterial" else "netMaterial",
                                    contentMd5 = BinaryUtil.calculateBase64Md5(mediaItem.path))
                            )
                            //所有素材上传
                            val uploader = getUploaderInstance()?.uploader(mediaItem)
                            // Without an uploader, or with a null result, the item keeps no
                            // material info and the loop goes on. get() waits for this upload
                            // before the next item starts.
                            uploader?.let {
                                it.get()?.let { mMaterialInfo ->
                                    mediaItem.setMMaterialInfo(mMaterialInfo)
                                    pushDraftLog(
                                        PushItem.MATERIAL_DRAFT_UPLOAD_SUCCEED,
                                        ReportDraftExtParams(
                                            draftId = data.ex?.draftId,
                                            materialId = "${mMaterialInfo.materialId}",
                                            materialUrl = mMaterialInfo.materialUrl,
                                            materialType = mMaterialInfo.materialType,
                                            materialSubType = if (mediaItem is AlbumMediaItem) "localMaterial" else "netMaterial",
                                            contentMd5 = "${mMaterialInfo.contentMd5}")
                                    )
                                    LogUtils.d(TAG, "upload succeed:$mMaterialInfo")
                                }
                            }
                        } catch (e: Exception) {
                            // Failures are caught per item, so one failed upload does not stop the
                            // other items or the final save.
                            LogUtils.e(TAG, "uploader error:${e.message}")
                        }
                    } else {
                        // Cache hit: the material is looked up by the same MD5 in the material_md5
                        // column. Only materialId and materialType are restored; no URL is set on
                        // this path.
                        val ossMaterialModel =
                            OssMaterialModel.getOssMaterialModel("material_md5", BinaryUtil.calculateBase64Md5(mediaItem.path))
                        ossMaterialModel?.let { md ->
                            LogUtils.d(TAG, "素材：materialId${md.materialId} materialType${md.materialType}")
                            mediaItem.setMMaterialInfo(
                                OssMaterial(materialId = md.materialId, materialType = md.materialType))
                        }
                    }
                }
            }

            // The merged recording is skipped when it is unavailable, while its translation is
            // still uploading, or when it already has an ossMaterial. Because of the last check,
            // repeated saves do not upload it again.
            if (part.voiceSource == 2) {// 录音配音：上传合成后的录音素材
                if (part.recordVoiceAvailable() && part.recordMergedVoice?.isTranslateUploading() != true && part.recordMergedVoice?.ossMaterial == null) {
                    part.recordMergedVoice?.also {
                        if (existCachedOssModel(it.path)) {
                            val ossMeterial = OssMaterialModel.getOssMaterialModel("material_md5", BinaryUtil.calculateBase64Md5(it.path))
                            ossMeterial?.let { md ->
                                it.ossMaterial = OssMaterial(materialId = md.materialId, materialType = md.materialType)
                            }
                        } else {
                            // runCatching swallows any upload failure. ossMaterial then stays
                            // null, so the check above lets the next save try again.
                            runCatching {
                                val uploaderRecordMergedVoice = getUploaderInstance()?.uploaderRecordVoice(it)
                                val voiceMaterial = uploaderRecordMergedVoice?.get()
                                voiceMaterial?.let { rv ->
                                    it.ossMaterial = rv
                                }
                            }
                        }
                    }
                }
            }
        }

        // Runs after all uploads so the serialized draft includes the material info they produced.
        save(data = data)
    }

    /**
     * 保存草稿 上传 + 本地存储
     */
    private fun save(data: DispatchDraftHandleMessage) {
        // The cover is computed (and uploaded) first and stored in ex.coverUrl before build(data),
        // so the serializer sees it.
        val coverUrl = getFirstVideoCoverUrl(data.createParts)
        data?.let {
            it.ex?.coverUrl = coverUrl
        }
        // With no serializer, or when build returns null, nothing is cached or saved remotely.
        getCreateParts2SDataInstance()?.let {
            it.build(data)?.let { sdata ->
                LogUtils.d(TAG, "coverUrl:$coverUrl sdata:$sdata")
                // Kept in the in-memory LRU under the draft id, or under an empty key when the id
                // is missing.
                LruSDataManager.put(data.ex?.draftId ?: "", sdata)
                // The remote and local save happen only when the draft has a title.
                data.ex?.title?.let { t ->
                    save(t, coverUrl, sdata, data)
                }
                LogUtils.d(TAG, "save:$sdata")
            }
        }
    }

    /**
     * coverUrl
     */
    private fun getFirstVideoCoverUrl(createParts: CopyOnWriteArrayList<CreatePart>): String {
        // Uses the first media item of the first part that has any items. For example, parts [[],
        // [a, b]] give a, through the labelled break. A video gets a thumbnail saved as PNG and
        // uploaded; an image file is uploaded directly. Any exception produces an empty string.
        // The return statements inside this inline lambda return from the whole function.
        return runCatching {
            // 取第一个素材做封面
            var mediaItemEntity: MediaItemEntity? = null
            if (createParts.size > 0) {
                outer@ for (createPart in createParts) {
                    for (item in createPart.mediaItemEntities) {
                        mediaItemEntity = item
                        LogUtils.d(TAG, "选择的 conver:$item")
                        break@outer
                    }
                }
            }
            mediaItemEntity?.let { entity ->
                if (entity.isVideo()) {
                    // The thumbnail file goes into the muxer output directory. It is deleted and
                    // recreated before writing.
                    val path = FileUtils.getCreateVideoMuxerOutputDir() + "/" + SystemClock.currentThreadTimeMillis() + ".png"
                    if (FileUtils.deleteOldFileAndCreateFile(path)) {
                        VideoUitls.getVideoThumbnail(entity.path, 1)?.let { bitmap ->
                            File(path).let {
                                FileUtils.saveBitmap(bitmap, it)?.also { coverPath ->
                                    LogUtils.d(TAG, "保存的封面图:$coverPath")
                                    return imageToNetPath(it)
                                }
                            }
                        }
                    }
                    // Reached when creating the file, extracting the thumbnail or saving the
                    // bitmap fails, so the draft gets an empty cover URL.
                    return ""
                } else {
                    File(entity.path).let {
                        // The image is uploaded as-is. imageToNetPath labels it image/png whatever
                        // its real format.
                        return imageToNetPath(it)
                    }
                }
            }
            ""
        }.getOrElse { t ->
            t.printStackTrace()
            Log.e(TAG, "getFirstVideoCoverUrl fail . ${t.cause?.message}")
            ""
        }
    }

    /**
     * 上传图片得到网络路径
     */
    private fun imageToNetPath(file: File): String {
        // Wraps the file in an AlbumMediaItem with a file Uri, size and PNG mime type so the
        // ordinary media uploader can send it. Returns the uploaded materialUrl, or an empty
        // string when there is no uploader, no URL or an exception.
        val albumMediaItem = AlbumMediaItem()
        albumMediaItem.uri = Uri.fromFile(file)
        albumMediaItem.size = file.length()
        albumMediaItem.mimeType = "image/png"
        try {
            val coverUrl =
                getUploaderInstance()?.uploader(albumMediaItem)?.get()?.materialUrl
            coverUrl?.let {
                LogUtils.d(TAG, "保存的封面图:$coverUrl")
                return coverUrl
            }
        } catch (e: Exception) {
            LogUtils.d(TAG, "保存的封面图 error:$this")
        }
        return ""
    }

    /**
     * 远程存储
     */
    fun save(title: String, coverUrl: String, sdata: String, data: DispatchDraftHandleMessage) {
        // With no remote cache nothing happens: no STOP or ERROR event is sent and the status
        // keeps its earlier value. fromScene defaults to 2 when absent.
        getRemoteCacheInstance()?.let {
            try {
                //远程存储
                val listUserDraftBoxItem = it.remoteSaveV2(
                    data.ex?.draftId, title, coverUrl, sdata, data.ex?.copyType,
                    data.ex?.originProjectId, data.ex?.fromScene ?: 2
                ).checkResponseAvailable("save")
                listUserDraftBoxItem?.let { draft ->
                    LogUtils.d(TAG, "remoteSaveV2:$draft")
                    // The server's id, data version, title and time are written back into ex
                    // before localSave, so the local row stores the server's version code.
                    // isPreviewLocalDraftData later compares against that version code.
                    data.ex?.also { ex ->
                        ex.draftId = draft.draftboxId
                        ex.versionCode = draft.dataVersionCode
                        ex.title = draft.title
                        // Stored as display text in the MM月dd日 HH:mm pattern, not as a raw
                        // timestamp.
                        ex.updateTimestamp = Utils.getDateByTimestamp("MM月dd日 HH:mm", draft.updateTimestamp)
                    }

                    //本地存储
                    if (data.ex?.fromScene != 5) localSave(data)

                    // STOP carries the id the server returned, which may be new when the draft had
                    // none before.
                    sendUploadEvent(UploadEvent(DraftHandleService.UploadType.STOP, draft.draftboxId ?: ""))
                    mCurUploadStatus = 3
                }
            } catch (e: Exception) {
                // Any failure in the remote call, the local save or the STOP event ends here as an
                // ERROR event with the exception message and status 2.
                sendUploadEvent(UploadEvent(DraftHandleService.UploadType.ERROR, data.ex?.draftId ?: "", e?.message))
                mCurUploadStatus = 2
                e.printStackTrace()
                LogUtils.e(TAG, "remoteSaveV2:${e.message}")
            }
        }
    }

    /**
     * 本地存储
     */
    fun localSave(data: DispatchDraftHandleMessage) {
        // Inserts or updates: when a row with this draft id exists, its fields are overwritten
        // from the new DraftBean and the row is updated; otherwise the new bean is inserted.
        // Nothing is written when there is no local cache.
        DraftBean(
            draftData = toJson(data.createParts),
            messageId = data.ex?.draftId,
            bgmData = JsonUtil.t2Json2(data.ex?.bgmInfo),
            versionCode = data.ex?.versionCode,
            globalInfo = JsonUtil.t2Json2(data.ex?.createGlobalInfo),
            createTime = data.ex?.updateTimestamp
        ).also { draft ->
            getLocalCacheInstance()?.let {
                val queryDraftByMessageId = it.queryDraftByMessageId(data.ex?.draftId)
                val ret =
                    queryDraftByMessageId?.also { lCache ->
                        lCache.bgmData = draft.bgmData
                        lCache.globalInfo = draft.globalInfo
                        lCache.json = draft.json
                        lCache.versionCode = draft.versionCode
                        lCache.createTime = draft.createTime
                    }?.let { lc ->
                        it.updateDraft(lc)
                    } ?: it.insertDraftData(draft)
                LogUtils.d(TAG, "save ret :$ret data:$draft")
            }
        }
    }

    /**
     * 预览
     */
    fun downloader(data: DispatchDraftHandleMessage) {
        LogUtils.d(TAG, "$data")
        getDownloaderInstance()?.also {
            //解析草稿
            if (isPreviewLocalDraftData(data.ex?.draftId!!, data.ex?.versionCode)) {
                val cachedDraftBoxItem = getDraftBoxItemByDraftId(data.ex?.draftId)
                // Parses the cached part list; a missing row gives a null json and a missing app
                // version falls back to 0.
                val cachedCreateParts: List<CreatePart> = parseList(cachedDraftBoxItem?.json, CreatePart::class.java)
                val cachedVersionCode = cachedDraftBoxItem?.app_version_code ?: 0
                val checkCreateParts = checkCreatePartUpgrade(cachedCreateParts, cachedVersionCode)

                // Rebuilds global info from the cached JSON, or builds a default canvas from the
                // upgraded parts when none is stored.
                val cachedCreateGlobalInfo = checkCreateGlobalInfo(cachedDraftBoxItem?.globalInfo, checkCreateParts)
                DraftPreviewData(
                    checkCreateParts,
                    JsonUtil.json2Bean(cachedDraftBoxItem?.bgmData, BgMusicBean::class.java),
                    cachedCreateGlobalInfo,
                    DownloadType.LOCAL_SUCCEED,
                    messageId = data.ex?.draftId
                ).also { dd ->
                    this.sendMessageToUI(dd)
                }
            } else {
                //downLoad
                runCatching {
                    // Download path: the task runs on its own thread inside a FutureTask so that
                    // cancelDownload can interrupt it.
                    val draftData2CreatePartsTask = SDraftData2CreatePartsTask(data.ex?.draftId, this)
                    val sDraftData2CreateParts = FutureTask(draftData2CreatePartsTask)
                    // The task is registered before start(), so a cancelDownload from now on
                    // finds it; a task cancelled before it runs does not run at all.
                    sDraftData2CreatePartsTasks.put(data.ex?.draftId, sDraftData2CreateParts)
                    Thread(sDraftData2CreateParts).start()

                    // Blocks until the task ends. A cancel makes get() throw
                    // CancellationException, and a task error arrives wrapped in
                    // ExecutionException; both lead to onFailure.
                    sDraftData2CreateParts.get()
                }.onSuccess { dd ->
                    dd.type = DownloadType.DOWNLOAD_SUCCEED
                    convertFormat(dd.createParts)
                    sendMessageToUI(dd)

                    // The downloaded draft is saved again through uploader with its bgm, global
                    // info, title and id. That stores the server's returned version locally, so a
                    // later preview with an equal cloud version can take the local path.
                    DispatchDraftHandleMessage(
                        DraftHandleService.HandleType.UPLOAD,
                        ex = ExDraftData(bgmInfo = dd.bgmInfo, createGlobalInfo = dd.createGlobalInfo, title = data.ex?.title, draftId = data.ex?.draftId)
                    ).also { msg ->
                        dd.createParts?.also { msg.createParts.addAll(it) }
                        uploader(msg)
                    }
                    // The task entry is removed after the upload so cancelDownload no longer finds
                    // a finished task.
                    sDraftData2CreatePartsTasks.remove(data.ex?.draftId)
                }.onFailure {
                    it.printStackTrace()
                    // On failure the UI gets an ERROR preview with no parts and an empty
                    // CreateGlobalInfo, tagged with the draft id.
                    sendMessageToUI(DraftPreviewData(null, null, CreateGlobalInfo(), DownloadType.ERROR, messageId = data.ex?.draftId))
                    sDraftData2CreatePartsTasks.remove(data.ex?.draftId)
                    // Logs the cause first because FutureTask.get wraps exceptions thrown by the
                    // task.
                    Log.e(TAG, "SDraftData2CreatePartsTask fail ${it.javaClass.simpleName} ${it.cause?.javaClass?.simpleName}. ${it.cause?.message ?: it.message}")
                }

            }
        } ?: LogUtils.d(TAG, "null ~DispatchDraftHandleMessage")
    }

    /**
     * Interrupts the running download of this draft id. When no task is registered for it, the
     * call does nothing.
     */
    fun cancelDownload(data: DispatchDraftHandleMessage) {
        sDraftData2CreatePartsTasks[data.ex?.draftId]?.cancel(true)
    }

    private fun sendMessageToUI(draftData: DraftPreviewData?) {
        EventBus.getDefault().post(draftData)
    }

    /**
     * True only when a local row exists and its versionCode is at least cloudVersionCode. For
     * example, local 5 and cloud 5 give true, while local 3 and cloud 5 give false, which leads to
     * a download. A null on either side makes a !! throw, which is caught and gives false.
     */
    private fun isPreviewLocalDraftData(draftId: String, cloudVersionCode: Int? = 0): Boolean {
        val cachedDraftBoxItem = getDraftBoxItemByDraftId(draftId)
        return cachedDraftBoxItem?.let {
            try {
                val curVersionCode = it.versionCode
                LogUtils.d(TAG, "curVersionCode:$curVersionCode cloudVersionCode $cloudVersionCode")
                curVersionCode!! >= cloudVersionCode!!
            } catch (e: Exception) {
                e?.message?.let { e ->
                    LogUtils.e(TAG, e)
                }
                false
            }
        } ?: false
    }

    /**
     * Returns null when no local cache is configured; otherwise it returns whatever the query
     * finds for this id.
     */
    private fun getDraftBoxItemByDraftId(draftId: String?): DraftBean? {
        getLocalCacheInstance()?.let {
            return it.queryDraftByMessageId(draftId).also {
                LogUtils.d(TAG, "data:$it")
            }
        }
        return null
    }

    /**
     * 获取默认草稿ID
     */
    fun loadDefaultDraftId(data: DispatchDraftHandleMessage): ListUserDraftBoxItem? {
        // Creates an empty draft on the server, with no id, an empty title and cover, and the
        // default SData JSON. On success it stores the new id and title in data.ex and returns the
        // item. It returns null when there is no remote cache, the response is not usable, or an
        // exception occurs.
        getRemoteCacheInstance()?.let {
            try {
                val sddata = SDraftData().getDefaultSDataJson()
                //远程存储
                val listUserDraftBoxItem = it.remoteSaveV2(
                    null, "", "", sddata, null, null,
                    data.ex?.fromScene ?: 2
                )
                    .checkResponseAvailable("save")
                listUserDraftBoxItem?.let { lui ->
                    LogUtils.d(TAG, "loaderDefaultDraftId${lui}")
                    data.ex?.also { ex ->
                        ex.draftId = lui.draftboxId
                        ex.title = lui.title
                    }
                    return lui
                }

            } catch (e: Exception) {
                LogUtils.e(TAG, "remoteSaveV2:${e.message}")
            }

        }
        return null
    }

    /**
     * Reads the volatile upload status; the value is one of 1, 2 or 3 and is never null.
     */
    fun getCurUploadStatus(): Int? {
        return mCurUploadStatus
    }

    /**
     * 兼容旧版本的草稿数据
     */
    private fun checkCreatePartUpgrade(cachedCreateParts: List<CreatePart>, cachedVersionCode: Int): List<CreatePart> {
        // Changes the parsed parts in place and returns the same list, so the caller's list and
        // the returned one are the same objects.
        cachedCreateParts.forEach { createPart ->
            if (createPart.hasUseVoice) {
                createPart.voiceSource = 1
            }
            if (createPart.voiceSource == 2) {
                when {
                    createPart.recordVoiceAvailable() -> {
                        // With recordVoiceStatus 4, the merged recording is added as one
                        // RecordPartVoice with its path and duration. The !! calls require
                        // recordMergedVoice to be set whenever recordVoiceAvailable() is true.
                        if (createPart.recordVoiceStatus == 4) {
                            createPart.recordVoiceParts.add(
                                RecordPartVoice(
                                    createPart.recordMergedVoice!!.path,
                                    createPart.recordMergedVoice!!.duration
                                )
                            )
                        } else {
                            // Other statuses are set to 3. A part without translation texts gets
                            // one placeholder entry covering 0 to the full duration of the merged
                            // recording.
                            createPart.recordVoiceStatus = 3
                            if (createPart.recordVoiceTranslateTexts.isEmpty()) {
                                val duration = createPart.recordMergedVoice!!.duration
                                createPart.recordVoiceTranslateTexts = mutableListOf(
                                    RecordVoiceTranslateText("", 0, duration, "录音未识别到文字，点击输入")
                                )
                            }
                        }
                    }
                    else -> {
                        // 录音不可用，清空文案和录音数据
                        createPart.originalText = ""
                        // When the recording is unusable, both the text and all recording data are
                        // cleared so the part starts empty.
                        createPart.clearAllRecordData()
                    }
                }
            } else {
                // For parts not using recorded voice, a completed sentence voice copies
                // originalText into lastSentenceText.
                if (createPart.sentenceVoiceCompleted) {
                    createPart.lastSentenceText = createPart.originalText
                }
            }
        }

        return cachedCreateParts
    }

    /**
     * 兼容旧版本的全局信息，为空时使用默认画布
     */
    private fun checkCreateGlobalInfo(cachedGlobalInfo: String?, createParts: List<CreatePart>): CreateGlobalInfo {
        // A null or empty string, or the literal text null, gives a fresh CreateGlobalInfo with
        // the canvas set from the parts; anything else is parsed as JSON.
        return (if (cachedGlobalInfo.isNullOrEmpty() || cachedGlobalInfo == "null") {
            CreateGlobalInfo().also {
                CreateUtil.setCanvasToDefault(it, createParts)
            }
        } else JsonUtil.json2Bean(cachedGlobalInfo, CreateGlobalInfo::class.java)) as CreateGlobalInfo
    }

}
