package com.syrino.android.models.json.data

import com.google.gson.Gson
import com.google.gson.JsonParseException
import timber.log.Timber

/**
 * A JSON payload that can tell whether it carries anything.
 */
interface JsonData
{
    val isEmpty: Boolean
}

private val gson = Gson()

/**
 * Parses the JSON into the given class; malformed JSON gives null.
 */
fun <T> deserializeInto(json: String?, type: Class<T>): T? =
    try
    {
        gson.fromJson(json, type)
    }
    catch (e: JsonParseException)
    {
        Timber.w(e, "Could not parse %s", type.simpleName)
        null
    }

fun JsonData?.isNullOrEmpty(): Boolean = this == null || isEmpty

/**
 * Runs the action on the data only when it is there and not empty.
 */
inline fun <T : JsonData> T?.doIfValid(action: T.() -> Unit)
{
    if (this != null && !isEmpty) action()
}
