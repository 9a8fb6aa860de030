/*
 * Wraps a network's fetched data and derives from it the network's fields, privacy checks, feature
 * flags and the names it gives its kinds of space. Every getter reads through the data property,
 * so when refresh swaps in a new fetch all derived values change together. The companion keeps two
 * process-wide slots, current and intermediate, each set from raw data. When a slot is empty its
 * getter returns a placeholder built from a default CommunityData rather than null, so callers
 * that must tell the cases apart ask hasCurrent or hasIntermediate first.
 */
package com.syrino.android.models.data

import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.configs.SharedPrefsConfig
import com.syrino.android.models.constants.SpacePrivacy
import com.syrino.android.models.constants.SpaceType
import com.syrino.android.models.json.data.ThemeData
import com.syrino.android.models.json.data.space.CommunityData
import com.syrino.android.models.utils.SharedPrefUtil
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.SubscriptionHandler

/**
 * A network. The current one is the network the session is signed in to; the intermediate one is
 * the network being signed in to or switched to, before it becomes current.
 */
class Community(data: CommunityData)
{
    /**
     * Assigned at construction and, within this class, only in refresh's success callback, so a
     * held Community shows the latest fetch.
     */
    var data: CommunityData = data
        private set

    val id: Long
        get() = data.id
    val name: String
        get() = data.name
    val subtitle: String
        get() = data.description
    val avatarUrl: String
        get() = data.avatarUrl
    val privacy: String
        get() = data.privacy
    val channelName: String
        get() = data.channelName
    val presenceChannelName: String
        get() = data.presenceChannelName
    val theme: ThemeData
        get() = data.theme
    val manageZoomUrl: String
        get() = data.manageZoomUrl

    /**
     * Plain string comparisons against the SpacePrivacy constants; a privacy value that matches
     * none of them leaves all four checks false.
     */
    val isPublic: Boolean
        get() = privacy == SpacePrivacy.PUBLIC
    val isPrivate: Boolean
        get() = privacy == SpacePrivacy.PRIVATE
    val isSecret: Boolean
        get() = privacy == SpacePrivacy.SECRET
    val isPaid: Boolean
        get() = privacy == SpacePrivacy.PAID

    val isSSO: Boolean
        get() = data.sso
    val isSSOMiniBioLocked: Boolean
        get() = data.ssoMiniBioLocked
    val isSSOAvatarLocked: Boolean
        get() = data.ssoAvatarLocked

    /** The terms to agree to, as HTML with links; a host agrees to the host terms too. */
    fun buildLongTermsText(isHost: Boolean): String =
        getStringTemplate(if (isHost) R.string.long_terms_host_template else R.string.long_terms_template,
                          name, data.termsUrl, data.privacyUrl)

    fun isFeatureEnabled(featureId: Int): Boolean = data.featureIds.contains(featureId)

    /**
     * True when every given id is in featureIds: isAllFeatureEnabled(3, 7) needs both, and a call
     * with no ids returns true, as all does on an empty array.
     */
    fun isAllFeatureEnabled(vararg featureIds: Int): Boolean = featureIds.all { isFeatureEnabled(it) }

    fun canPurchaseDigitalPlans(): Boolean = data.canPurchaseDigitalPlans

    fun hasBundles(): Boolean = data.hasBundles

    //region Silo names: the network's own names for its kinds of space, or the app's defaults
    fun getSiloName(@SpaceType type: Int): String = when (type)
    {
        // Circle, course and segment reuse the named properties below; any type not listed here
        // gets the network's name.
        SpaceType.CIRCLE  -> circleSiloName
        SpaceType.COURSE  -> courseSiloName
        SpaceType.SEGMENT -> segmentSiloName
        SpaceType.TOPIC   -> silo("topic", R.string.silo_topic)
        else              -> silo("network", R.string.silo_network)
    }

    val circleSiloName: String
        get() = silo("circle", R.string.silo_circle)
    val circleSiloPluralName: String
        get() = silo("circle_plural", R.string.silo_circle_plural)
    val circlePossessivePluralName: String
        get() = silo("circle_possessive_plural", R.string.silo_circle_possessive_plural)
    val courseSiloName: String
        get() = silo("course", R.string.silo_course)
    val courseSiloPluralName: String
        get() = silo("course_plural", R.string.silo_course_plural)
    val coursePossessivePluralName: String
        get() = silo("course_possessive_plural", R.string.silo_course_possessive_plural)
    val segmentSiloName: String
        get() = silo("segment", R.string.silo_segment)

    /**
     * A missing, empty or whitespace-only entry falls back to the resource: if siloNames["course"]
     * is "  ", the result is the text of R.string.silo_course.
     */
    private fun silo(key: String, default: Int): String =
        data.siloNames[key]?.takeIf { it.isNotBlank() } ?: default.getString()
    //endregion

    fun trackPastDueReminderPopupDismissed()
    {
        // The key is built from this network's id, so each network keeps its own timestamp; the
        // value is the device clock in epoch milliseconds.
        SharedPrefUtil.putLong(SharedPrefsConfig.getLastPastDueReminderTimestampKey(id), System.currentTimeMillis())
    }

    fun refresh(handler: SubscriptionHandler, onSuccess: MNAction?, onError: MNConsumer<CommandError>?)
    {
        // On success data is replaced before onSuccess runs, so the callback already sees the new
        // values; on error data stays as it was.
        NetworkPresenter.getNetwork(handler, id,
            {
                data = it
                MNCallback.safeInvoke(onSuccess)
            },
            { MNCallback.safeInvoke(onError, it) })
    }

    companion object
    {
        private var current: Community? = null
        private var intermediate: Community? = null

        // With no current network each call builds a new placeholder, so two calls return
        // different objects.
        @JvmStatic
        fun current(): Community = current ?: Community(CommunityData())

        @JvmStatic
        fun hasCurrent(): Boolean = current != null

        // With no current network null is compared with the id, so the result is false even for
        // networkId 0.
        @JvmStatic
        fun isCurrent(networkId: Long): Boolean = current?.id == networkId

        @JvmStatic
        fun setCurrent(data: CommunityData?)
        {
            // Null clears the slot; otherwise a new Community wraps the data, and an object
            // returned earlier keeps its old data.
            current = data?.let { Community(it) }
        }

        /**
         * The network being signed in to; with fallbackToCurrent, the current one when there is
         * none.
         */
        @JvmStatic
        @JvmOverloads
        fun intermediate(fallbackToCurrent: Boolean = false): Community =
            intermediate ?: if (fallbackToCurrent) current() else Community(CommunityData())

        @JvmStatic
        fun hasIntermediate(): Boolean = intermediate != null

        @JvmStatic
        fun setIntermediate(data: CommunityData?)
        {
            // Setting the intermediate slot leaves current untouched, so making the switched-to
            // network current takes a separate setCurrent call.
            intermediate = data?.let { Community(it) }
        }
    }
}
