/*
 * Reads and writes single boolean and string settings in one private SharedPreferences file named
 * app_prefs, and each write is stored asynchronously through apply().
 */
package com.cytelix.module.common

import android.content.Context

/**
 * The app's key-value settings, kept in one SharedPreferences file.
 */
object PrefUtils {
    private fun prefs(context: Context) = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    fun getBoolean(context: Context, key: String, def: Boolean): Boolean = prefs(context).getBoolean(key, def)

    fun putBoolean(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    fun getString(context: Context, key: String, def: String?): String? = prefs(context).getString(key, def)

    fun putString(context: Context, key: String, value: String?) {
        // Writing a null value removes the key, so a later getString returns def.
        prefs(context).edit().putString(key, value).apply()
    }
}
