/*
 * Declares the community calls, each answering an Observable of the parsed reply: video feeds
 * paged by pageNum, followed users, and topic listing and membership. The companion builds one
 * implementation through HttpClient.create on first access and shares it from then on.
 */
package com.cytelix.piaoquanvideoplus.api

import com.cytelix.module.http.http.HttpClient
import com.cytelix.piaoquanvideoplus.bean.UpdateFollower
import com.cytelix.piaoquanvideoplus.bean.UpdateTopic
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.community.bean.TopicInfo
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Observable

interface CommunityService {
    companion object {
        /**
         * The rename keeps the property getter from clashing on the JVM with the getInstance
         * function below, which has the same name and signature. Java callers can use either.
         */
        @get:JvmName("instance")
        val instance: CommunityService by lazy { HttpClient.create(CommunityService::class.java) }

        fun getInstance(): CommunityService = instance
    }

    @GET("community/homeRecommendList")
    fun homeRecommendList(@Query("pageNum") pageNum: Int): Observable<List<VideoBean>>

    @GET("community/followList")
    fun followList(
        @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize: Int,
        @Query("pageSource") pageSource: String
    ): Observable<List<VideoBean>>

    /**
     * The followed users, 30 a page, most recent follow first.
     */
    @GET("community/followUserList")
    fun followUserList(@Query("pageNum") pageNum: Int = 1): Observable<List<UpdateFollower>>

    @FormUrlEncoded
    @POST("community/topicSubscribe")
    fun topicSubscribe(@Field("topicId") topicId: String, @Field("uid") uid: Int): Observable<String>

    @FormUrlEncoded
    @POST("community/topicUnSubscribe")
    fun topicUnSubscribe(@Field("topicId") topicId: String, @Field("uid") uid: Int): Observable<String>

    /**
     * Topics, most members first.
     */
    @GET("community/hotTopicList")
    fun hotTopicList(@Query("pageNum") pageNum: Int): Observable<List<TopicInfo>>

    /**
     * The joined topics, 30 a page, latest join first.
     */
    @GET("community/mySubscribedTopicList")
    fun mySubscribedTopicList(@Query("pageNum") pageNum: Int = 1): Observable<List<UpdateTopic>>

    /**
     * The videos of all joined topics, newest first.
     */
    @GET("community/mySubscribedList")
    fun mySubscribedList(
        @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize: Int,
        @Query("pageSource") pageSource: String
    ): Observable<List<VideoBean>>

    /**
     * One topic's videos, newest first.
     */
    @GET("community/topicNewList")
    fun topicNewList(
        @Query("topicId") topicId: Int,
        @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize: Int,
        @Query("pageSource") pageSource: String
    ): Observable<List<VideoBean>?>
}
