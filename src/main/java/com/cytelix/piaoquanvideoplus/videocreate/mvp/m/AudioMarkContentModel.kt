/*
 * Asks CreateService for rhythm music tags and songs and hands each result to the caller's
 * subscriber. Each subscription is added to the rxManager, so disposing that manager ends any
 * requests still running.
 */
package com.cytelix.piaoquanvideoplus.videocreate.mvp.m

import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.RxManager
import com.cytelix.piaoquanvideoplus.api.CreateService
import com.cytelix.piaoquanvideoplus.bean.Music
import com.cytelix.piaoquanvideoplus.bean.Tag
import com.cytelix.piaoquanvideoplus.videocreate.mvp.v.IAudioMarkContentContract

/**
 * The music list's data from the server; requests end with the screen's rxManager.
 */
class AudioMarkContentModel(private val rxManager: RxManager) : IAudioMarkContentContract.Model {
    override fun listRhythmMusicTag(parentTagId: Long, subscriber: BaseResponseSubscriber<List<Tag>>) {
        rxManager.add(CreateService.instance.listRhythmMusicTag(parentTagId).subscribe(subscriber))
    }

    override fun listRhythmMusic(tagId: Long, pageNum: Int, pageSize: Int, parentTagId: Long, subscriber: BaseResponseSubscriber<List<Music>>) {
        // pageNum and pageSize are passed through unchanged; the caller keeps track of paging.
        rxManager.add(CreateService.instance.listRhythmMusic(tagId, pageNum, pageSize, parentTagId).subscribe(subscriber))
    }
}
