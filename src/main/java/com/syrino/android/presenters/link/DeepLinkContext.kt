/*
 * Holds the state of one matched deep link: the ids and type strings taken from the path, the
 * query parameters, the wildcard path and the reflective handler to run. A Builder collects these
 * values, and build() copies them into a new context. build() also writes the link's bundle_token
 * into the shared companion bundleToken. fetchRelevantData fills inviteData when an invite token
 * is present, then runs its onComplete whether or not that fetch fails. invokeHandler calls the
 * static target method with the context, and the handler reports back through signalSuccess or
 * signalError to the callbacks set at build time or later through replaceCallbacks.
 */
package com.syrino.android.presenters.link

import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.json.data.InviteData
import com.syrino.android.models.utils.UrlUtil
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.Analytics
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.ChainedExecutor
import timber.log.Timber
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Built only through Builder, since the constructor is private; sessionRequired is the value
 * passed to Builder.setAppReadyState, true by default.
 */
class DeepLinkContext private constructor(
    val originalUri: String,
    private val targetMethod: Method,
    private val sessionRequired: Boolean
) {
    //region Properties
    var networkId: Long? = null
        /**
         * The private setters mean these values, like the ones that follow, are written only by
         * Builder.build(); null means the builder never received that field.
         */
        private set
    var spaceId: Long? = null
        private set
    var topicId: Long? = null
        private set
    var bundleId: Long? = null
        private set
    var userId: Long? = null
        private set
    var postId: Long? = null
        private set
    var commentId: Long? = null
        private set
    var announcementId: Long? = null
        private set
    var notificationId: Long? = null
        private set
    var tabType: String? = null
        private set
    var postType: String? = null
        private set
    var pinnedType: String? = null
        private set
    /**
     * Segments captured by a wildcard, joined with UrlUtil.concatenatePaths; stays empty when
     * nothing was captured.
     */
    var wildcardPath: String = ""
        private set
    /**
     * Starts as an empty InviteData, is replaced by a successful invite-token fetch and is reset
     * by clearInviteToken.
     */
    var inviteData = InviteData()
        private set
    /**
     * The same map instance the builder was given, so removing a key here also removes it from
     * that map; null when no query fields were set, which every param accessor treats as missing.
     */
    private var queryParams: HashMap<String, List<String>>? = null
    private var wildcardCapture: ArrayList<String>? = null
    /**
     * build() always assigns these, either to the caller's handlers or to the builder's logging
     * defaults, so signalSuccess and signalError can read them after construction.
     */
    private lateinit var onSuccess: MNAction
    private lateinit var onError: MNConsumer<CommandError>
    //endregion

    //region Accessors
    val hasNetworkId: Boolean
        get() = networkId != null

    val hasSpaceId: Boolean
        get() = spaceId != null

    val hasTopicId: Boolean
        get() = topicId != null

    val hasBundleId: Boolean
        get() = bundleId != null

    val hasUserId: Boolean
        get() = userId != null

    val hasPostId: Boolean
        get() = postId != null

    val hasCommentId: Boolean
        get() = commentId != null

    val hasAnnouncementId: Boolean
        get() = announcementId != null

    val hasNotificationId: Boolean
        get() = notificationId != null

    /**
     * Returns the value handed to Builder.setAppReadyState, which defaults to true.
     */
    fun requiresUserSession(): Boolean {
        return sessionRequired
    }
    //endregion

    fun invokeHandler() {
        // The target is invoked with a null receiver, so it must be a static method taking this
        // context as its only argument. An exception thrown inside the handler arrives wrapped in
        // InvocationTargetException and becomes a deep-link failure through signalError, which
        // also logs it to the server.
        try {
            Timber.d("Invoking Handler ${targetMethod.name}()")
            targetMethod.invoke(null, this)
        } catch (e: InvocationTargetException) {
            Timber.e("Deep Link handler crashed: %s", e.message)
            signalError(CommandError.deepLinkFailure())
        }
    }

    //region Data Fetching
    fun fetchRelevantData(onComplete: MNAction) {
        // Only the invite fetch is ever queued, and only when there is both an invite_token query
        // key and a network id; otherwise the executor runs with no tasks.
        val executor = ChainedExecutor()
        if (hasInviteTokenParam() && hasNetworkId) {
            executor.addTask(ChainedExecutor.ChainedTask("Invite Token Fetch", false) { action, onTaskError ->
                fetchInviteToken(this, action, onTaskError)
            })
        }
        // Errors fold into completion: handleFetchDataError logs a warning and calls onComplete,
        // so the caller continues either way.
        val onError = MNConsumer<CommandError> { commandError -> handleFetchDataError(onComplete, commandError) }
        executor.execute(onComplete, onError)
    }

    /**
     * The !! casts rely on fetchRelevantData queuing this task only when networkId and the
     * invite_token key are present.
     */
    private fun fetchInviteToken(context: DeepLinkContext, onSuccess: MNAction, onError: MNConsumer<CommandError>) {
        val subscriber = MBApplication.getMainActivity()
        NetworkPresenter.getInviteToken(subscriber, context.networkId!!, context.inviteTokenParam!!, { inviteData -> applyInviteData(context, onSuccess, inviteData) }) { error -> handleInviteTokenError(context, onError, error) }
    }

    /**
     * Stores the fetched invite before advancing the chain, so anything run after onSuccess sees
     * it.
     */
    private fun applyInviteData(context: DeepLinkContext, onSuccess: MNAction, inviteData: InviteData) {
        context.inviteData = inviteData
        MNCallback.safeInvoke(onSuccess)
    }

    /**
     * Dropping the token first makes hasInviteTokenParam false and restores an empty InviteData
     * before the error propagates.
     */
    private fun handleInviteTokenError(context: DeepLinkContext, onError: MNConsumer<CommandError>, commandError: CommandError) {
        context.clearInviteToken()
        MNCallback.safeInvoke(onError, commandError)
    }

    private fun handleFetchDataError(onComplete: MNAction, commandError: CommandError) {
       Timber.w("Some errors may have occurred during fetching relevant data. See logs.")
        MNCallback.safeInvoke(onComplete)
    }
    //endregion

    //region Param Accessors

    /**
     * Returns whether the space ID equals the network ID.
     */
    fun spaceIdSameAsNetworkId(): Boolean {
        // Two nulls compare equal, so a link carrying neither id also returns true; 5 and 5 give
        // true, 5 and null give false.
        return this.networkId == this.spaceId
    }

    /**
     * Each query key maps to a list of values; the accessors below read only the first.
     */
    fun hasMuatParam(): Boolean {
        if (queryParams == null) return false
        return queryParams!!.containsKey("muat")
    }

    val muatParam: String?
        get() {
            if (queryParams == null) return null
            return queryParams!!["muat"]?.first()
        }

    /**
     * Removes the key so that a later hasMuatParam returns false.
     */
    fun clearMuat() {
        if (queryParams == null) return
        queryParams!!.remove("muat")
    }

    fun hasInviteTokenParam(): Boolean {
        if (queryParams == null) return false
        return queryParams!!.containsKey("invite_token")
    }

    val inviteTokenParam: String?
        get() {
            if (queryParams == null) return null
            return queryParams!!["invite_token"]?.first()
        }

    fun clearInviteToken() {
        if (queryParams != null) queryParams!!.remove("invite_token")
        inviteData = InviteData()
    }

    fun hasReferralTokenParam(): Boolean {
        if (queryParams == null) return false
        return queryParams!!.containsKey("referral_token")
    }

    val referralTokenParam: String?
        get() {
            if (queryParams == null) return null
            return queryParams!!["referral_token"]?.first()
        }

    fun hasNotificationIdParam(): Boolean {
        if (queryParams == null) return false
        return queryParams!!.containsKey("notification_id")
    }

    val notificationIdParam: Long?
        get() {
            if (queryParams == null) return null
            // A value that is not a whole number yields null even though hasNotificationIdParam is
            // true: "42" gives 42, but "abc" gives null.
            return queryParams!!["notification_id"]?.first()?.toLongOrNull()
        }

    fun hasBundleTokenParam(): Boolean {
        // Whitespace-only values count as absent, unlike the other has*Param checks, which test
        // only key presence.
        return !bundleTokenParam.isBlank()
    }

    val bundleTokenParam: String
        get() {
            if (queryParams == null) return ""
            return queryParams!!["bundle_token"]?.first() ?: ""
        }

    fun hasInstanceIndexParam(): Boolean {
        if (queryParams == null) return false
        return queryParams!!.containsKey("instance_index")
    }

    val instanceIndexParam: String
        get() {
            if (queryParams == null) return ""
            // Kept as text; a missing map or key gives an empty string rather than null.
            return queryParams!!["instance_index"]?.first() ?: ""
        }
    //endregion

    //region Callback Methods
    fun signalSuccess() {
        Timber.d("Signaling Success")
        MNCallback.safeInvoke(onSuccess)
    }

    /**
     * Reports a generic deep-link failure without the server log sent by the overload below.
     */
    fun signalError() {
        Timber.d("Signaling Generic Error")
        MNCallback.safeInvoke(onError, CommandError.deepLinkFailure())
    }

    fun signalError(error: CommandError) {
        Timber.d("Signaling Command Error: " + error.message)
        // Every command error is logged to the server with the original URI before the error
        // callback runs.
        Analytics.sendServerLog("deep_link_error", "Failed to handle deep link: $originalUri, ${error.message}")
        MNCallback.safeInvoke(onError, error)
    }

    /**
     * Later calls overwrite earlier ones; only the newest pair receives signals.
     */
    fun replaceCallbacks(onSuccess: MNAction, onError: MNConsumer<CommandError>) {
        Timber.d("Replacing Success and Error Callbacks...")
        this.onSuccess = onSuccess
        this.onError = onError
    }
    //endregion

    //region Builder
    class Builder(private val originalUri: String) {
        /**
         * Has no default, so setTargetMethod must be called before build(), or the lateinit read
         * throws.
         */
        private lateinit var targetMethod: Method

        private var networkId: Long? = null
        private var spaceId: Long? = null
        private var topicId: Long? = null
        private var userId: Long? = null
        private var postId: Long? = null
        private var commentId: Long? = null
        private var announcementId: Long? = null
        private var notificationId: Long? = null
        private var tabType: String? = null
        private var pinnedType: String? = null
        private var queryParams: HashMap<String, List<String>>? = null
        private var wildcardCapture: ArrayList<String>? = null
        private var bundleId: Long? = null
        private var postType: String? = null
        /**
         * Becomes the context's sessionRequired flag.
         */
        private var appReadyState = true

        /**
         * Used when no handler is set, so a built context always has callbacks that at least log.
         */
        private var onSuccess: MNAction = MNAction { logDefaultSuccess() }
        private var onError: MNConsumer<CommandError> = MNConsumer { commandError -> logDefaultError(commandError) }

        private fun logDefaultSuccess() {
            Timber.d("Default Success Handler Invoked")
        }

        private fun logDefaultError(commandError: CommandError) {
            Timber.d("Default Error Handler Invoked. Error: %s", commandError.message)
        }

        fun build(): DeepLinkContext {
            val context = DeepLinkContext(originalUri, targetMethod, appReadyState)
            context.networkId = this.networkId
            context.spaceId = this.spaceId
            context.topicId = this.topicId
            context.bundleId = this.bundleId
            context.userId = this.userId
            context.postId = this.postId
            context.commentId = this.commentId
            context.announcementId = this.announcementId
            context.notificationId = this.notificationId
            context.tabType = this.tabType
            context.postType = this.postType
            context.pinnedType = this.pinnedType
            context.queryParams = this.queryParams
            // Writes to shared state: each build overwrites the companion bundleToken, using an
            // empty string when the link has no bundle_token, so building a second context
            // replaces a token set by the first.
            bundleToken = context.bundleTokenParam
            context.wildcardCapture = this.wildcardCapture
            // A null or empty capture leaves wildcardPath empty; captured segments such as a and b
            // are passed to concatenatePaths as separate arguments.
            if (!wildcardCapture.isNullOrEmpty()) {
                context.wildcardPath = UrlUtil.concatenatePaths(*wildcardCapture!!.toTypedArray())
            }

            context.onSuccess = onSuccess
            context.onError = onError
            return context
        }

        fun setTargetMethod(targetMethod: Method) {
            this.targetMethod = targetMethod
        }

        fun setAppReadyState(requiresSession: Boolean) {
            this.appReadyState = requiresSession
        }

        fun setSuccessHandler(onSuccess: MNAction) {
            this.onSuccess = onSuccess
        }

        fun setErrorHandler(onError: MNConsumer<CommandError>) {
            this.onError = onError
        }

        //region Link Fields
        fun setPathField(field: String, value: Long) {
            // The characters in DeepLinkRouter.FIELD_TRIM are stripped from both ends of the field
            // name before matching; names not listed are ignored without error.
            when (field.trim(*DeepLinkRouter.FIELD_TRIM.toCharArray())) {
                "network_id" -> this.networkId = value
                "space_id" -> this.spaceId = value
                "topic_id" -> this.topicId = value
                "bundle_id" -> this.bundleId = value
                "user_id" -> this.userId = value
                "post_id" -> this.postId = value
                "comment_id" -> this.commentId = value
                "announcement_id" -> this.announcementId = value
                "notification_id" -> this.notificationId = value
            }
        }

        fun setPathField(field: String, value: String) {
            // Uses the same trimming as the Long overload, but accepts only the three type fields.
            when (field.trim(*DeepLinkRouter.FIELD_TRIM.toCharArray())) {
                "tab_type" -> tabType = value
                "pinned_type" -> pinnedType = value
                "post_type" -> postType = value
            }
        }

        fun setQueryFields(queryParams: HashMap<String, List<String>>) {
            this.queryParams = queryParams
        }

        fun setWildcardCapture(capture: ArrayList<String>) {
            wildcardCapture = capture
        }
        //endregion
    }
    //endregion

    companion object {
        /**
         * Process-wide and shared by all contexts; it outlives any single link and is changed by
         * build(), by clearBundleToken or by direct assignment.
         */
        var bundleToken: String = ""
            set(value) {
                Timber.d("Setting bundle token '$field' -> '$value'")
                field = value
            }

        @JvmStatic
        val bundleTokenOrNull: String?
            get() {
                // Blank tokens read as null for callers that expect absence.
                return if (hasBundleToken()) bundleToken else null
            }

        fun hasBundleToken(): Boolean {
            return !bundleToken.isBlank()
        }

        fun clearBundleToken() {
            Timber.d("Clearing bundle token '$bundleToken'")
            bundleToken = ""
        }
    }
}
