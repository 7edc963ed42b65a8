package com.cytelix.piaoquanvideoplus.util

import com.google.gson.Gson

object JsonUtil {
    /**
     * One Gson is shared by all calls, since it may be used from any thread. json2Bean lets
     * malformed text throw; only getListFromJson turns that into null.
     */
    private val gson = Gson()

    /** The object as JSON text ("null" for null). */
    fun t2Json2(any: Any?): String? = gson.toJson(any)

    /** The JSON text as a clazz; null when it is empty. */
    fun <T> json2Bean(json: String?, clazz: Class<T>): T? = gson.fromJson(json, clazz)

    /**
     * The JSON array text as a list of clazz's element type; null when it is empty or not valid.
     */
    fun <T> getListFromJson(json: String?, clazz: Class<Array<T>>): List<T>? =
        runCatching { gson.fromJson(json, clazz)?.toList() }.getOrNull()
}
