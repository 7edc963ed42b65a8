package com.cytelix.advertisement.listener

/**
 * Receives a report for each ad business event, carrying the fields below.
 */
interface AdBusinessEventListener {

    fun onAdBusinessEvent(businessParams: BusinessParams)

    data class BusinessParams(
        var businessType: String = "", // 业务类型
        var pageSource: String = "", // 广告位置 1、雷达页 2、影视详情页 3、设置页
        var adChannel: String = "", // 广告渠道 1、gdt 2、ks 3、csj
        var adType: Int = 0, // 广告类型 0 未配置策略 1、相同策略 2、单策略 3、应用操作
        var adCrowd: Int = 0, // 人群控制 1.所有 2.新用户 3.老用户
        var appId: String = "", // 媒体编号
        var adCode: String = "", // 广告编号
        var adPosition: Int = 0, // 广告样式
        var installChannel: String = "" // 安装渠道

    ) {
        // Spells out every field by name in declaration order; keep this in step when adding
        // fields, since they are vars and otherwise would not appear.
        override fun toString(): String {
            return "BusinessParams(businessType='$businessType', pageSource='$pageSource', adChannel='$adChannel', adType=$adType, adCrowd=$adCrowd, appId='$appId', adCode='$adCode', adPosition=$adPosition, installChannel='$installChannel')"
        }
    }

}
