package com.cytelix.piaoquanvideoplus.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

object BitmapUtil {
    /** The file's extension with its dot (".png"); "" when none. */
    fun getImageSuffix(path: String): String = path.substringAfterLast('/').let { if ('.' in it) "." + it.substringAfterLast('.') else "" }

    fun compressAndSaveBitmap(context: Context, bitmap: Bitmap, path: String, format: Bitmap.CompressFormat) {
        // PNG ignores the quality of 85. The parent folders are made first so a new path can be
        // written.
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(format, 85, it) }
    }

    /** The picture at path, at most 1080 px wide; null when it cannot be read. */
    fun getThumbnailBitmapOrNullFromUri(path: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // Powers of two only, as the decoder rounds other sample sizes down. A picture 4000 px
        // wide gets sample 4, which is 1000 px.
        while (bounds.outWidth / sample > 1080) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
