package com.cytelix.piaoquanvideoplus.api

import com.cytelix.module.http.http.BaseResponse
import com.cytelix.module.http.http.HttpClient
import com.cytelix.piaoquanvideoplus.common.upload.OssTokenBean
import com.cytelix.piaoquanvideoplus.videocreate.draft.ListUserDraftBoxItem
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Observable

/**
 * The user's draft box, the materials drafts use and the projects made from drafts. The draft
 * service's own thread calls the Call forms and waits for them.
 */
interface DraftService {
    /**
     * The Call forms below run wherever the caller executes them, and block that thread. The
     * Observable forms follow the subscriber's schedulers.
     */
    companion object {
        /**
         * Private, so callers go through getInstance. It is built on first use and shared.
         */
        private val service: DraftService by lazy { HttpClient.create(DraftService::class.java) }

        fun getInstance(): DraftService = service
    }

    /** A new draft without draftboxId, else a new version of that draft. */
    @FormUrlEncoded
    @POST("draft/save")
    fun saveDraft(
        @Field("draftboxId") draftboxId: String?,
        @Field("title") title: String,
        @Field("coverUrl") coverUrl: String,
        @Field("sdata") sdata: String,
        @Field("copyType") copyType: Int?,
        @Field("originProjectId") originProjectId: String?,
        @Field("fromScene") fromScene: Int
    ): Call<BaseResponse<ListUserDraftBoxItem>>

    /**
     * Retrofit leaves a null draftboxId out of the query string.
     */
    @GET("draft/get")
    fun getDraft(@Query("draftboxId") draftboxId: String?): Call<BaseResponse<ListUserDraftBoxItem>>

    /** The user's drafts, newest first. */
    @GET("draft/list")
    fun listDrafts(): Observable<List<ListUserDraftBoxItem>>

    /** Leave to put one file (fileType 1: a video, 2: a picture) into the object store. */
    @GET("upload/ossToken")
    fun getOssToken(@Query("fileType") fileType: Int): Call<BaseResponse<OssTokenBean>>

    /** Registers an uploaded file as a material; answers its materialId. */
    @FormUrlEncoded
    @POST("material/save")
    fun saveMaterial(
        @Field("materialUrl") materialUrl: String,
        @Field("materialType") materialType: String?,
        @Field("contentMd5") contentMd5: String
    ): Call<BaseResponse<String>>

    /** Makes a project of a draft's content; answers the projectId. */
    @FormUrlEncoded
    @POST("project/save")
    fun saveProject(
        @Field("projectId") projectId: String?,
        @Field("draftboxId") draftboxId: String?,
        @Field("title") title: String?,
        @Field("coverUrl") coverUrl: String?,
        @Field("sdata") sdata: String,
        @Field("fromScene") fromScene: Int
    ): Observable<String>

    /**
     * Sends only projectId and fromScene. The content goes through saveProject.
     */
    @FormUrlEncoded
    @POST("project/update")
    fun updateProject(@Field("projectId") projectId: String, @Field("fromScene") fromScene: Int): Observable<String>
}
