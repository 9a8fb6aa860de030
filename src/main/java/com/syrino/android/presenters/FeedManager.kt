/*
 * Keeps per-Space feed and event state in memory and answers whether a Space's header should show
 * new activity. Top feed IDs fetched from the server, the IDs the user last saw, and the IDs on
 * screen are stored per Space ID, and hasLocalNewActivity and hasGlobalNewActivity compare two of
 * these lists through hasNewActivityBetween. Network callbacks write these maps and then send
 * local broadcasts such as header_activity and feed_update, so observers re-read the state.
 * Live-event checks share one pending flag and keep the first upcoming event per Space, while a
 * separate set records Spaces with unseen new events.
 */
package com.syrino.android.presenters

import android.os.Bundle
import androidx.collection.LongSparseArray
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.toDebugString
import com.syrino.android.extensions.withSpaceId
import com.syrino.android.models.constants.SpaceType
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.Event
import com.syrino.android.models.data.FeedCache
import com.syrino.android.models.data.FeedsContainer
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.User
import com.syrino.android.models.global.AppModel
import com.syrino.android.models.json.data.EventData
import com.syrino.android.models.json.data.EventInstanceData
import com.syrino.android.models.json.data.FeedData
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.json.data.space.CircleData
import com.syrino.android.models.utils.LongArraySet
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.observers.HeaderActivityToggleObserver
import com.syrino.android.presenters.observers.LegacyHeaderActivityToggleObserver
import com.syrino.android.presenters.time.Duration
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.presenters.utils.BroadcastUtil
import com.syrino.android.views.component.headers.FixedTitleHeaderComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.MBFragment
import kotlin.math.min
import timber.log.Timber

/**
 * Tracks the top feed IDs of Spaces locally and remotely to tell when a Space's feed has new
 * activity, and tracks live and new events per Space.
 */
object FeedManager
{
    // Holds the feed most recently fetched by checkFeedHasNewActivity for a Space other than the
    // current Community; each such fetch replaces it, and it starts with an empty item list.
    @JvmStatic
    var subspaceFeed = FeedCache(-1, listOf())
        private set

    // IDs the user last saw per Space, taken from server models through
    // updateGlobalLastSeenFeedIds or from the displayed feed; hasGlobalNewActivity compares them
    // against globalTopFeedIds.
    private val globalLastSeenFeedIds = LongSparseArray<List<String>>()
    private val displayedLatestFeedIds = LongSparseArray<List<String>>()
    // Newest remote top feed IDs per Space; this is the "new" side of both activity checks, and
    // fetchMissingSpaceData uses a missing key to decide whether to fetch.
    private val globalTopFeedIds = LongSparseArray<List<String>>()
    // IDs currently on screen per Space; hasLocalNewActivity compares them against
    // globalTopFeedIds.
    private val displayedUnfilteredFeedIds = LongSparseArray<List<String>>()
    // First upcoming event per Space from the last successful live-event check; a Space with no
    // entry reads as not live.
    private val liveEvents = LongSparseArray<Event>()
    private val spacesWithNewEvents = LongArraySet()
    // One flag for all Spaces, so a pending check for one Space also throttles checks for any
    // other Space until its response or failure arrives.
    private var liveEventCheckPending = false

    @JvmStatic
    fun reset()
    {
        // Only the four feed-ID maps are cleared; liveEvents, spacesWithNewEvents and subspaceFeed
        // keep their contents.
        globalLastSeenFeedIds.clear()
        displayedLatestFeedIds.clear()
        globalTopFeedIds.clear()
        displayedUnfilteredFeedIds.clear()
    }

    @JvmStatic
    fun trackFetchedLatestFeed(
        spaceId: Long,
        feedItems: List<FeedData>)
    {
        // Only the first two item IDs are kept, so hasNewActivityBetween never compares more than
        // two positions.
        val topFeedIds = toTopFeedIds(feedItems)
        Timber.d("Putting global top feed IDs for Space %s: %s", spaceId, topFeedIds.toDebugString())
        globalTopFeedIds.put(spaceId, topFeedIds)
    }

