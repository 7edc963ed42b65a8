package com.cytelix.piaoquanvideoplus

import com.cytelix.module.http.http.HttpClient

/**
 * The app variant is told by the installed package name.
 */
object AppConstants {
    private fun packageName() = App.get().packageName

    /**
     * Exact package-name match; an unlisted package makes every variant check false.
     */
    fun isCommunity() = packageName() == "com.cytelix.community"

    fun isPiaoquan() = packageName() == "com.cytelix.piaoquanvideoplus"

    fun get() = this

    /**
     * The agreement pages, on the app's server.
     */
    val softAgreement get() = HttpClient.baseUrl + "agreement/soft"

    val userAgreement get() = HttpClient.baseUrl + "agreement/user"

    fun isDuoShan() = packageName() == "com.cytelix.duoshan"

    fun isHappyPlanet() = packageName() == "com.cytelix.happyplanet"
}
