/*
 * Holds the remote configuration as process-wide state. fetch asks for the config of the installed
 * version code, and onFetched copies each field into this object, turning absent strings into
 * empty ones and an absent network list into an empty one. Apart from the maintenance URL, every
 * value lives only in memory, so anything read before a successful fetch is the default set here.
 * AppSession.initialize reads appToken and the saved networks, so it relies on a fetch having
 * finished. A failed fetch leaves earlier values in place; only on an upgrade answer does it
 * replace the boot message.
 */
package com.syrino.android.presenters

import com.google.gson.annotations.SerializedName
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.configs.SharedPrefsConfig
import com.syrino.android.models.data.Community
import com.syrino.android.models.json.data.space.CommunityData
import com.syrino.android.models.utils.SharedPrefUtil
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.SubscriptionHandler
import timber.log.Timber

/**
 * The app's remote configuration, fetched at every boot: the primary and saved networks, the
 * boot and maintenance messages, links and throttles, and the app token that signs every call.
 */
object AppConfig
{
    // Null until a fetch succeeds, and also when the config names no primary network.
    // AppSession.initialize falls back to it when no saved network matches the last one used.
    @JvmStatic
    var primaryNetwork: Community? = null
        private set
    @JvmStatic
    var bootMessage = ""
        private set
    // The defaults hold until the first successful fetch. After that, the fetched value replaces
    // each one as it comes.
    @JvmStatic
    var feedStaleIntervalMinutes = 15L
        private set
    @JvmStatic
    var liveEventCheckThrottle = 60L
        private set
    @JvmStatic
    var reportProblemLink = ""
        private set
    @JvmStatic
    var installationChannelName = ""
        private set
    // Read by both names: Kotlin callers use the property and the getter.
    @JvmStatic
    @get:JvmName("subscriptionAppleManageLink")
    var subscriptionAppleManageLink = ""
        private set
    // Set from the config on success and not cleared by a failed fetch. AppSession.initialize
    // stores it in SharedPrefs and treats null as a rejected app, which is state 2.
    internal var appToken: String? = null
        private set

    private var helpPageLink = ""
    private var linkToastTimeoutSeconds = 4L
    // The whole list is replaced on each successful fetch, so an id that matched under an older
    // config may stop matching.
    private var savedNetworks = listOf<Community>()

    /** Kept across starts, so maintenance can be shown even when the config can't be fetched. */
    @JvmStatic
    val maintenanceMessageUrl: String
        get() = SharedPrefUtil.getString(SharedPrefsConfig.PREF_MAINTENANCE_URL, "")
    @JvmStatic
    val hasMaintenanceMessageUrl: Boolean
        get() = maintenanceMessageUrl.isNotBlank()

    @JvmStatic
    fun getHelpPageLink() = helpPageLink

    @JvmStatic
    fun getSubscriptionAppleManageLink() = subscriptionAppleManageLink

    @JvmStatic
    fun getLinkToastTimeoutSeconds() = linkToastTimeoutSeconds

    @JvmStatic
    fun hasSavedNetwork(networkId: Long) = savedNetworks.any { it.id == networkId }

    // first throws NoSuchElementException when no saved network has the id. Callers check
    // hasSavedNetwork first, as AppSession.initialize does.
    @JvmStatic
    fun getSavedNetwork(networkId: Long) = savedNetworks.first { it.id == networkId }

    /**
     * Error codes: 2 the server can't be reached, 10 this version must be upgraded (the boot
     * message says so), 1 any other failure.
     */
    @JvmStatic
    fun fetch(handler: SubscriptionHandler, onResult: MNConsumer<AppConfigResult>)
    {
        // The installed version code goes into the query. A 426 answer to it is mapped to error 10
        // in onFetchFailed.
        val versionCode = MBApplication.getContext().run { packageManager.getPackageInfo(packageName, 0).versionCode }
        NetworkPresenter.request(handler, "GET", "config?version=$versionCode", null, ConfigData::class.java,
                                 MNConsumer<ConfigData> { onFetched(it, onResult) },
                                 MNConsumer { onFetchFailed(it, onResult) }, false)
    }

    private fun onFetched(config: ConfigData, onResult: MNConsumer<AppConfigResult>)
    {
        Timber.d("Config fetched: primary network ${config.primaryNetwork?.id}")
        primaryNetwork = config.primaryNetwork?.let { Community(it) }
        savedNetworks = config.networks.orEmpty().map { Community(it) }
        bootMessage = config.bootMessage.orEmpty()
        feedStaleIntervalMinutes = config.feedStaleIntervalMinutes
        liveEventCheckThrottle = config.liveEventCheckThrottle
        linkToastTimeoutSeconds = config.linkToastTimeoutSeconds
        helpPageLink = config.helpPageLink.orEmpty()
        reportProblemLink = config.reportProblemLink.orEmpty()
        subscriptionAppleManageLink = config.subscriptionAppleManageLink.orEmpty()
        installationChannelName = config.installationChannelName.orEmpty()
        appToken = config.appToken
        // Written even when the config omits it, as an empty string, so the stored maintenance
        // notice ends once the config stops naming one. It is the only field of this object kept
        // in SharedPrefs.
        SharedPrefUtil.putString(SharedPrefsConfig.PREF_MAINTENANCE_URL, config.maintenanceMessageUrl.orEmpty())
        // Success is reported only after every field is assigned, so the callback already reads
        // the new values.
        MNCallback.safeInvoke(onResult, AppConfigResult(0, CommandError.NONE))
    }

    private fun onFetchFailed(error: CommandError, onResult: MNConsumer<AppConfigResult>)
    {
        Timber.w("Config fetch failed: $error")
        // For example, status 426 (HTTP Upgrade Required) gives 10, STATUS_NETWORK gives 2, and a
        // 500 gives 1.
        val errorCode = when (error.status)
        {
            CommandError.STATUS_NETWORK -> 2
            426 -> 10
            else -> 1
        }
        // The server's message replaces the boot message so that it can tell the user to upgrade.
        // Other failures keep every value from the last fetch.
        if (errorCode == 10) bootMessage = error.message.orEmpty()
        MNCallback.safeInvoke(onResult, AppConfigResult(errorCode, error))
    }

    // Gson maps the snake_case JSON keys onto these fields through SerializedName. networks needs
    // no annotation because its key matches its name.
    private class ConfigData(
        @SerializedName("primary_network") val primaryNetwork: CommunityData?,
        val networks: List<CommunityData>?,
        @SerializedName("app_token") val appToken: String?,
        @SerializedName("boot_message") val bootMessage: String?,
        @SerializedName("maintenance_message_url") val maintenanceMessageUrl: String?,
        @SerializedName("help_page_link") val helpPageLink: String?,
        @SerializedName("report_problem_link") val reportProblemLink: String?,
        @SerializedName("subscription_apple_manage_link") val subscriptionAppleManageLink: String?,
        @SerializedName("installation_channel_name") val installationChannelName: String?,
        @SerializedName("feed_stale_interval_minutes") val feedStaleIntervalMinutes: Long,
        @SerializedName("live_event_check_throttle") val liveEventCheckThrottle: Long,
        @SerializedName("link_toast_timeout_seconds") val linkToastTimeoutSeconds: Long)
}
