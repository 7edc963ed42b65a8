/*
 * Builds one lazy Gson for draft JSON, with adapters for Uri and MediaItemEntity; toJson and
 * parseList are its entry points.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

import android.net.Uri
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken

/**
 * Drafts' JSON: a media item is written with its own fields and read back by its item type
 * (1: album media), a uri as its text.
 */
private val draftGson: Gson by lazy {
    GsonBuilder()
        .registerTypeHierarchyAdapter(Uri::class.java, JsonSerializer<Uri> { src, _, _ -> JsonPrimitive(src.toString()) })
        .registerTypeHierarchyAdapter(Uri::class.java, JsonDeserializer { json, _, _ -> Uri.parse(json.asString) })
        .registerTypeAdapter(MediaItemEntity::class.java, JsonSerializer<MediaItemEntity> { src, _, ctx ->
            ctx.serialize(src, src.javaClass).also { it.asJsonObject.addProperty("itemType", src.itemType) }
        })
        .registerTypeAdapter(MediaItemEntity::class.java, JsonDeserializer { json, _, ctx ->
            when (json.asJsonObject["itemType"]?.asInt) {
                // Only item type 1 is read back, as AlbumMediaItem; any other or missing type
                // gives null in its place.
                1 -> ctx.deserialize<AlbumMediaItem>(json, AlbumMediaItem::class.java)
                else -> null
            }
        })
        .create()
}

fun toJson(any: Any?): String = draftGson.toJson(any)

/**
 * Null or empty text gives an empty list, as does JSON that parses to null, such as the literal
 * null.
 */
fun <T> parseList(json: String?, cls: Class<T>): List<T> =
    if (json.isNullOrEmpty()) emptyList()
    else draftGson.fromJson<List<T>>(json, TypeToken.getParameterized(List::class.java, cls).type) ?: emptyList()
