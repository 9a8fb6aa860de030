package com.syrino.android.models.utils

import android.content.SharedPreferences

/** Reads and writes the app's preferences file (the same one SharedPrefUtil uses). */
object SharedPrefs
{
    private val prefs: SharedPreferences get() = SharedPrefsProvider()

    @JvmStatic
    fun readString(key: String): String? = prefs.getString(key, null)

    /** Makes the edits and writes them at once. */
    @JvmStatic
    fun commit(edits: SharedPreferences.Editor.() -> Unit)
    {
        prefs.edit().apply(edits).commit()
    }
}
