package com.cytelix.piaoquanvideoplus.videocreate.activity

import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity

/**
 * What a card-point video is made of: the picked media, the music (RtythmMusicData, or a
 * VideoChooseMusicBean whose rhythm data is still to fetch), and where it comes from (copyType 3
 * with originProjectId: made after another video's project; fromScene 5: card point).
 */
class ChooseMaterialModel(
    var videoMaterial: List<AlbumMediaItem>? = null,
    var audioMaterial: IBaseModelEntity? = null,
    var copyType: Int? = null,
    var originProjectId: String? = null,
    var fromScene: Int = 5
)
