/*
 * Keeps realtime websocket subscriptions for the app and turns their events into changes to feed,
 * course, notification and chat state, or into local broadcasts. Up to two Pusher clients exist at
 * once: one built with the app's installation auth for the installation channel, and one built
 * with the signed-in user's auth for the user, space and presence channels. Public subscribe
 * methods create a client on first use. unSubscribe on the installation or user channel
 * disconnects and clears that client, so the next subscription builds a new one with the auth
 * headers current at that moment. resume and pause connect or disconnect both clients, and start
 * or stop a 30-second scheduled check that reconnects any client found DISCONNECTED.
 */
package com.syrino.android.presenters.network

import android.os.Bundle
import android.util.SparseArray
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.isEqualAny
import com.syrino.android.extensions.withPostId
import com.syrino.android.extensions.withSpaceId
import com.syrino.android.models.configs.Config
import com.syrino.android.models.constants.PusherChannel
import com.syrino.android.models.constants.SpaceType
import com.syrino.android.models.constants.SpaceTypeString
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.User
import com.syrino.android.models.global.AppModel
import com.syrino.android.presenters.AppConfig
import com.syrino.android.presenters.FeedManager
import com.syrino.android.presenters.NotificationManager
import com.syrino.android.presenters.utils.AuthUtil
import com.syrino.android.presenters.utils.BroadcastUtil
import com.syrino.android.presenters.utils.CourseHelper
import com.syrino.android.presenters.utils.JsonConverter
import com.syrino.android.presenters.utils.NetworkUtil
import com.syrino.android.views.fragments.content.PostDetailFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.Channel
import com.pusher.client.channel.PresenceChannelEventListener
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.channel.SubscriptionEventListener
import com.pusher.client.channel.User as PusherUser
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import com.pusher.client.util.HttpAuthorizer
import java.util.Observable
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * As a java.util.Observable, this object notifies its observers only when a chat message arrives
 * on the user channel through subscribeUserForChat.
 */
object PusherHandler : Observable()
{
    /**
     * Built with the app auth and used only for the INSTALLATION channel. It is null until the
     * first subscribeInstallation call and again after unSubscribe(INSTALLATION).
     */
    private var installationPusher: Pusher? = null
    /**
     * Shared by the user, space and presence channels and built with the user auth. Only
     * unSubscribe(USER) clears it, so unsubscribing space or presence keeps the client and its
     * connection.
     */
    private var generalPusher: Pusher? = null

    /**
     * Keyed by the PusherChannel constant, so a later bind for the same constant replaces the
     * stored channel.
     */
    private val channels: SparseArray<Channel> = SparseArray()
    /**
     * Written by connectionListener from the client's callbacks. It starts at DISCONNECTED until
     * the first state change arrives.
     */
    private var connectionState: ConnectionState = ConnectionState.DISCONNECTED
    /**
     * Replaced on every startConnectionCheck call. The old executor is shut down first, so at most
     * one check loop runs at a time.
     */
    private var connectionCheckExecutor: ScheduledThreadPoolExecutor? = null

    @JvmStatic
    fun resume()
    {
        // The scheduled check starts with zero delay, so reconnect runs again at once. It acts
        // only on clients whose state is still DISCONNECTED.
        reconnect()
        startConnectionCheck()
    }

    @JvmStatic
    fun pause()
    {
        // The clients are disconnected but not cleared, so resume can reconnect the same clients.
        // A null client is skipped.
        installationPusher?.disconnect()
        generalPusher?.disconnect()
        stopConnectionCheck()
    }

    @JvmStatic
    fun destroy()
    {
        Timber.d("Destroying PusherHandler")
        // unsubscribeAll ends with the user channel, which disconnects and clears generalPusher.
        // The installation step clears installationPusher, so both clients are null afterwards.
        unsubscribeAll()
        stopConnectionCheck()
    }

    @JvmStatic
    fun subscribeInstallation(listener: PrivateChannelEventListener)
    {
        // Only the "confirmed" event is bound to the caller's listener.
        subscribe(PusherChannel.INSTALLATION, listener, "confirmed")
    }

