package com.cytelix.piaoquanvideoplus.database

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.cytelix.piaoquanvideoplus.App

/**
 * A SQLite file of the app, version 1, made by create; its open helper is one per application instance.
 */
class AppDatabase(private val name: String, private val create: (SQLiteDatabase) -> Unit) {
    private var helperApp: App? = null
    private lateinit var openHelper: SQLiteOpenHelper

    val helper: SQLiteOpenHelper
        get() {
            val app = App.get()
            // Instances are compared by identity, so a new App instance gets a new helper.
            if (app !== helperApp) {
                helperApp = app
                // The version stays 1, so create runs only when the file does not exist yet, and
                // onUpgrade is never reached.
                openHelper = object : SQLiteOpenHelper(app, name, null, 1) {
                    override fun onCreate(db: SQLiteDatabase) = create(db)

                    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
                }
            }
            return openHelper
        }
}
