package com.cytelix.advertisement.bean

/**
 * 1.穿山甲
 * 2.广点通 GDT
 * 3.快手联盟 kuaishou
 */
data class AdConfigInfoVO(
    val adId: String = "",
    val adType: Int = 1,//指定广告(1.穿山甲 2.广点通 3.快手联盟)
    val channelCode: String = "",//包名
    val intervals: Int = 5,//指定广告插入间隔数
    val score: Int = 1,// 积分权重
    val startPosition: Int = 5, //指定广告插入开始位置
    var positionId: Int = 1,//广告位置 1.雷达 2.首页飘屏
    val crowdControl: Int = 1 //人群控制(1.所有 2.新用户 3.老用户)
)