    @JvmStatic
    fun subscribePresence()
    {
        // Every callback of this listener is empty except onEvent, which only logs the event.
        subscribe(PusherChannel.PRESENCE, object : PresenceChannelEventListener
        {
            override fun onSubscriptionSucceeded(channelName: String) {}
            override fun onUsersInformationReceived(channelName: String, users: MutableSet<PusherUser>) {}
            override fun onAuthenticationFailure(message: String, e: Exception) {}
            override fun userSubscribed(channelName: String, user: PusherUser) {}
            override fun userUnsubscribed(channelName: String, user: PusherUser) {}

            override fun onEvent(event: PusherEvent)
            {
                val channelName = event.channelName
                val eventName = event.eventName
                val data = event.data

                Timber.d("PRESENCE { channelName=$channelName, eventName=$eventName, data=$data }")
            }
        }, "")
    }

    @JvmStatic
    fun subscribeUserForFeed()
    {
        //Subscribe to UserFeed
        subscribe(
            PusherChannel.USER, object : PrivateChannelEventListener
            {
                override fun onSubscriptionSucceeded(channelName: String) {}
                override fun onAuthenticationFailure(message: String, e: Exception) {}

                override fun onEvent(event: PusherEvent)
                {
                    //TODO: Clean this up into smaller methods.
                    val channelName = event.channelName
                    val eventName = event.eventName
                    val data = event.data

                    Timber.d("USER Feed { channelName='$channelName', eventName='$eventName', data='$data' }")

                    //Don't do anything if we are paused.
                    if (!MBApplication.isResumed()) return

                    //Don't do anything if we don't have an event name.
                    if (eventName == null) return

                    // There is no else branch, so an event name not listed here is dropped after
                    // logging. The names bound at the end of this call must match these branches
                    // for them to be reached.
                    when (eventName)
                    {
                        "feed_seen" ->
                        {
                            // The global last-seen ids are stored before checkFeedHasNewActivity
                            // runs for the same space. Spaces failing canReceiveFeedEvents are
                            // ignored.
                            val datum = JsonConverter.deserializeFeedUpdateData(data)
                            val spaceType = SpaceTypeString.toSpaceType(datum.spaceType)

                            if (canReceiveFeedEvents(datum.spaceId, spaceType))
                            {
                                FeedManager.updateGlobalLastSeenFeedIds(
                                    datum.spaceId,
                                    datum.lastSeenFeedIds
                                )
                                FeedManager.checkFeedHasNewActivity(datum.spaceId)
                            }
                        }

                        "past_due_subscriptions_updated" ->
                        {
                            // Both callbacks discard the outcome, so a failed refresh leaves the
                            // current user as it was.
                            User.current().refresh(
                                onCompleted = {},
                                onException = { }  // TODO Error handling
                            )
                        }

                        "events_seen" ->
                        {
                            val datum = JsonConverter.deserializeFeedUpdateData(data)
                            val spaceType = SpaceTypeString.toSpaceType(datum.spaceType)

                            if (canReceiveFeedEvents(datum.spaceId, spaceType))
                            {
                                // This is the counterpart of new_post on the space channel, which
                                // sets the same flag to true.
                                FeedManager.setHasNewEvents(datum.spaceId, false)
                            }
                        }

                        "toggle_coursework_available" ->
                        {
                            val feedUpdateData = JsonConverter.deserializeFeedUpdateData(data)

                            // Only isCurrentSpace is checked here, not canReceiveFeedEvents, so
                            // coursework changes in a member space that is not current are
                            // ignored.
                            if (isCurrentSpace(feedUpdateData.spaceId))
                            {
                                CourseHelper.setHasNewCoursework(feedUpdateData.spaceId, true)

                                // The fetch callbacks are empty. The two broadcasts below are sent
                                // after this call returns, not from onCompleted.
                                CourseHelper.fetchAllCourseData(
                                    null,
                                    spaceId = feedUpdateData.spaceId,
                                    onCompleted = { _, _, _ -> },
                                    onException = { ex -> }
                                )

                                BroadcastUtil.sendLocalBroadcast(
                                    "event:data:coursework_activity", Bundle().withSpaceId(feedUpdateData.spaceId))

                                BroadcastUtil.sendLocalBroadcast(
                                    "event:data:header_activity", Bundle().withSpaceId(feedUpdateData.spaceId))
                            }
                       }

                        "update_conversation_unread_count" ->
                        {
                            val unreadData = JsonConverter.deserializeNotificationUnreadCountMap(data)
                            // The total from the event replaces the stored count rather than
                            // adding to it.
                            AppModel.getInstance().unreadChatCount = unreadData.unreadTotalMessageCount
                            NotificationManager.broadcastNotificationUpdate()
                        }

                        "new_persistent_notification", "update_persistent_notification" ->
                        {
                            // New and updated notifications take the same path;
                            // addOrUpdateNotification handles both.
                            val notification = JsonConverter.deserializeNotificationDataMap(data)
                            NotificationManager.addOrUpdateNotification(notification)
                            NotificationManager.broadcastNotificationUpdate()
                        }
                    }
                }
            },
            "update_conversation_unread_count",
            "new_persistent_notification",
            "update_persistent_notification",
            "past_due_subscriptions_updated",
            "feed_seen",
            "events_seen",
            "toggle_coursework_available")

        //Subscribe to SpaceFeed
        subscribe(
            PusherChannel.SPACE, object : PrivateChannelEventListener
            {
                override fun onSubscriptionSucceeded(channelName: String) {}
                override fun onAuthenticationFailure(message: String, e: Exception) {}

                override fun onEvent(event: PusherEvent)
                {
                    val channelName = event.channelName
                    val eventName = event.eventName
                    val data = event.data

                    Timber.d("SPACE Feed { '$channelName', eventName='$eventName', data='$data' }")

                    // Unlike the user-feed listener, data is parsed before the paused check, so
                    // every event's data is read as feed-update data even when it is then dropped.
                    val feedUpdateData = JsonConverter.deserializeFeedUpdateData(data)
                    val spaceType = SpaceTypeString.toSpaceType(feedUpdateData.spaceType)

                    //Don't do anything if we are paused.
                    if (!MBApplication.isResumed()) return

                    when (eventName)
                    {
                        "feed_update" ->
                        {
                            if (canReceiveFeedEvents(feedUpdateData.spaceId, spaceType))
                            {
                                // For an allowed space that is not current, the activity check
                                // runs on the current community. Example: an event for member
                                // circle 42 while community 7 is current checks space 7.
                                val spaceId =
                                    if (isCurrentSpace(feedUpdateData.spaceId)) feedUpdateData.spaceId
                                    else Community.current().id

                                FeedManager.checkFeedHasNewActivity(spaceId)
                            }
                        }

                        "new_post" ->
                        {
                            // All four conditions must hold: the post is published, it is an
                            // event, someone else created it, and its space passes
                            // canReceiveFeedEvents. The space type is converted again with the
                            // same call as above.
                            if (feedUpdateData.status == "posted"
                                && feedUpdateData.postType == "event"
                                && feedUpdateData.creatorId != User.current().id
                                && canReceiveFeedEvents(feedUpdateData.spaceId, SpaceTypeString.toSpaceType(feedUpdateData.spaceType)))
                            {
                                FeedManager.setHasNewEvents(feedUpdateData.spaceId, true)
                                FeedManager.checkForLiveEvents(feedUpdateData.spaceId)
                            }
                        }

                        "update_post" ->
                        {
                            // The update is broadcast only while a post detail screen is shown;
                            // otherwise it is dropped.
                            if (FragmentNavigator.getCurrentFragment() is PostDetailFragment)
                            {
                                BroadcastUtil.sendLocalBroadcast(
                                    "event:data:post_update", Bundle().withPostId(feedUpdateData.postId))
                            }
                        }

                        "remove_post" ->
                        {
                            // The post is removed from the models whatever its space. Live events
                            // are checked again only when the removed post was an event.
                            AppModel.getInstance().removePostInModels(feedUpdateData.postId)
                            if (feedUpdateData.postType == "event")
                            {
                                FeedManager.checkForLiveEvents(feedUpdateData.spaceId)
                            }
                        }

                        "new_coursework" ->
                        {
                            // This has the same body as toggle_coursework_available on the user
                            // channel.
                            if (isCurrentSpace(feedUpdateData.spaceId))
                            {
                                CourseHelper.setHasNewCoursework(feedUpdateData.spaceId, true)

                                CourseHelper.fetchAllCourseData(
                                    null,
                                    spaceId = feedUpdateData.spaceId,
                                    onCompleted = { _, _, _ -> },
                                    onException = { ex -> }
                                )

                                BroadcastUtil.sendLocalBroadcast(
                                    "event:data:coursework_activity", Bundle().withSpaceId(feedUpdateData.spaceId))

                                BroadcastUtil.sendLocalBroadcast(
                                    "event:data:header_activity", Bundle().withSpaceId(feedUpdateData.spaceId))
                            }
                        }
                    }
                }
            },
            "feed_update",
            "new_post",
            "update_post",
            "remove_post",
            "new_coursework")
    }

