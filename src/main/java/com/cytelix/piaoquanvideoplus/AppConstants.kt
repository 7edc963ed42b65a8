package com.cytelix.piaoquanvideoplus

/**
 * The app variant is told by the installed package name.
 */
object AppConstants {
    private fun packageName() = App.get().packageName

    fun isCommunity() = packageName() == "com.cytelix.community"

    fun isPiaoquan() = packageName() == "com.cytelix.piaoquanvideoplus"

    fun isDuoShan() = packageName() == "com.cytelix.duoshan"

    fun isHappyPlanet() = packageName() == "com.cytelix.happyplanet"
}
