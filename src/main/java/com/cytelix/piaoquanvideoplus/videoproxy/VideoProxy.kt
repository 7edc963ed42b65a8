package com.cytelix.piaoquanvideoplus.videoproxy

/**
 * The local caching proxy for video urls. No proxy server runs in this build (App.enablePlayerProxy
 * is off), so a url is answered unchanged; a proxied one would point at 127.0.0.1, which is how
 * callers tell that the proxy service is serving.
 */
class VideoProxy {
    fun getProxyUrl(url: String): String = url
}

/**
 * One shared instance, made on the first call to getVideoProxyInstance.
 */
private val videoProxy by lazy { VideoProxy() }

fun getVideoProxyInstance(): VideoProxy = videoProxy
