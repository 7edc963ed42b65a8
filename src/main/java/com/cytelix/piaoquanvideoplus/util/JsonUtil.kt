package com.cytelix.piaoquanvideoplus.util

import com.google.gson.Gson

object JsonUtil {
    private val gson = Gson()

    /**
     * The JSON array text as a list of clazz's element type; null when it is empty or not valid.
     */
    fun <T> getListFromJson(json: String?, clazz: Class<Array<T>>): List<T>? =
        runCatching { gson.fromJson(json, clazz)?.toList() }.getOrNull()
}