    @JvmStatic
    fun trackDisplayedUnfilteredFeed(spaceId: Long, feedsContainer: FeedsContainer)
    {
        val feedIds = feedIdsFromContainer(feedsContainer)
        // Last-seen IDs are not updated here, so hasGlobalNewActivity can still report activity
        // after an unfiltered feed is shown.
        displayedUnfilteredFeedIds.put(spaceId, feedIds)
        displayedLatestFeedIds.put(spaceId, feedIds)
    }

    @JvmStatic
    fun trackDisplayedLatestFeed(spaceId: Long, feedsContainer: FeedsContainer)
    {
        val feedIds = feedIdsFromContainer(feedsContainer)
        Timber.d("Tracking display latest feed for Space %s: %s", spaceId, feedIds.toDebugString())
        // Writing the same list to all four maps makes both activity checks return false for this
        // Space until newer top IDs arrive.
        displayedLatestFeedIds.put(spaceId, feedIds)
        globalLastSeenFeedIds.put(spaceId, feedIds)
        displayedUnfilteredFeedIds.put(spaceId, feedIds)
        globalTopFeedIds.put(spaceId, feedIds)
        // The server is told what was seen; on success the IDs are stored again and broadcasts are
        // sent.
        updateLastSeenFeedIds(spaceId, feedIds)
    }

    @JvmStatic
    fun setupFeedActivityListeners(
        spaceId: Long,
        fragment: MBFragment,
        titleComponent: TitleComponent)
    {
        fragment.addBroadcastObserver(HeaderActivityToggleObserver(titleComponent, spaceId, fragment))
        // Sets the indicator once right away, so the header shows the current state before any
        // header_activity broadcast reaches the observer.
        if (HeaderActivityToggleObserver.shouldUpdateIndicator(spaceId, fragment))
        {
            val model = titleComponent.model
            model.getLeftItem("ID:Primary_Left_Action")
                ?.setCoachmarkShown(HeaderActivityToggleObserver.hasNewActivity(spaceId, fragment))
            model.markDirty()
        }
        // Runs after the observer is registered, so the broadcasts sent by the delayed fetch are
        // received.
        scheduleActivityCheck(fragment)
    }

    @Deprecated("Legacy Only")
    @JvmStatic
    fun setupFeedActivityListeners(
        spaceId: Long,
        fragment: MBFragment,
        titleComponent: FixedTitleHeaderComponent)
    {
        fragment.addBroadcastObserver(LegacyHeaderActivityToggleObserver(titleComponent, spaceId, fragment))
        // Same flow as the non-legacy overload, except that a null model skips the update through
        // the safe calls.
        if (HeaderActivityToggleObserver.shouldUpdateIndicator(spaceId, fragment))
        {
            titleComponent.model
                ?.setShouldShowLeftButtonIndicator(
                    HeaderActivityToggleObserver.hasNewActivity(spaceId, fragment))
                ?.markDirty()
        }
        scheduleActivityCheck(fragment)
    }

    @JvmStatic
    fun checkFeedHasNewActivity(spaceId: Long)
    {
        // The current Community asks for 10 items, because its items also fill the cached global
        // feed; other Spaces ask for 2, which is enough for the top IDs. Fetch errors are dropped.
        val wantsGlobalFeed = spaceId == Community.current().id
        NetworkPresenter.getSpaceFeed(
            MBApplication.getMainActivity(),
            spaceId,
            { feed: ListData<FeedData> ->
                onTopFeedFetched(spaceId, wantsGlobalFeed, feed)
            },
            { ignoreFeedError(it) },
            if (wantsGlobalFeed) 10 else 2,
            null,
            null,
            null)
    }

