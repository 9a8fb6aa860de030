/*
 * All reading and writing goes through one Gson instance. fromJson lets parse errors through to
 * its caller, while each deserialize method goes through read, which turns null input, empty text
 * or unreadable JSON into a fresh empty object of the asked type. The serialize methods write
 * Gson's plain JSON of the given list.
 */
package com.syrino.android.presenters.utils

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.syrino.android.models.json.body.ContactBody
import com.syrino.android.models.json.data.FeedData
import com.syrino.android.models.json.data.FeedUpdateData
import com.syrino.android.models.json.data.MessageData
import com.syrino.android.models.json.data.NotificationUnreadCountData
import com.syrino.android.models.json.data.webui.JSConfirmDialogData
import com.syrino.android.models.json.data.webui.JSHeaderButtonData
import com.syrino.android.models.json.data.webui.JSMultiItemMenuData
import com.syrino.android.models.json.data.webui.JSRtaCalendarData
import com.syrino.android.models.json.data.webui.JSReturnToAppData
import com.syrino.android.models.json.data.webui.JSToastData
import timber.log.Timber
import java.lang.reflect.Type

/**
 * The app's JSON (Gson, as everywhere in the app): requests and answers of the backend, realtime
 * events, web page calls and the stored caches. The typed readers give an empty value, never null,
 * for text they can't read.
 */
object JsonConverter
{
    private val gson = Gson()

    // A null value is written as "null".
    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    /** Reads the JSON as [type]; throws JsonParseException when it isn't that. */
    @JvmStatic
    fun <T> fromJson(json: String, type: Type): T = gson.fromJson(json, type)

    private fun <T> read(json: String?, type: Type, empty: () -> T): T =
        try
        {
            // Null input becomes "", for which Gson returns null, so null and empty text both end
            // in empty(). Only JsonParseException, which includes syntax errors, is caught; other
            // exceptions reach the caller.
            gson.fromJson<T>(json ?: "", type) ?: empty()
        }
        catch (e: JsonParseException)
        {
            Timber.w(e, "Could not read %s", type)
            empty()
        }

    // The anonymous TypeToken subclass keeps List<FeedData> at runtime, so Gson builds FeedData
    // items rather than maps.
    @JvmStatic
    fun deserializeFeedData(json: String?): List<FeedData> =
        read(json, object : TypeToken<List<FeedData>>() {}.type) { emptyList() }

    /** The feed cache's JSON, which deserializeFeedData reads back. */
    @JvmStatic
    fun serializeFeedData(items: List<FeedData>): String = gson.toJson(items)

    @JvmStatic
    fun deserializeFeedUpdateData(json: String?): FeedUpdateData = read(json, FeedUpdateData::class.java) { FeedUpdateData() }

    @JvmStatic
    fun deserializeNotificationUnreadCountMap(json: String?): NotificationUnreadCountData =
        read(json, NotificationUnreadCountData::class.java) { NotificationUnreadCountData() }

    // Values get Gson's default types: {"count": 3} gives 3.0 as a Double, and nested objects
    // become maps.
    @JvmStatic
    fun deserializeNotificationDataMap(json: String?): Map<String, Any?> =
        read(json, object : TypeToken<Map<String, Any?>>() {}.type) { emptyMap() }

    @JvmStatic
    fun deserializeMessageData(json: String?): MessageData = read(json, MessageData::class.java) { MessageData() }

    @JvmStatic
    fun deserializeToastData(json: String?): JSToastData = read(json, JSToastData::class.java) { JSToastData() }

    @JvmStatic
    fun deserializeDialogData(json: String?): JSConfirmDialogData = read(json, JSConfirmDialogData::class.java) { JSConfirmDialogData() }

    @JvmStatic
    fun deserializeMultiItemMenuData(json: String?): JSMultiItemMenuData = read(json, JSMultiItemMenuData::class.java) { JSMultiItemMenuData() }

    @JvmStatic
    fun deserializeHeaderButtonData(json: String?): JSHeaderButtonData = read(json, JSHeaderButtonData::class.java) { JSHeaderButtonData() }

    @JvmStatic
    fun deserializeReturnToAppData(json: String?): JSReturnToAppData = read(json, JSReturnToAppData::class.java) { JSReturnToAppData() }

    @JvmStatic
    fun deserializeRtaCalendarData(json: String?): JSRtaCalendarData = read(json, JSRtaCalendarData::class.java) { JSRtaCalendarData() }

    @JvmStatic
    fun serializePhoneContacts(contacts: List<ContactBody>): String = gson.toJson(contacts)
}
