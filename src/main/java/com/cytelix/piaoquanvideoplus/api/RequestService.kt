package com.cytelix.piaoquanvideoplus.api

import com.cytelix.module.http.http.HttpClient
import com.cytelix.piaoquanvideoplus.bean.CommentBean
import com.cytelix.piaoquanvideoplus.bean.SecondCommentBean
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.upload.OssTokenBean
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

interface RequestService {
    companion object {
        private val service: RequestService by lazy { HttpClient.create(RequestService::class.java) }

        fun getInstance(): RequestService = service
    }

    @GET("video/getVideosById")
    fun getVideosById(@Query("videoIds") videoIds: String): Observable<List<VideoBean>>

    @GET("video/detail")
    fun getVideoDetail(@Query("videoId") videoId: Int): Observable<VideoBean>

    @FormUrlEncoded
    @POST("video/favorite")
    fun favoriteVideo(
        @Field("pageSource") pageSource: String,
        @Field("videoId") videoId: Int,
        @Field("recommendId") recommendId: String?,
        @Field("recommendLogVO") recommendLogVO: String?,
        @Field("abInfoData") abInfoData: String?,
        @Field("extParams") extParams: String
    ): Observable<String>

    @FormUrlEncoded
    @POST("video/unFavorite")
    fun unFavoriteVideo(@Field("videoId") videoId: Int, @Field("pageSource") pageSource: String): Observable<String>

    @FormUrlEncoded
    @POST("comment/praise")
    fun commentPraise(
        @Field("commentId") commentId: String,
        @Field("praise") praise: Int,
        @Field("commentType") commentType: Int
    ): Observable<String>

    @FormUrlEncoded
    @POST("comment/send")
    fun sendComment(@Field("videoId") videoId: Int, @Field("content") content: String?): Observable<CommentBean>

    @FormUrlEncoded
    @POST("comment/sendSecond")
    fun sendSecondComment(
        @Field("topCommentId") topCommentId: String?,
        @Field("repliedCommentId") repliedCommentId: String,
        @Field("replyType") replyType: Int,
        @Field("content") content: String?
    ): Observable<SecondCommentBean>

    /**
     * Stores one report at the server; path names its kind (videoAction, videoExposure, bizType).
     */
    @FormUrlEncoded
    @POST("report/{path}")
    fun report(@Path("path") path: String, @FieldMap params: Map<String, String>): Observable<String>

    /**
     * Leave to put one file (fileType 1: a video, 2: a picture) under a new object key.
     */
    @GET("upload/ossToken")
    fun getOssToken(@Query("fileType") fileType: Int): Observable<OssTokenBean>

    /**
     * Publishes an uploaded video (videoPath: its object key).
     */
    @FormUrlEncoded
    @POST("video/send")
    fun sendVideo(@FieldMap params: Map<String, String>): Observable<VideoBean>

    @FormUrlEncoded
    @POST("video/update")
    fun updateVideo(
        @Field("videoId") videoId: Int,
        @Field("title") title: String?,
        @Field("coverImgPath") coverImgPath: String?,
        @Field("description") description: String,
        @Field("viewStatus") viewStatus: Int,
        @Field("realWidth") realWidth: Int,
        @Field("realHeight") realHeight: Int
    ): Observable<VideoBean>

    /** The background music to choose from. */
    @GET("music/bgMusicList")
    fun bgMusicList(): Observable<List<BgMusicBean>>
}
