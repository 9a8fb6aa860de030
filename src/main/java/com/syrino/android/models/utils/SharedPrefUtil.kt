/*
 * Wraps one SharedPreferences instance with typed, logged reads and writes keyed by string.
 * SharedPrefsProvider creates the instance on first use, and every method shares it. Each write
 * goes through edit() and apply(), so it is queued rather than finished when the call returns.
 * Getters fall back to the DEFAULT_ constants when a key is absent, and getId migrates ids stored
 * as Int to Long.
 */
package com.syrino.android.models.utils

import android.content.SharedPreferences

import com.syrino.android.R
import com.syrino.android.presenters.utils.HackUtil

import timber.log.Timber

object SharedPrefUtil
{
    // These are the fallbacks used when a key is missing; the numeric ones are -1, so a stored -1
    // cannot be told apart from an absent key.
    const val DEFAULT_STRING = ""
    const val DEFAULT_BOOL = false
    const val DEFAULT_INT = -1
    const val DEFAULT_LONG = -1L

    private val sPrefs: SharedPreferences by lazy { SharedPrefsProvider() }

    @JvmStatic
    fun removeValue(key: String)
    {
        // Skips both the edit and the log line when the key is absent.
        if(!contains(key)) return
        Timber.d("Removing Key: $key")
        sPrefs.edit().remove(key).apply()
    }

    @JvmStatic
    fun contains(key: String): Boolean
    {
        return sPrefs.contains(key)
    }

    @JvmStatic
    val allKeys: ArrayList<String> get() = ArrayList(sPrefs.all.keys)

    // Looks the key up in a snapshot of all entries with null as the fallback, so the result may
    // be any stored type.
    @JvmStatic
    fun getValue(key: String?): Any? = HackUtil.getOrDefault(sPrefs.all, key, null)

    @JvmStatic
    @JvmOverloads
    fun getBoolean(key: String, defaultValue: Boolean = DEFAULT_BOOL): Boolean = sPrefs.getBoolean(key, defaultValue)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean)
    {
        Timber.d("Writing Boolean: [%s] to Key: %s", value, key)
        sPrefs.edit().putBoolean(key, value).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun getInteger(key: String, defaultValue: Int = DEFAULT_INT): Int = sPrefs.getInt(key, defaultValue)

    @JvmStatic
    fun putInteger(key: String, value: Int)
    {
        Timber.d("Writing Integer: $value to Key: $key")
        sPrefs.edit().putInt(key, value).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun getLong(key: String, defaultValue: Long = DEFAULT_LONG): Long = sPrefs.getLong(key, defaultValue)

    @JvmStatic
    fun putLong(key: String, value: Long)
    {
        Timber.d("Writing Long: $value to Key: $key")
        sPrefs.edit().putLong(key, value).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun getString(key: String, defaultValue: String = DEFAULT_STRING): String = sPrefs.getString(key, defaultValue) ?: defaultValue

    @JvmStatic
    fun putString(key: String, value: String)
    {
        Timber.d("Writing String: ${StringUtil.truncateTextWithEllipsis(value, 32)} to Key: $key")
        sPrefs.edit().putString(key, value).apply()
    }

    @JvmStatic
    fun getStringSet(key: String, defaultSet: HashSet<String>): Set<String>
    {
        return sPrefs.getStringSet(key, defaultSet) ?: defaultSet
    }

    @JvmStatic
    fun addStringSetEntry(key: String, value: String)
    {
        // Works on a copy of the stored set, then removes and rewrites the key; for example stored
        // {a} plus b writes {a, b}, while adding a again still rewrites {a}.
        val stringSet = HashSet<String>(getStringSet(key, HashSet()))
        removeValue(key)
        stringSet += value
        sPrefs.edit().putStringSet(key, stringSet).apply()
    }

    @JvmStatic
    fun hasStringSetEntry(key: String, value: String): Boolean
    {
        return getStringSet(key, HashSet()).contains(value)
    }

    @JvmStatic
    fun getId(key: String): Long
    {
        return try
        {
            // Reading a key stored as an Int with getLong throws ClassCastException, handled
            // below.
            sPrefs.getLong(key, DEFAULT_LONG)
        }
        catch (e: ClassCastException)
        {
            // The id was stored as an Int; read it as such and store it again as a Long
            val id = sPrefs.getInt(key, DEFAULT_INT).toLong()
            // For example a stored Int 42 returns 42L and is rewritten as a Long, so the next call
            // takes the plain path.
            putLong(key, id)
            return id
        }
    }

    /**
     * Removes preference keys that are no longer used.
     */
    @JvmStatic
    fun deprecateUnusedFields()
    {
        removeValue("pref_bug_reporters")
        removeValue("pref_bug_email")
        removeValue("pref_sent_gcm_token_${StringUtil.getString(R.string.fcm_sender_id)}")
        removeValue("pref_user_data_v3")
    }
}
