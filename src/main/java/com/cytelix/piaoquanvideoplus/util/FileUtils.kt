package com.cytelix.piaoquanvideoplus.util

import android.graphics.Bitmap
import com.cytelix.piaoquanvideoplus.App
import android.graphics.BitmapFactory
import java.io.File

object FileUtils {
    /** Makes an empty file at path, in place of an older one; false when that fails. */
    fun deleteOldFileAndCreateFile(path: String): Boolean {
        val file = File(path)
        file.parentFile?.mkdirs()
        // The result of delete is not checked. createNewFile returns false while a file is still
        // at path.
        if (file.exists()) file.delete()
        return file.createNewFile()
    }

    /** Writes the bitmap into file as a PNG; the file's path, or null when that fails. */
    fun saveBitmap(bitmap: Bitmap, file: File): String? = runCatching {
        // Any exception from opening or writing the file becomes null through runCatching.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        file.path
    }.getOrNull()

    /**
     * The folder the player caches videos in (made if missing), under the app's cache folder.
     */
    fun getCreateVideoCacheOutputDir(): String {
        // externalCacheDir is null when shared storage is not available; the internal cache folder
        // is used then.
        val dir = File(App.get().externalCacheDir ?: App.get().cacheDir, "videoCache")
        dir.mkdirs()
        return dir.absolutePath
    }

    /**
     * The folder the card-point render writes into (made if missing), under the app's cache folder.
     */
    fun getCreateVideoMuxerOutputDir(): String {
        val dir = File(App.get().externalCacheDir ?: App.get().cacheDir, "muxer")
        dir.mkdirs()
        return dir.absolutePath
    }

    /** A file path under the app's upload working folder (its folder made). */
    fun getUploadTaskDir(sub: String): String =
        File(File(App.get().externalCacheDir ?: App.get().cacheDir, "uploadTask"), sub).apply { parentFile?.mkdirs() }.path

    /** Copies the picture at src to dst in format; false when it cannot be read. */
    fun copyFile(src: String, dst: String, format: Bitmap.CompressFormat): Boolean {
        // The picture is decoded and encoded again, not copied byte for byte. Quality 90 applies
        // to lossy formats, and the source file's metadata is not carried over.
        val bitmap = BitmapFactory.decodeFile(src) ?: return false
        File(dst).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(format, 90, it) }
        return true
    }

    fun deleteDirectory(dir: File) {
        // A false result, meaning some files were left behind, is ignored.
        dir.deleteRecursively()
    }
}
