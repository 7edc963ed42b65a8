/*
 * Turns a draft from the server's draft box into editor parts. call fetches the draft, parses its
 * sdata (the default JSON when there is none), and downloads every material in order into a folder
 * named after the draft id. It returns DraftPreviewData with one CreatePart per server part. A
 * material without a URL or a failed download throws IOException out of call, so one missing
 * material ends the whole load. Each downloaded file is recorded by its MD5, so a later save
 * treats it as already uploaded.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core.task

import android.net.Uri
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.videocreate.CreateGlobalInfo
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.OssMaterial
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.db.OssMaterialModel
import com.cytelix.piaoquanvideoplus.videocreate.draft.DownloadType
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftPreviewData
import com.cytelix.piaoquanvideoplus.videocreate.draft.ReportDraftExtParams
import com.cytelix.piaoquanvideoplus.videocreate.draft.SDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.DraftIOComponentManager
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.PushItem
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.checkResponseAvailable
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.pushDraftLog
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.concurrent.Callable

/**
 * Fetches a draft from the server's draft box and makes editor parts of it, each material
 * downloaded into the draft's folder.
 */
class SDraftData2CreatePartsTask(private val draftId: String?, private val manager: DraftIOComponentManager) : Callable<DraftPreviewData> {

    override fun call(): DraftPreviewData {
        // A missing remote cache gives a null item, which falls through to the default sdata
        // below.
        val item = manager.getRemoteCacheInstance()?.remoteGet(draftId).checkResponseAvailable("get")
        val sdata = Gson().fromJson(item?.sdata ?: SDraftData().defaultSDataJson, SDraftData::class.java)
        // The folder is draft_<id> under the video cache; a null id gives "draft_null".
        val dir = File(FileUtils.getCreateVideoCacheOutputDir(), "draft_$draftId").apply { mkdirs() }
        val parts = sdata.parts.map { sPart ->
            CreatePart(sPart.materials.mapTo(mutableListOf()) { download(it, dir) }, sPart.text ?: "").apply {
                voiceSource = sPart.voiceSource
            }
        }
        // A draft without global info gets a new CreateGlobalInfo.
        return DraftPreviewData(parts, sdata.bgm, sdata.globalInfo ?: CreateGlobalInfo(), DownloadType.DOWNLOAD_SUCCEED, messageId = draftId)
    }

    private fun download(material: SDraftData.SMaterial, dir: File): AlbumMediaItem {
        val url = material.materialUrl ?: throw IOException("素材地址为空")
        // The extension comes from the URL: for one ending in b.mp4?t=1, substringAfterLast gives
        // "mp4?t=1" and substringBefore gives "mp4", so the file is <materialId>.mp4. A URL with
        // no dot uses "dat".
        val file = File(dir, "${material.materialId}.${url.substringAfterLast('.', "dat").substringBefore('?')}")
        pushDraftLog(PushItem.MATERIAL_DRAFT_DOWNLOAD_START, ReportDraftExtParams(draftId, material.materialId ?: "", url, material.materialType, "netMaterial", ""))
        // Both a missing downloader and a false result abort the load.
        if (manager.getDownloaderInstance()?.download(url, file.path) != true) throw IOException("素材下载失败: $url")
        // Hashed the same way DefaultDraftUploader hashes before upload, so the saved record
        // matches the key an upload would use.
        val md5 = BinaryUtil.calculateBase64Md5(file.path)
        pushDraftLog(PushItem.MATERIAL_DRAFT_DOWNLOAD_SUCCEED, ReportDraftExtParams(draftId, material.materialId ?: "", url, material.materialType, "netMaterial", md5))
        // Known as uploaded, so saving the draft again does not upload it again.
        OssMaterialModel(md5, material.materialId, material.materialType, url).save()
        return AlbumMediaItem().apply {
            uri = Uri.fromFile(file)
            mimeType = material.mimeType
            size = file.length()
            width = material.width
            height = material.height
            duration = material.duration
            // The item keeps the server's material id and URL, so saving the draft again can refer
            // to the stored material.
            setMMaterialInfo(OssMaterial(material.materialId, url, material.materialType, md5))
        }
    }
}
