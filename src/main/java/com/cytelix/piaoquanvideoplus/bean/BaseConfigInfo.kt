package com.cytelix.piaoquanvideoplus.bean

/**
 * The app's settings: the titles offered for a card-point video.
 */
class BaseConfigInfo(var rhythmVideoTitles: List<String> = listOf("跟着节拍动起来", "美好的瞬间", "卡点视频来啦"))
