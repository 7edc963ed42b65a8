/*
 * Uploads a local file on a fixed pool of two threads and returns a Future of the stored material.
 * Each upload hashes the file, asks the server for an object-store token, puts the file, registers
 * the resulting URL as a material and saves a local record keyed by the hash. That record is what
 * lets an unchanged file be found again later without another upload.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.api.DraftService
import com.cytelix.piaoquanvideoplus.common.upload.VideoUploadManager
import com.cytelix.piaoquanvideoplus.videocreate.OssMaterial
import com.cytelix.piaoquanvideoplus.videocreate.RecordMergedVoice
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.db.OssMaterialModel
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.IDraftUploader
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.checkResponseAvailable
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Puts a file into the object store with a token from the server, registers it as a material and
 * remembers it by the MD5 of its content.
 */
class DefaultDraftUploader : IDraftUploader {

    /**
     * Videos ask for a token of file type 1 and everything else type 2; the media's reportDesc
     * becomes the material type.
     */
    override fun uploader(mediaItem: MediaItemEntity): Future<OssMaterial?>? =
        executor.submit(Callable { upload(mediaItem.path, mediaItem.reportDesc, if (mediaItem.isVideo()) 1 else 2) })

    /**
     * A recorded voice uses file type 1 with the material type "voice".
     */
    override fun uploaderRecordVoice(voice: RecordMergedVoice): Future<OssMaterial?>? =
        executor.submit(Callable { upload(voice.path, "voice", 1) })

    private fun upload(path: String, materialType: String?, fileType: Int): OssMaterial? {
        // Base64 MD5 of the file's bytes, taken before uploading; the same hash is computed after
        // downloads, so both sides produce matching keys.
        val md5 = BinaryUtil.calculateBase64Md5(path)
        // Without a token nothing is put and the future yields null.
        val token = DraftService.getInstance().getOssToken(fileType).execute().body().checkResponseAvailable("token") ?: return null
        // The callbacks are empty; .result is read on what putFile returns before the material is
        // registered.
        VideoUploadManager.putFile(App.get(), token, path, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {}
            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {}
        }).result
        // The material's address is built from the token's endpoint, bucket and file name, for
        // example endpoint/bucket/name.
        val url = "${token.endpoint}/${token.bucketName}/${token.fileName}"
        val materialId = DraftService.getInstance().saveMaterial(url, materialType, md5).execute().body().checkResponseAvailable("material")
        // Saved under the MD5 even when materialId is null.
        OssMaterialModel(md5, materialId, materialType, url).save()
        return OssMaterial(materialId, url, materialType, md5)
    }

    companion object {
        /**
         * Shared by all instances, so at most two uploads run at once across the app.
         */
        private val executor = Executors.newFixedThreadPool(2)
    }
}
