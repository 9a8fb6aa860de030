/*
 * Keeps the member's notifications in memory, keyed by id, and tells the rest of the app about
 * changes through a local broadcast that carries the unread count. fetch replaces the whole map
 * with the server's list and then broadcasts. addOrUpdateNotification changes one entry but does
 * not broadcast, so a caller that adds must then call broadcastNotificationUpdate for listeners to
 * see the new count.
 */
package com.syrino.android.presenters

import android.os.Bundle
import com.google.gson.reflect.TypeToken
import com.syrino.android.models.json.data.ListData
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.BroadcastUtil
import com.syrino.android.presenters.utils.SubscriptionHandler
import timber.log.Timber

/**
 * The member's notifications: fetched from the server and kept up to date by Pusher; every
 * change is broadcast (`event:data:notifications_update`, with the unread count).
 */
object NotificationManager
{
    // Insertion-ordered: a new id is added after the existing ones, and putting a known id
    // replaces its value but keeps its place.
    private val notifications = LinkedHashMap<String, Map<String, Any?>>()

    // Only an is_read of exactly true counts as read, so a missing, null or false value is unread;
    // entries with true, false and no is_read give 2.
    @JvmStatic
    val unreadCount: Int
        get() = notifications.values.count { it["is_read"] != true }

    @JvmStatic
    fun fetch(handler: SubscriptionHandler, onSuccess: MNAction, onError: MNConsumer<CommandError>)
    {
        val type = TypeToken.getParameterized(ListData::class.java, Map::class.java).type
        NetworkPresenter.request(handler, "GET", "notifications", null, type,
                                 MNConsumer<ListData<Map<String, Any?>>> { list ->
                                     notifications.clear()
                                     // The map was just cleared, so entries missing from the
                                     // server's list are dropped, and items without an id are
                                     // skipped.
                                     list.items.forEach { addOrUpdateNotification(it) }
                                     // Listeners get the new count before onSuccess runs; on
                                     // failure the map and the last broadcast stay as they were.
                                     broadcastNotificationUpdate()
                                     MNCallback.safeInvoke(onSuccess)
                                 },
                                 MNConsumer { error ->
                                     Timber.w("Notification fetch failed: ${error.message}")
                                     MNCallback.safeInvoke(onError, error)
                                 })
    }

    /** A notification from Pusher: a new one goes first, a known one (same id) is replaced. */
    @JvmStatic
    fun addOrUpdateNotification(notification: Map<String, Any?>)
    {
        // An id of any type is keyed by its string form; a notification without one is ignored.
        val id = notification["id"]?.toString() ?: return
        notifications[id] = notification
    }

    @JvmStatic
    fun broadcastNotificationUpdate()
    {
        BroadcastUtil.sendLocalBroadcast("event:data:notifications_update",
                                         Bundle().apply { putInt("Key::unread_count", unreadCount) })
    }
}
