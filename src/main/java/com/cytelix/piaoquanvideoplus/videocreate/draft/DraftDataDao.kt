/*
 * Opens draft.db, whose two tables, drafts and oss_material, are created in one callback, and
 * exposes its helper to other classes. DraftLocalCacheImp reads, inserts and updates draft rows.
 * Both writes use a shared ContentValues builder, which fills app_version_code from the installed
 * package when the draft has none.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.database.AppDatabase
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.IDraftLocalCache

/**
 * The local copies of drafts, keyed by the server's draft id (messageId), and the materials
 * already uploaded (oss_material), in one SQLite file.
 */
object DraftDataDao {
    private const val TABLE = "drafts"

    /**
     * The callback creates both tables. messageId is UNIQUE, so insert returns -1 for a second row
     * with the same non-null messageId.
     */
    private val database = AppDatabase("draft.db") { db ->
        db.execSQL("CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, messageId TEXT UNIQUE, json TEXT, " +
                "bgmData TEXT, globalInfo TEXT, versionCode INTEGER, createTime TEXT, app_version_code INTEGER)")
        db.execSQL("CREATE TABLE oss_material (material_md5 TEXT PRIMARY KEY, materialId TEXT, materialType TEXT, materialUrl TEXT)")
    }

    val helper: SQLiteOpenHelper get() = database.helper

    private fun DraftBean.values() = ContentValues().apply {
        put("messageId", messageId)
        put("json", json)
        put("bgmData", bgmData)
        put("globalInfo", globalInfo)
        put("versionCode", versionCode)
        put("createTime", createTime)
        put("app_version_code", app_version_code ?: appVersionCode())
    }

    /**
     * The versionCode of this app's own package, or 0 if the lookup throws.
     */
    private fun appVersionCode(): Int = runCatching {
        App.get().packageManager.getPackageInfo(App.get().packageName, 0).versionCode
    }.getOrDefault(0)

    /**
     * Reads an int column as null when the cell is NULL, instead of taking getInt's value for
     * NULL.
     */
    private fun Cursor.intOrNull(column: String) = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getInt(it) }

    object DraftLocalCacheImp : IDraftLocalCache {
        override fun queryDraftByMessageId(messageId: String?): DraftBean? {
            if (messageId == null) return null
            return helper.readableDatabase.query(TABLE, null, "messageId = ?", arrayOf(messageId), null, null, null, "1").use { c ->
                if (!c.moveToFirst()) null else DraftBean(
                    c.getString(c.getColumnIndexOrThrow("json")), c.getString(c.getColumnIndexOrThrow("messageId")),
                    c.getString(c.getColumnIndexOrThrow("bgmData")), c.intOrNull("versionCode"),
                    c.getString(c.getColumnIndexOrThrow("globalInfo")), c.getString(c.getColumnIndexOrThrow("createTime"))
                ).apply {
                    // id and app_version_code are not constructor arguments, so they are set after
                    // the bean is built.
                    id = c.getLong(c.getColumnIndexOrThrow("id"))
                    app_version_code = c.intOrNull("app_version_code")
                }
            }
        }

        /**
         * Matches by row id, so a draft that was never inserted (id 0) updates no row and returns
         * 0.
         */
        override fun updateDraft(draft: DraftBean): Int =
            helper.writableDatabase.update(TABLE, draft.values(), "id = ?", arrayOf(draft.id.toString()))

        /**
         * Stores the new row id, or -1 on failure, back into draft.id so that a later updateDraft
         * hits that row.
         */
        override fun insertDraftData(draft: DraftBean): Long =
            helper.writableDatabase.insert(TABLE, null, draft.values()).also { draft.id = it }
    }
}
