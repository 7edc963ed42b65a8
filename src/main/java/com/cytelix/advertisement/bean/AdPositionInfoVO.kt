/*
 * Holds the ad configurations for one ad position, together with that position's in-page insertion
 * frequency.
 */
package com.cytelix.advertisement.bean

data class AdPositionInfoVO(
    val ads: List<AdConfigInfoVO> = ArrayList(),
    val positionId: Int = 1,//广告位置ID
    val showPage: Int = 1//广告插入频率(资讯页内单广告插入频率)
)
