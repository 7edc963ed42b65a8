package com.cytelix.piaoquanvideoplus.album.matisse

/**
 * Kinds of album media by mime type ("image/png", "video/mp4", ...).
 */
object MimeType {
    /**
     * Null never counts as any kind; every "image" prefix counts, GIFs included.
     */
    @JvmStatic
    fun isImage(mimeType: String?): Boolean = mimeType?.startsWith("image") == true

    @JvmStatic
    fun isGif(mimeType: String?): Boolean = mimeType == "image/gif"

    @JvmStatic
    fun isVideo(mimeType: String?): Boolean = mimeType?.startsWith("video") == true
}
