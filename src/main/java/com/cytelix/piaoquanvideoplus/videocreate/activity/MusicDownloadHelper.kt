package com.cytelix.piaoquanvideoplus.videocreate.activity

import com.cytelix.module.http.http.HttpClient

/**
 * Null, empty and http(s) urls pass unchanged; otherwise one leading slash is dropped before
 * joining.
 */
object MusicDownloadHelper {
    /**
     * Where a music is downloaded from: its url, a server path made whole with the server's address.
     */
    fun getMusicDownloadTarget(url: String?): String? =
        if (url.isNullOrEmpty() || url.startsWith("http")) url else HttpClient.baseUrl + url.removePrefix("/")
}
