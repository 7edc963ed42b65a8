/*
 * Declares the rhythm-music calls as Observables. One implementation is built on first use and
 * shared through instance and getInstance.
 */
package com.cytelix.piaoquanvideoplus.api

import com.cytelix.module.http.http.HttpClient
import com.cytelix.piaoquanvideoplus.bean.Music
import com.cytelix.piaoquanvideoplus.bean.RtythmMusicData
import com.cytelix.piaoquanvideoplus.bean.Tag
import retrofit2.http.GET
import retrofit2.http.Query
import rx.Observable

/**
 * The creation calls: rhythm music, its tags and a project's music.
 */
interface CreateService {
    companion object {
        /**
         * Renamed so the getter does not clash on the JVM with getInstance below.
         */
        @get:JvmName("instance")
        val instance: CreateService by lazy { HttpClient.create(CreateService::class.java) }

        fun getInstance(): CreateService = instance
    }

    @GET("create/getProjectRhythmMusicInfo")
    fun getProjectRhythmMusicInfo(@Query("projectId") projectId: String): Observable<RtythmMusicData>

    /**
     * Retrofit leaves a null query value out, so a null originType sends only musicId.
     */
    @GET("create/getRhythmMusicData")
    fun getRhythmMusicData(@Query("originType") originType: Int?, @Query("musicId") musicId: String): Observable<Music>

    @GET("create/listRhythmMusicTag")
    fun listRhythmMusicTag(@Query("parentTagId") parentTagId: Long): Observable<List<Tag>>

    @GET("create/listRhythmMusic")
    fun listRhythmMusic(
        @Query("tagId") tagId: Long, @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize: Int, @Query("parentTagId") parentTagId: Long
    ): Observable<List<Music>>
}