    @JvmStatic
    fun subscribeUserForChat()
    {
        //Subscribe to UserChat
        subscribe(PusherChannel.USER, object : PrivateChannelEventListener
        {
            override fun onSubscriptionSucceeded(channelName: String) {}
            override fun onAuthenticationFailure(message: String, e: Exception) {}

            override fun onEvent(event: PusherEvent)
            {
                val channelName = event.channelName
                val eventName = event.eventName
                val data = event.data

                Timber.d("USER Chat: channelName='$channelName', eventName='$eventName', data='$data'")

                // Every event reaching this listener is parsed as a message; it is bound only to
                // "new_message".
                AppModel.getInstance().chat.addMessage(JsonConverter
                    .deserializeMessageData(data))

                // Observable.notifyObservers does nothing unless setChanged was called first, so
                // this order is required.
                setChanged()
                notifyObservers()
            }
        }, "new_message")
    }

    @JvmStatic
    fun unSubscribe(pusherChannel: Int)
    {
        if (pusherChannel == PusherChannel.INSTALLATION)
        {
            if (installationPusher != null)
            {
                // The channel name is read from AppConfig at call time, not from the subscribed
                // channel.
                Timber.d("Unsubscribing installation '${AppConfig.installationChannelName}'")
                installationPusher?.unsubscribe(AppConfig.installationChannelName)
            }
            else
            {
                Timber.d("Installation is null, no unsubscribe")
            }

            // Disconnected and cleared, so the next installation subscribe builds a new client
            // with a fresh app auth header.
            installationPusher?.disconnect()
            installationPusher = null
        }
        else if (generalPusher != null)
        {
            // User and community channel names are read at call time. This must therefore run
            // while the same user and community are still current, or a different name is
            // unsubscribed.
            when (pusherChannel)
            {
                PusherChannel.USER ->
                {
                    // With invalid user data, nothing is unsubscribed, but the client is still
                    // disconnected and cleared below.
                    if (User.current().isValid)
                    {
                        Timber.d("Unsubscribing User Channel '${User.current().channelName}'")
                        generalPusher?.unsubscribe(User.current().channelName)
                    }
                    else
                    {
                        Timber.e("User unsubscribe failed. User data was empty!")
                    }
                    // The client carries this user's auth header: the next user's subscriptions
                    // build a client of their own.
                    generalPusher?.disconnect()
                    generalPusher = null
                }

                PusherChannel.SPACE ->
                {
                    Timber.d("Unsubscribing Space Channel '${Community.current().channelName}'")
                    generalPusher?.unsubscribe(Community.current().channelName)
                }

                PusherChannel.PRESENCE ->
                {
                    Timber.d("Unsubscribing Presence Channel '${Community.current().presenceChannelName}'")
                    generalPusher?.unsubscribe(Community.current().presenceChannelName)
                }
            }
        }
        else
        {
            // With no general client, space, user and presence requests only log.
            Timber.d("Pusher is null, can't unsubscribe '${PusherChannel.toDebugString(pusherChannel)}'")
        }
    }

