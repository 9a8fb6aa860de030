/*
 * Each instance passes every SharedPreferences call to the app's private file, opened through the
 * application context when the instance is built.
 */
package com.syrino.android.models.utils

import android.content.Context
import android.content.SharedPreferences
import com.syrino.android.contexts.MBApplication

/** The app's one preferences file. */
class SharedPrefsProvider : SharedPreferences by
    MBApplication.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
{
    companion object
    {
        // Renaming the file leaves values saved earlier behind in the old one.
        const val FILE_NAME = "syrino_prefs"
    }
}
