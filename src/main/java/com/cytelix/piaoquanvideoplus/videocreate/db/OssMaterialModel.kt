/*
 * Saves and finds rows of the oss_material table in DraftDataDao's database, one row per content
 * MD5.
 */
package com.cytelix.piaoquanvideoplus.videocreate.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftDataDao

/** A file already uploaded as a material, found again by the MD5 of its content. */
class OssMaterialModel(val materialMd5: String, val materialId: String?, val materialType: String?, val materialUrl: String?) {

    fun save() {
        // CONFLICT_REPLACE means saving an MD5 that is already stored replaces that row with the
        // new id, type and url.
        DraftDataDao.helper.writableDatabase.insertWithOnConflict("oss_material", null, ContentValues().apply {
            put("material_md5", materialMd5)
            put("materialId", materialId)
            put("materialType", materialType)
            put("materialUrl", materialUrl)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    companion object {
        fun isLocalFileExists(md5: String): Boolean = getOssMaterialModel("material_md5", md5) != null

        /** The first material whose column holds value. */
        fun getOssMaterialModel(column: String, value: String): OssMaterialModel? {
            // Columns are read by position 0 to 3, in the table's declared order material_md5,
            // materialId, materialType, materialUrl. The limit "1" returns at most one row, and
            // only value is bound as an argument.
            return DraftDataDao.helper.readableDatabase.query("oss_material", null, "$column = ?", arrayOf(value), null, null, null, "1").use { c ->
                if (!c.moveToFirst()) null else OssMaterialModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3))
            }
        }
    }
}
