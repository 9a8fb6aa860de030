/*
 * Static helpers for Java callers: setting fragment arguments, reading a map with a default, and
 * building a map or a list in one call.
 */
package com.syrino.android.presenters.utils

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.syrino.android.presenters.callbacks.MNConsumer
import java.io.Serializable

/** Small helpers for what Java callers can't write in one line. */
object HackUtil
{
    @JvmStatic
    fun attachFragmentArg(fragment: Fragment, key: String, value: Any?)
    {
        val args = fragment.arguments ?: Bundle().also { fragment.arguments = it }
        // Parcelable is tried first and anything else is cast to Serializable, so a value that is
        // neither throws ClassCastException, while null is stored as a null entry.
        when (value)
        {
            is Parcelable -> args.putParcelable(key, value)
            else -> args.putSerializable(key, value as Serializable?)
        }
    }

    @JvmStatic
    fun attachFragmentArgs(fragment: Fragment, args: Map<String, Any?>)
    {
        args.forEach { (key, value) -> attachFragmentArg(fragment, key, value) }
    }

    // A key mapped to null also yields defaultValue.
    @JvmStatic
    fun <K, V> getOrDefault(map: Map<K, V>, key: K, defaultValue: V): V = map[key] ?: defaultValue

    @JvmStatic
    fun <T> forEach(items: Iterable<T>, action: MNConsumer<T>)
    {
        for (item in items) action.accept(item)
    }

    @JvmStatic
    fun <K, V> createMap(key: K, value: V): MutableMap<K, V> = mutableMapOf(key to value)

    @JvmStatic
    fun <T> createList(vararg items: T): MutableList<T> = mutableListOf(*items)
}