    private fun onTopFeedFetched(
        spaceId: Long,
        wantsGlobalFeed: Boolean,
        feed: ListData<FeedData>)
    {
        trackFetchedLatestFeed(spaceId, feed.items)

        if (wantsGlobalFeed)
        {
            // Community items go into the AppModel feed cache and a notification broadcast with
            // update_view set asks views to refresh.
            AppModel.getInstance().feeds.cacheFeeds(feed.items)
            val bundle = Bundle()
            bundle.putBoolean("Key::update_view", true)
            BroadcastUtil.sendLocalBroadcast("event:data:notification", bundle)
        }
        else subspaceFeed = FeedCache(spaceId, feed.items)

        // Both broadcasts are sent for every Space, after the maps are updated, so observers read
        // the new top IDs.
        BroadcastUtil.sendLocalBroadcast("event:data:feed_update", Bundle().withSpaceId(spaceId))
        BroadcastUtil.sendLocalBroadcast("event:data:header_activity", Bundle().withSpaceId(spaceId))
    }

    @JvmStatic
    fun hasLocalNewActivity(spaceId: Long): Boolean
    {
        Timber.d("Checking for LOCAL activity for %s", spaceId)
        // Returns false when either list is missing, for example before the first fetch or display
        // for this Space.
        return hasNewActivityBetween(displayedUnfilteredFeedIds[spaceId], globalTopFeedIds[spaceId])
    }

    @JvmStatic
    fun hasGlobalNewActivity(spaceId: Long): Boolean
    {
        Timber.d("Checking for GLOBAL activity for %s", spaceId)
        return hasNewActivityBetween(globalLastSeenFeedIds[spaceId], globalTopFeedIds[spaceId])
    }

    @JvmStatic
    fun updateGlobalLastSeenFeedIds(spaceInfo: SpaceInfo)
    {
        updateGlobalLastSeenFeedIds(spaceInfo.spaceId, spaceInfo.lastSeenFeedIds)
    }

    @JvmStatic
    fun updateGlobalLastSeenFeedIds(circleData: CircleData)
    {
        updateGlobalLastSeenFeedIds(circleData.id, circleData.lastSeenFeedIds)
    }

    @JvmStatic
    fun updateGlobalLastSeenFeedIds(user: User)
    {
        updateGlobalLastSeenFeedIds(Community.current().id, user.lastSeenFeedIds)
    }

    @JvmStatic
    fun updateGlobalLastSeenFeedIds(spaceId: Long, feedSeenIds: List<String>)
    {
        Timber.d("Putting global last seen feed IDs for Space %s: %s", spaceId, feedSeenIds.toDebugString())
        // The list is stored as given, with no limit to two IDs.
        globalLastSeenFeedIds.put(spaceId, feedSeenIds)
    }

    @JvmStatic
    @JvmOverloads
    fun checkForLiveEvents(
        spaceId: Long,
        bypassThrottle: Boolean = false,
        onSuccess: MNAction = MNAction { noOp() },
        onFailure: MNConsumer<CommandError> = MNConsumer { ignoreLiveEventError(it) })
    {
        // When the feature is disabled or a throttled check is already pending, onSuccess runs at
        // once and liveEvents is left unchanged.
        if (!Community.current().isFeatureEnabled(103) ||
            (liveEventCheckPending && !bypassThrottle))
        {
            return onSuccess.run()
        }
        liveEventCheckPending = true

        // Throttled checks wait AppConfig.liveEventCheckThrottle seconds before fetching; bypassed
        // checks fetch on the next run with zero delay.
        val delay = if (bypassThrottle) 0L else
        {
            Duration.secondsToMilliseconds(AppConfig.liveEventCheckThrottle)
        }

        AppUtil.runAfterDelay(delay) {
            fetchTopUpcomingEvent(spaceId, onSuccess, onFailure)
        }
    }

    private fun fetchTopUpcomingEvent(
        spaceId: Long,
        onSuccess: MNAction,
        onFailure: MNConsumer<CommandError>)
    {
        NetworkPresenter.getSpaceTopUpcomingEvent(MBApplication.getMainActivity(),
            spaceId,
            { onUpcomingEventFetched(spaceId, onSuccess, it) },
            { notifyLiveEventFailure(onFailure, it) })
    }