    private fun createPusher(appAuth: String): Pusher
    {
        // HttpAuthorizer posts to this endpoint for each private or presence subscription. It
        // sends the headers set below, so the auth value is fixed for this client's lifetime.
        val endpoint = "${Config.serverUrl}/pusher/auth"
        val authorizer = HttpAuthorizer(endpoint)

        val authHeader  = hashMapOf(
            "Authorization" to appAuth,
            "Accept" to "application/json",
            "User-Agent" to NetworkUtil.USER_AGENT_REST
        )

        authorizer.setHeaders(authHeader)

        // The Pusher host is a setting (R.string.pusher_host, pusher_port), this machine's stand-in.
        val options: PusherOptions = PusherOptions().setAuthorizer(authorizer)
            .setHost(MBApplication.getContext().getString(R.string.pusher_host))
            .setWsPort(MBApplication.getContext().getString(R.string.pusher_port).toInt()).setUseTLS(false)

        // The client connects as soon as it is built. ConnectionState.ALL makes connectionListener
        // receive every state change.
        val pusher = Pusher(Config.pusherAppKey, options)
        pusher.connect(connectionListener, ConnectionState.ALL)

        return pusher
    }

    private fun reconnect()
    {
        reconnectIfDisconnected(installationPusher)
        reconnectIfDisconnected(generalPusher)
    }

