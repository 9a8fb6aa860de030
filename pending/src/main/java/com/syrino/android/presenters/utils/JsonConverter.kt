package com.syrino.android.presenters.utils

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.syrino.android.models.json.body.ContactBody
import com.syrino.android.models.json.data.FeedData
import com.syrino.android.models.json.data.FeedUpdateData
import com.syrino.android.models.json.data.MessageData
import com.syrino.android.models.json.data.NotificationData
import com.syrino.android.models.json.data.NotificationUnreadCountData
import com.syrino.android.models.json.data.RtaCalendarData
import com.syrino.android.models.json.data.webui.JSConfirmDialogData
import com.syrino.android.models.json.data.webui.JSHeaderButtonData
import com.syrino.android.models.json.data.webui.JSMultiItemMenuData
import com.syrino.android.models.json.data.webui.JSReturnToAppData
import com.syrino.android.models.json.data.webui.JSToastData
import timber.log.Timber
import java.lang.reflect.Type

/**
 * The JSON of realtime events, web page calls and the feed cache, read into the app's data classes
 * (Gson, as everywhere in the app). Text that can't be read gives an empty value, never null.
 */
object JsonConverter
{
    private val gson = Gson()

    private fun <T> read(json: String?, type: Type, empty: () -> T): T =
        try
        {
            gson.fromJson<T>(json ?: "", type) ?: empty()
        }
        catch (e: JsonParseException)
        {
            Timber.w(e, "Could not read %s", type)
            empty()
        }

    @JvmStatic
    fun deserializeFeedData(json: String?): List<FeedData> =
        read(json, object : TypeToken<List<FeedData>>() {}.type) { emptyList() }

    /** The feed cache's JSON; deserializeFeedData reads it back. */
    @JvmStatic
    fun serializeFeedData(items: List<FeedData>): String = gson.toJson(items)

    @JvmStatic
    fun deserializeFeedUpdateData(json: String?): FeedUpdateData = read(json, FeedUpdateData::class.java) { FeedUpdateData() }

    @JvmStatic
    fun deserializeNotificationUnreadCountMap(json: String?): NotificationUnreadCountData =
        read(json, NotificationUnreadCountData::class.java) { NotificationUnreadCountData() }

    @JvmStatic
    fun deserializeNotificationDataMap(json: String?): NotificationData = read(json, NotificationData::class.java) { NotificationData() }

    @JvmStatic
    fun deserializeMessageData(json: String?): MessageData = read(json, MessageData::class.java) { MessageData() }

    @JvmStatic
    fun deserializeRtaCalendarData(json: String?): RtaCalendarData = read(json, RtaCalendarData::class.java) { RtaCalendarData() }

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
    fun serializePhoneContacts(contacts: List<ContactBody>): String = gson.toJson(contacts)
}
