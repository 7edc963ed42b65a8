/*
 * Sends report events to the server. Every public function here builds a flat map of strings and
 * hands it, with a path name, to report. Video reports start from reportParams, which flattens the
 * bean's id, page source, recommendation fields and extraReportData (as JSON text) into that map.
 * The bizTypeAndObjectTypeReport overloads all post to the same "bizType" path, each with a
 * different set of fields.
 */
package com.cytelix.piaoquanvideoplus.common

import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import org.json.JSONObject

/**
 * What a report is about: the business event and the kind of object (pageView, buttonClick,
 * windowView ...).
 */
data class BizTypeAndObjectType(val bizType: String = "", val objectType: String = "", val pageSource: String = "")

/**
 * The subscription is added to the shared mRxManager, and the empty responseOnNext drops the
 * reply, so no caller learns whether a report arrived.
 */
internal fun report(path: String, params: Map<String, String>) {
    mRxManager.add(RequestService.getInstance().report(path, params)
        .subscribe(object : BaseResponseSubscriber<String>() {
            override fun responseOnNext(t: String) {
            }
        }))
}

/**
 * A null recommendId becomes "" so that every value stays a non-null String, as report requires.
 */
internal fun VideoBean.reportParams(): Map<String, String> = mapOf(
    "videoId" to id.toString(),
    "pageSource" to belongPageSource,
    "recommendId" to (recommendId ?: ""),
    "recommendLogVO" to recommendLogVO,
    "extParams" to buildVideoBeanExtParams(this)
)

/**
 * The video's extra report fields as a JSON object text.
 */
fun buildVideoBeanExtParams(videoBean: VideoBean): String = JSONObject(videoBean.extraReportData).toString()

/**
 * Adding a pair to a map builds a new map, so the map that reportParams builds is not changed.
 */
fun VideoBean.videoActionReport(action: String) {
    report("videoAction", reportParams() + ("action" to action))
}

/**
 * The extension above compiles to the same JVM signature (VideoBean, String), so this function
 * needs its own JVM name to compile beside it.
 */
@JvmName("videoActionReportOf")
fun videoActionReport(videoBean: VideoBean, action: String) {
    videoBean.videoActionReport(action)
}

fun VideoBean.videoExposureReport() {
    report("videoExposure", reportParams())
}

fun bizTypeAndObjectTypeReport(pageSource: String, info: BizTypeAndObjectType) {
    // With null params the "params" field is sent as the text of an empty JSON object.
    bizTypeAndObjectTypeReport(info, null, pageSource)
}

fun bizTypeAndObjectTypeReport(info: BizTypeAndObjectType, params: Map<String, Any>?, pageSource: String) {
    report("bizType", mapOf(
        "bizType" to info.bizType,
        "objectType" to info.objectType,
        "pageSource" to pageSource,
        "rootPageSource" to info.pageSource,
        "params" to JSONObject(params ?: emptyMap<String, Any>()).toString()
    ))
}

fun bizTypeAndObjectTypeReport(info: BizTypeAndObjectType, extParams: String, pageSource: String) {
    report("bizType", mapOf("bizType" to info.bizType, "objectType" to info.objectType, "pageSource" to pageSource,
        "extParams" to extParams))
}

/**
 * The report as a map of its names (objectType, businessType, rootPageSource).
 */
fun bizTypeAndObjectTypeReport(info: Map<String, String>, pageSource: String, extParams: String = "") {
    // On the right of +, pageSource and extParams replace any keys of the same name already in
    // info.
    report("bizType", info + mapOf("pageSource" to pageSource, "extParams" to extParams))
}

fun bizTypeAndObjectTypeReport(objectType: String, businessType: String, ex: Int, pageSource: String, rootPageSource: String = "") {
    report("bizType", mapOf("objectType" to objectType, "businessType" to businessType, "ex" to ex.toString(),
        "pageSource" to pageSource, "rootPageSource" to rootPageSource))
}