    private fun onUpcomingEventFetched(
        spaceId: Long,
        onSuccess: MNAction,
        events: ListData<EventInstanceData>)
    {
        // The flag is cleared before onSuccess runs, so a callback that starts another check is
        // not throttled by this one.
        liveEventCheckPending = false
        if (events.items.isEmpty())
        {
            // An empty result removes the key, so hasLiveEvent returns false and
            // fetchMissingSpaceData will ask again on its next run.
            liveEvents.delete(spaceId)
        }
        else
        {
            // Only the first item is used.
            val rawEvent = events.items.first()
            liveEvents.put(spaceId, Event(EventData.createFromInstance(rawEvent)))
        }
        onSuccess.run()
    }

    private fun notifyLiveEventFailure(
        onFailure: MNConsumer<CommandError>,
        error: CommandError)
    {
        liveEventCheckPending = false
        onFailure.accept(error)
    }

    @JvmStatic
    fun hasLiveEvent(spaceId: Long) = liveEvents[spaceId]?.isLive ?: false

    @JvmStatic
    fun setHasNewEvents(spaceId: Long, hasNewEvents: Boolean)
    {
        if (hasNewEvents)
        {
            // Skipping an already-marked Space avoids sending the broadcasts again.
            if (spacesWithNewEvents.contains(spaceId)) return

            if (spaceId != Community.current().id)
            {
                // A new event in any other Space also marks the current Community and refreshes
                // its drawer and header.
                spacesWithNewEvents.add(Community.current().id)
                BroadcastUtil.sendLocalBroadcast(
                    "event:data:drawer_needs_refresh",
                    Bundle().withSpaceId(Community.current().id))
                BroadcastUtil.sendLocalBroadcast(
                    "event:data:header_activity",
                    Bundle().withSpaceId(Community.current().id))
            }
            spacesWithNewEvents.add(spaceId)
            BroadcastUtil.sendLocalBroadcast("event:data:drawer_needs_refresh", Bundle().withSpaceId(spaceId))
            BroadcastUtil.sendLocalBroadcast("event:data:header_activity", Bundle().withSpaceId(spaceId))
            return
        }
        if (!spacesWithNewEvents.contains(spaceId)) return

        // Clearing the Community clears every Space, since the Community mark stands for all of
        // them; the local set changes before the server call, and only a successful markEventsSeen
        // broadcasts the change.
        if (spaceId == Community.current().id) spacesWithNewEvents.clear()
        else spacesWithNewEvents.remove(spaceId)
        NetworkPresenter.markEventsSeen(MBApplication.getMainActivity(),
            spaceId, { broadcastEventsSeen(spaceId) }, { ignoreMarkSeenError(it) })
    }

    private fun broadcastEventsSeen(spaceId: Long)
    {
        BroadcastUtil.sendLocalBroadcast("event:data:drawer_needs_refresh", Bundle().withSpaceId(spaceId))
        BroadcastUtil.sendLocalBroadcast("event:data:header_activity", Bundle().withSpaceId(spaceId))
    }

    @JvmStatic
    fun hasNewEvent(spaceId: Long) = spacesWithNewEvents.contains(spaceId)

    /**
     * Compares the old top feed IDs with the new ones and tells whether the new ones show
     * new activity.
     */
    private fun hasNewActivityBetween(
        oldIds: List<String>?,
        newIds: List<String>?
    ): Boolean =
        when
        {
            (oldIds == null) ->
            {
                Timber.d("New Activity: Old ids are null!")
                false
            }
            (newIds == null) ->
            {
                Timber.d("New Activity: New ids are null!")
                false
            }
            (newIds.isEmpty() && oldIds.isEmpty()) ->
            {
                Timber.d("New Activity: Both feeds are empty")
                false
            }
            (newIds.size > oldIds.size) ->
            {
                Timber.d("New Activity: Global size is bigger than local feed : %s > %s", newIds.size, oldIds.size)
                true
            }
            (oldIds.size > newIds.size) ->
            {
                Timber.d("New Activity: Local feed is bigger than global feed : %s > %s", oldIds.size, newIds.size)
                false
            }
            else -> (oldIds[0] != newIds[0]) ||
                (oldIds.size > 1 && oldIds[1] != newIds[1])
        }