    private fun reconnectIfDisconnected(pusher: Pusher?)
    {
        pusher ?: return
        // Clients that are connecting, connected or reconnecting are left alone; only DISCONNECTED
        // triggers a connect.
        if (pusher.connection.state == ConnectionState.DISCONNECTED)
        {
            Timber.d("Reconnecting Pusher because it was disconnected")
            pusher.connect(connectionListener, ConnectionState.ALL)
        }
    }

    private fun startConnectionCheck()
    {
        Timber.d("Start scheduling check connection")

        //stop previous execution
        connectionCheckExecutor?.shutdownNow()

        //start the new execution
        connectionCheckExecutor = ScheduledThreadPoolExecutor(1)
        // The first run is immediate. Each later run starts 30 seconds after the previous one
        // finishes, on the executor's single thread rather than the main thread.
        connectionCheckExecutor?.scheduleWithFixedDelay(
            { reconnectOnSchedule() },
            0,
            30,
            TimeUnit.SECONDS
        )
    }

    private fun reconnectOnSchedule() {
        reconnect()
    }

    private fun stopConnectionCheck()
    {
        Timber.d("Stop scheduling check connection")
        // The field keeps the shut-down executor. A later startConnectionCheck replaces it.
        connectionCheckExecutor?.shutdownNow()
    }

    private val connectionListener = object : ConnectionEventListener
    {
        override fun onConnectionStateChange(change: ConnectionStateChange)
        {
            Timber.d("State changed to " + change.currentState + " from " + change.previousState)
            // The latest state is stored here from the client's callback.
            connectionState = change.currentState
        }

        override fun onError(message: String, code: String?, e: Exception?)
        {
            //TODO: figure out how to communicate this
            Timber.e(e, "There was a problem connecting! Message: '$message', ErrorCode: '$code'")
        }
    }

    private fun unsubscribeAll()
    {
        // The user channel goes last because its step clears generalPusher. Space and presence
        // placed after it would only log that the client is null.
        unSubscribe(PusherChannel.SPACE)
        unSubscribe(PusherChannel.INSTALLATION)
        unSubscribe(PusherChannel.PRESENCE)
        unSubscribe(PusherChannel.USER)
    }

