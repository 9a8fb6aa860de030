package com.syrino.android.presenters.utils

import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * The app's JSON (Gson, as everywhere in the app): requests and answers of the backend, realtime
 * events, web page calls and the stored caches.
 */
object JsonConverter
{
    private val gson = Gson()

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    /** Reads the JSON as [type]; throws JsonParseException when it isn't that. */
    @JvmStatic
    fun <T> fromJson(json: String, type: Type): T = gson.fromJson(json, type)
}