    private fun toTopFeedIds(feedItems: List<FeedData>): List<String> =
        feedItems.take(min(2, feedItems.size)).map { it.id }

    private fun feedIdsFromContainer(feedsContainer: FeedsContainer): List<String> =
        (0 until min(2, feedsContainer.size()))
            .map { feedsContainer.getFeed(it).feedId }

    /**
     * Sends the seen feed IDs to the server, then stores them as our `globalLastSeenFeedIds`
     * and broadcasts events for the UI to update itself with the changed values.
     */
    private fun updateLastSeenFeedIds(spaceId: Long, newFeedIds: List<String>)
    {
        // Caps the stored list at two IDs; subList below would throw if this were larger than the
        // list size.
        val validFeedIds = min(newFeedIds.size, 2)
        NetworkPresenter.updateSpaceLastSeen(
            MBApplication.getMainActivity(),
            spaceId,
            newFeedIds,
            { storeLastSeenFeedIds(spaceId, newFeedIds, validFeedIds) },
            { ignoreLastSeenError(it) })
    }

    private fun storeLastSeenFeedIds(
        spaceId: Long,
        newFeedIds: List<String>,
        validFeedIds: Int)
    {
        globalLastSeenFeedIds.put(spaceId, newFeedIds.subList(0, validFeedIds))
        BroadcastUtil.sendLocalBroadcast("event:data:feed_update", Bundle().withSpaceId(spaceId))
        BroadcastUtil.sendLocalBroadcast("event:data:header_activity", Bundle().withSpaceId(spaceId))
    }

    /**
     * For Spaces of type 1 or 2, schedules a delayed fetch of the top feed IDs and live event
     * state when they are not known yet.
     */
    private fun scheduleActivityCheck(fragment: MBFragment)
    {
        val spaceInfo = fragment.spaceInfoFromModel
        val spaceId = spaceInfo.spaceId

        // Only circles and courses get the delayed fetch.
        if (spaceInfo.isAnyOfTypes(SpaceType.CIRCLE, SpaceType.COURSE))
        {
            val activityCheckDelay = 4000L
            // The 4000 ms wait is scheduled through the fragment, and each part of the fetch runs
            // only for data that is still missing when it fires.
            fragment.runWithDelay({ fetchMissingSpaceData(spaceId) }, activityCheckDelay)
        }
    }

    private fun fetchMissingSpaceData(spaceId: Long)
    {
        if (!globalTopFeedIds.containsKey(spaceId))
        {
            NetworkPresenter.getSpaceFeed(MBApplication.getMainActivity(),
                spaceId,
                { onMissingTopFeedFetched(spaceId, it) },
                { onTopFeedFailed(spaceId, it) },
                2,
                null,
                null,
                null)
        }
        if (!liveEvents.containsKey(spaceId))
        {
            // Passes bypassThrottle, so the live-event check starts at once even if another check
            // is pending.
            checkForLiveEvents(spaceId, true)
        }
    }

    private fun onMissingTopFeedFetched(
        spaceId: Long,
        feeds: ListData<FeedData>)
    {
        val tops = toTopFeedIds(feeds.items)
        Timber.d("Fetched and tracked top ids for Space ID %s: %s",
            spaceId, tops.toDebugString())
        // Unlike onTopFeedFetched, this stores the IDs without any broadcast or caching.
        globalTopFeedIds.put(spaceId, tops)
    }

    private fun onTopFeedFailed(
        spaceId: Long,
        error: CommandError)
    {
        // Only logs; the key stays missing, so the next scheduled check requests the feed again.
        Timber.d("Failed fetching top ids for Space %s", spaceId)
    }

    private fun ignoreFeedError(error: CommandError) { /* no-op */ }
    private fun ignoreLiveEventError(error: CommandError) { /* no-op */ }
    private fun ignoreMarkSeenError(error: CommandError) { /* no-op */ }
    private fun ignoreLastSeenError(error: CommandError) { /* no-op */ }
    private fun noOp() { /* no-op */ }
}