    /**
     * Only IllegalArgumentException is caught and logged here; other exceptions propagate to the
     * caller.
     */
    private fun subscribe(pusherChannel: Int, listener: SubscriptionEventListener, vararg eventNames: String)
    {
        try
        {
            if (pusherChannel == PusherChannel.INSTALLATION)
            {
                if (installationPusher == null)
                {
                    // The app auth is read once, when the client is first needed.
                    installationPusher = createPusher(AuthUtil.getAppAuth())
                }

                // The cast holds because the installation channel is subscribed only through
                // subscribeInstallation, which takes a PrivateChannelEventListener.
                val info = installationPusher!!.subscribePrivate(
                    AppConfig.installationChannelName, listener as PrivateChannelEventListener,
                    *eventNames)

                // The installation channel is recorded and its events are bound to the same
                // listener.
                bindChannel(info, pusherChannel, listener, *eventNames)
            }
            else
            {
                // The user auth header is captured once, when this client is built; the user
                // channel's unSubscribe drops the client.
                if (generalPusher == null)
                {
                    generalPusher = createPusher(AuthUtil.getUserAuth())
                }

                when (pusherChannel)
                {
                    PusherChannel.SPACE ->
                    {
                        val channel = try
                        {
                            // On failure, the current community's channel is unsubscribed and
                            // subscribed once more. No further retry is made.
                            generalPusher?.subscribePrivate(Community.current().channelName)

                        } catch (e: Exception)
                        {
                            Timber.w(e)

                            generalPusher?.unsubscribe(Community.current().channelName)
                            generalPusher?.subscribePrivate(Community.current().channelName)
                        }

                        // This subscribePrivate call takes no listener, so the events reach the
                        // listener only through bindChannel.
                        bindChannel(channel!!, PusherChannel.SPACE, listener, *eventNames)
                    }

                    PusherChannel.USER ->
                    {
                        // Feed and chat both listen on the user channel: the second subscribe
                        // binds its events to the channel the first one made.
                        val channel = try
                        {
                            generalPusher?.subscribePrivate(User.current().channelName)

                        } catch (e: Exception)
                        {
                            generalPusher?.getPrivateChannel(User.current().channelName)
                        }

                        bindChannel(channel!!, PusherChannel.USER, listener, *eventNames)
                    }

                    PusherChannel.PRESENCE ->
                    {
                        // Presence has no retry. A failure that throws IllegalArgumentException is
                        // logged by the outer catch.
                        val channel = generalPusher?.subscribePresence(
                            Community.current().presenceChannelName
                        )

                        bindChannel(channel!!, PusherChannel.PRESENCE, listener, *eventNames)
                    }
                }
            }
        }
        catch (e: IllegalArgumentException)
        {
            Timber.e(
                "Failed subscribing to channel ${PusherChannel.toDebugString(
                    pusherChannel
                )}, for events: ${eventNames.joinToString(", ")}:\n${e.message}"
            )
        }
    }

    private fun bindChannel(channel: Channel, pusherChannel: Int, listener: SubscriptionEventListener, vararg eventNames: String)
    {
        // Keyed by channel number; feed and chat share the user channel.
        channels.put(pusherChannel, channel)

        // Each named event on this channel is delivered to the same listener.
        eventNames.forEach {
            channel.bind(it, listener)
        }
    }

    /**
     * The current space always qualifies. Any other space qualifies only when it is a circle or a
     * course and the user is a member of it.
     */
    private fun canReceiveFeedEvents(spaceId: Long, @SpaceType spaceType: Int): Boolean
    {
        // Only circles and courses count as spaces the user can join.
        val isJoinableSpace = spaceType.isEqualAny(SpaceType.CIRCLE, SpaceType.COURSE)

        // Example: for course 12, where the user is a member, while community 7 is current, this
        // is true and the event qualifies. For circle 12 without membership it qualifies only if
        // 12 is current.
        val iAmInSpace = User.current().isMemberOf(spaceId, spaceType)

        // && binds tighter than ||, so membership matters only for spaces that are not current.
        return (isCurrentSpace(spaceId) || isJoinableSpace && iAmInSpace)
    }

    private fun isCurrentSpace(spaceId: Long): Boolean
    {
        // A space is current when it is the current community, or when it is the space of the
        // fragment now shown. Example: community 7 with a course fragment for space 12 open makes
        // both 7 and 12 current.
        return spaceId == Community.current().id
                || FragmentNavigator.getCurrentFragment().spaceInfoFromModel.spaceId == spaceId
    }
}
