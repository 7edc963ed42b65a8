package com.cytelix.piaoquanvideoplus.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import androidx.core.content.ContextCompat
import com.cytelix.module.common.PrefUtils
import com.cytelix.module.http.http.requestMid
import java.io.File
import java.util.UUID

/**
 * The device id (mid) sent with every request. It is kept in the settings and, once storage may be
 * written, in a file on shared storage so that it outlives a reinstall.
 */
object MidUtils {
    private const val KEY = "APP_UNIQUE_ID"

    private fun uniqueFile() = File(Environment.getExternalStorageDirectory(), ".cytelix_mid")

    private fun canUseStorage(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    fun getUniqueID(context: Context): String {
        // The id is looked up in this order: the settings, then the shared-storage file (only with
        // write permission and only if it is not empty), then a new random UUID.
        val id = PrefUtils.getString(context, KEY, null)
            ?: uniqueFile().takeIf { canUseStorage(context) && it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString()
        // The id is written back on every call, so an id read from the file or newly made becomes
        // the settings value and later calls return the same id.
        PrefUtils.putString(context, KEY, id)
        requestMid = id
        return id
    }

    fun saveUniqueFileIfNecessary(context: Context) {
        val file = uniqueFile()
        // An existing file is never overwritten, so the id from an earlier install wins.
        if (!canUseStorage(context) || file.isFile) return
        // A write failure is ignored, and the next call tries again.
        runCatching { file.writeText(getUniqueID(context)) }
    }
}
