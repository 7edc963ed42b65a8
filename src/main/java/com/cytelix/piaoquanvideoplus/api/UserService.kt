package com.cytelix.piaoquanvideoplus.api

import com.cytelix.module.http.http.HttpClient
import com.cytelix.piaoquanvideoplus.bean.UserBean
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Observable

interface UserService {
    companion object {
        /**
         * Java sees this as instance(). It is built once and shared.
         */
        @get:JvmName("instance")
        val instance: UserService by lazy { HttpClient.create(UserService::class.java) }

        /**
         * Returns the same lazily built service as instance.
         */
        fun getInstance(): UserService = instance
    }

    /**
     * Videos of uid published before cursor (0: the newest), newest first.
     */
    @GET("user/latelyVideos")
    fun loadLatelyVideosByCollectionId(
        @Query("collectionId") collectionId: Int,
        @Query("uid") uid: Int,
        @Query("cursor") cursor: Long,
        @Query("pageSize") pageSize: Int,
        @Query("pageSource") pageSource: String = ""
    ): Observable<List<VideoBean>>

    /**
     * Trades the one-tap login SDK's token for a user.
     */
    @FormUrlEncoded
    @POST("user/oneKeyLogin")
    fun oneKeyLogin(@Field("loginToken") loginToken: String): Observable<UserBean>

    /**
     * Takes the uid of the user to follow, not the caller's own uid.
     */
    @FormUrlEncoded
    @POST("user/follow")
    fun followUser(@Field("uid") uid: Int): Observable<String>

    /**
     * Also ends the subscription to the user's updates.
     */
    @FormUrlEncoded
    @POST("user/unFollow")
    fun unFollowUser(@Field("uid") uid: Int): Observable<String>

    /**
     * Subscribes to the updates of a followed user.
     */
    @FormUrlEncoded
    @POST("user/subscribe")
    fun subscribeUser(@Field("uid") uid: Int): Observable<String>

    /**
     * Undoes subscribeUser only. The follow stays in place.
     */
    @FormUrlEncoded
    @POST("user/unSubscribe")
    fun unSubscribeUser(@Field("uid") uid: Int): Observable<String>
}
