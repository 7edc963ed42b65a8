/*
 * The contract between the music list's data source and its screen. The Model fetches tags and
 * songs and answers through a subscriber. The View supplies its context, list and chosen material,
 * and receives the results or errors.
 */
package com.cytelix.piaoquanvideoplus.videocreate.mvp.v

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.bean.Music
import com.cytelix.piaoquanvideoplus.bean.MusicPointListEntityItem
import com.cytelix.piaoquanvideoplus.bean.Tag
import com.cytelix.piaoquanvideoplus.videocreate.activity.ChooseMaterialModel

/**
 * The rhythm music list of one root tag: where its data comes from and the screen showing it.
 */
interface IAudioMarkContentContract {
    interface Model {
        fun listRhythmMusicTag(parentTagId: Long, subscriber: BaseResponseSubscriber<List<Tag>>)
        fun listRhythmMusic(tagId: Long, pageNum: Int, pageSize: Int, parentTagId: Long, subscriber: BaseResponseSubscriber<List<Music>>)
    }

    interface View {
        val viewContext: Context?
        val recyclerView: RecyclerView?
        val selectVideoMateria: ChooseMaterialModel?
        val rootTag: Tag?
        fun onResponseError(throwable: Throwable)
        fun onLoadMoreComplete()
        /**
         * The View gets a MusicPointListEntityItem rather than the Music list the Model returns,
         * so the presenter converts between the two.
         */
        fun onResponseData(data: MusicPointListEntityItem)
    }
}
