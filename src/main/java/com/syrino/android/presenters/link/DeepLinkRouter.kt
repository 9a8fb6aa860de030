/*
 * Maps deep-link routes to handler methods that open the matching screen, web view or flow. The
 * routes are path templates in @MNDeepLink annotations. Each handler receives a DeepLinkContext
 * holding the fields parsed from the link. It reports the outcome through context.signalSuccess or
 * context.signalError, often from a network or UI callback that runs after the handler has
 * returned. When the space ID equals the network ID, a route is served from the current network
 * directly; otherwise the space is first fetched through NetworkPresenter.getSpace and its result
 * wrapped in a SpaceInfo. The constants at the top define the placeholder syntax of the route
 * strings and gather every placeholder into arrays; the object declares no var fields.
 */
package com.syrino.android.presenters.link

import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.extensions.iff
import com.syrino.android.extensions.isNotNull
import com.syrino.android.models.constants.SpaceType
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.MemberList
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.Tag
import com.syrino.android.models.data.User
import com.syrino.android.models.global.AppModel
import com.syrino.android.models.global.FeedQueryCache
import com.syrino.android.models.json.data.AnnouncementData
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.models.json.data.PersonThinData
import com.syrino.android.models.json.data.ReferralLinkData
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.models.json.data.finance.BundleData
import com.syrino.android.presenters.AppSession
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.PaymentController
import com.syrino.android.presenters.PlanAboutLauncher
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.presenters.utils.ExternalServiceHelper
import com.syrino.android.utils.PaymentUtils
import com.syrino.android.views.fragments.AmbassadorFragment
import com.syrino.android.views.fragments.AnnouncementFragment
import com.syrino.android.views.fragments.DiscoveryFragment
import com.syrino.android.views.fragments.GeneralMembersListFragment
import com.syrino.android.views.fragments.GroupsFragmentBuilder
import com.syrino.android.views.fragments.MessageFragment
import com.syrino.android.views.fragments.PinnedItemsFragment
import com.syrino.android.views.fragments.PostFragment
import com.syrino.android.views.fragments.SpaceMembersFragment
import com.syrino.android.views.fragments.TopicsFollowFragment
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.fragments.about.plans.ProductListPopup
import com.syrino.android.views.fragments.lists.content.EventsFragment
import com.syrino.android.views.fragments.onboarding.Onboarding
import com.syrino.android.views.fragments.profile.ProfileEditFragment
import com.syrino.android.views.fragments.profile.ProfileFragment
import com.syrino.android.views.fragments.settings.SettingsNotificationsFragment
import com.syrino.android.views.fragments.settings.SettingsRootFragment
import com.syrino.android.views.navigation.FragmentNavigator

import timber.log.Timber

/**
 * A stateless router that defines the deep links handled by the app.
 * Each link is handled by a single static method marked with the [MNDeepLink] annotation.
 */
object DeepLinkRouter
{
    //region Definitions
    const val PATH_SEPARATOR = "/"
    // Format pattern for a required placeholder: String.format(FIELD_REQUIRED, SPACE_ID) gives
    // "{space_id}", the form used in routes such as "spaces/{network_id}/spaces/{space_id}".
    const val FIELD_REQUIRED = "{%s}"
    // Format pattern for an optional placeholder: formatting TAB_TYPE with it gives "(tab_type)".
    // That is the last segment of the events, circles, courses, members and invite routes below.
    const val FIELD_OPTIONAL = "(%s)"
    // Final segment of the two settings routes; their handlers read the matched text from
    // context.wildcardPath.
    const val WILDCARD = "*"

    // Required Fields
    const val NETWORK_ID = "network_id"
    const val SPACE_ID = "space_id"
    const val TOPIC_ID = "topic_id"
    const val BUNDLE_ID = "bundle_id"
    const val USER_ID = "user_id"
    const val POST_ID = "post_id"
    const val COMMENT_ID = "comment_id"
    const val ANNOUNCEMENT_ID = "announcement_id"
    const val NOTIFICATION_ID = "notification_id"

    // String Required Fields
    const val TAB_TYPE = "tab_type"
    const val POST_TYPE = "post_type"
    const val PINNED_TYPE = "pinned_type"

    // The four bracket characters that FIELD_REQUIRED and FIELD_OPTIONAL put around a name, as an
    // Array<Char>. Removing them from "{space_id}" or "(space_id)" leaves "space_id".
    val FIELD_TRIM = charArrayOf('{', '}', '(', ')').toTypedArray()

    // Nine required ID placeholders, from "{network_id}" to "{notification_id}". setOf keeps
    // insertion order and drops duplicates, and toTypedArray turns the set into an Array<String>
    // so the arrays can be joined with + further down.
    val ALL_REQUIRED_ID_FIELDS = setOf(
        String.format(FIELD_REQUIRED, NETWORK_ID),
        String.format(FIELD_REQUIRED, SPACE_ID),
        String.format(FIELD_REQUIRED, TOPIC_ID),
        String.format(FIELD_REQUIRED, BUNDLE_ID),
        String.format(FIELD_REQUIRED, USER_ID),
        String.format(FIELD_REQUIRED, POST_ID),
        String.format(FIELD_REQUIRED, COMMENT_ID),
        String.format(FIELD_REQUIRED, ANNOUNCEMENT_ID),
        String.format(FIELD_REQUIRED, NOTIFICATION_ID)
    ).toTypedArray()

    // The same nine names in optional form, for example "(user_id)". They feed both ALL_ID_FIELDS
    // and ALL_OPTIONAL_FIELDS.
    val ALL_OPTIONAL_ID_FIELDS = setOf(
        String.format(FIELD_OPTIONAL, NETWORK_ID),
        String.format(FIELD_OPTIONAL, SPACE_ID),
        String.format(FIELD_OPTIONAL, TOPIC_ID),
        String.format(FIELD_OPTIONAL, BUNDLE_ID),
        String.format(FIELD_OPTIONAL, USER_ID),
        String.format(FIELD_OPTIONAL, POST_ID),
        String.format(FIELD_OPTIONAL, COMMENT_ID),
        String.format(FIELD_OPTIONAL, ANNOUNCEMENT_ID),
        String.format(FIELD_OPTIONAL, NOTIFICATION_ID)
    ).toTypedArray()

    // Required forms of the three text fields. For example "{pinned_type}" appears in the sections
    // route handled by launchPinnedItemsList.
    val ALL_REQUIRED_STRING_FIELDS = setOf(
        String.format(FIELD_REQUIRED, TAB_TYPE),
        String.format(FIELD_REQUIRED, POST_TYPE),
        String.format(FIELD_REQUIRED, PINNED_TYPE)
    ).toTypedArray()

    // Optional forms of the text fields; of these three, only "(tab_type)" appears in the routes
    // below.
    val ALL_OPTIONAL_STRING_FIELDS = setOf(
        String.format(FIELD_OPTIONAL, TAB_TYPE),
        String.format(FIELD_OPTIONAL, POST_TYPE),
        String.format(FIELD_OPTIONAL, PINNED_TYPE)
    ).toTypedArray()

    // Array plus array concatenates in order, so ALL_ID_FIELDS holds 9 required then 9 optional
    // entries (18), ALL_STRING_FIELDS 6, ALL_FIELDS 24 and ALL_OPTIONAL_FIELDS 12. Object
    // properties initialize in declaration order, so each joined array must stay below the arrays
    // it uses.
    val ALL_ID_FIELDS = ALL_REQUIRED_ID_FIELDS + ALL_OPTIONAL_ID_FIELDS
    val ALL_STRING_FIELDS = ALL_REQUIRED_STRING_FIELDS + ALL_OPTIONAL_STRING_FIELDS
    val ALL_FIELDS = ALL_ID_FIELDS + ALL_STRING_FIELDS
    val ALL_OPTIONAL_FIELDS = ALL_OPTIONAL_ID_FIELDS + ALL_OPTIONAL_STRING_FIELDS
    //endregion

    //region General Paths
    /**
     * Launches the new network flow.
     */
    @MNDeepLink(value = "spaces/new", requiresUserSession = false)
    @JvmStatic fun launchNewNetwork(context: DeepLinkContext)
    {
        // Success is signalled right after the create-network flow is started, without waiting for
        // it to end. This route, launchNetwork and launchPlanAboutExternal are the only ones here
        // that set requiresUserSession to false.
        Timber.d("Launching New Network Flow...")

        // Launch New Network Flow
        Onboarding.beginCreateNetwork()

        // Success
        context.signalSuccess()
    }

    /**
     * Handles a link to the network represented by the given network ID by clearing any deferred link.
     */
    @MNDeepLink(value = "spaces/{network_id}", requiresUserSession = false)
    @JvmStatic fun launchNetwork(context: DeepLinkContext)
    {
        // Opens no screen: the handler only drops any stored deferred link through DeepLinkManager
        // and then reports success.
        DeepLinkManager.clearDeferredLink()
        context.signalSuccess()
    }
    //endregion

    //region Space
    /**
     * Launches the default content view for the space given by the space ID.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}")
    @JvmStatic fun launchSpace(context: DeepLinkContext) = launchSpaceInternal(context)

    /**
     * Launches the about UI for the space specified by the given space ID.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/about")
    @JvmStatic fun launchSpaceAbout(context: DeepLinkContext)
    {
        // The space ID goes straight to ContentController without a fetch here. The success and
        // error handlers are attached before go() starts the launch, and one of them later signals
        // the context.
        Timber.d("Launching Space About for Space %s...", context.spaceId)

        // Launch About UI
        ContentController
            .selectSpaceIdForAboutPopup(context.spaceId!!)
            .withSuccessHandler{ signalAboutSuccess(context) }
            .withErrorHandler{ reportAboutError(context, it) }
            .go()
    }
    // Success callback for the about launch; it only forwards to the context, as do the other
    // small signal helpers below.
    private fun signalAboutSuccess(context: DeepLinkContext)
    {
        context.signalSuccess()
    }
    // Logs the CommandError message and hands the same error object to the context, so the link's
    // caller receives the cause.
    private fun reportAboutError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Failed to launch about UI for space: %s", error.message)
        context.signalError(error)
    }

    /**
     * Launches the given space id in the main feed.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/feed")
    @JvmStatic fun launchSpaceFeed(context: DeepLinkContext)
    {
        // When the space is the network itself, the main feed is reached through
        // FragmentNavigator.popToMainFeedFragment. Any other space goes through
        // launchSpaceInternal with feedOverride set, which ContentController receives via
        // withFeedOverride.
        Timber.d("Launching Space Feed for %s...", context.spaceId)

        // Launch Base Space
        if(context.spaceIdSameAsNetworkId())
        {
            Timber.d("Space ID is the Network ID. Showing Main Feed...")
            FragmentNavigator.popToMainFeedFragment()
            context.signalSuccess()
        }
        else
        {
            Timber.d("Redirecting to Launch Space...")
            launchSpaceInternal(context, feedOverride = true)
        }
    }

    /**
     * Launches the chat UI for the space given by the space ID, or the current network if the space ID is the
     * network ID.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/chat")
    @JvmStatic fun launchSpaceChat(context: DeepLinkContext)
    {
        // Both branches end in launchChatWebUi through the launchWebUi consumer. The network
        // branch builds the SpaceInfo from the current network with no request; the other branch
        // fetches the space first.
        Timber.d("Launching Space Chat for %s...", context.spaceId)

        // Setup Web UI Launch
        val launchWebUi = MNConsumer<SpaceInfo> { launchChatWebUi(context, it) }

        // If the space ID is the network ID, use the current network
        if(context.spaceIdSameAsNetworkId())
        {
            Timber.d("Space ID is the Network ID. Showing Main Chat...")
            launchWebUi.accept(SpaceInfo.createFromCurrentNetwork())
            context.signalSuccess()
        }
        else // Fetch space and launch chat
        {
            // Bound to the current fragment, with null for both token arguments, unlike
            // launchSpaceInternal, which forwards the link's referral and invite tokens. On
            // success the result is wrapped in SpaceInfo and passed to the consumer.
            NetworkPresenter.getSpace(
                FragmentNavigator.getCurrentFragment(),
                context.spaceId!!,
                null,
                null,
                { launchWebUi.accept(SpaceInfo(it)); context.signalSuccess() },
                { Timber.e("Failed to fetch the space: %s", it.message); context.signalError(it) })
        }
    }
    // Opens the chat web view scoped to the given space and routes the two show callbacks to the
    // helpers below; a failed show is signalled with no CommandError.
    private fun launchChatWebUi(context: DeepLinkContext, space: SpaceInfo)
    {
        WebUiNavigator.inSpace(space).chat()
            .show({ onChatWebUiSuccess(context) }, { onChatWebUiFailure(context) })
    }
    private fun onChatWebUiSuccess(context: DeepLinkContext)
    {
        Timber.d("Web UI Launch Success...")
        context.signalSuccess()
    }
    private fun onChatWebUiFailure(context: DeepLinkContext)
    {
        Timber.e("Web UI Launch Failure!")
        context.signalError()
    }

    /**
     * Launches the topic creation flow for the current network.
     */
    @MNDeepLink("spaces/{network_id}/topics/new")
    @JvmStatic fun launchNewTopic(context: DeepLinkContext)
    {
        // No space is fetched: the topic creation web view is opened for the current network, and
        // the outcome comes back only through the show callbacks.
        Timber.d("Launching New Topic UI...")

        // Launch Web UI
        WebUiNavigator.inNetwork().createTopic()
            .show({ onNewTopicWebUiSuccess(context) }, { onNewTopicWebUiFailure(context) })
    }
    private fun onNewTopicWebUiSuccess(context: DeepLinkContext)
    {
        Timber.d("Web UI Launch Success...")
        context.signalSuccess()
    }
    private fun onNewTopicWebUiFailure(context: DeepLinkContext)
    {
        Timber.e("Web UI Launch Failure!")
        context.signalError()
    }

    /**
     * Launches the topic content for the given topic in the given space.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/topics/{topic_id}")
    @JvmStatic fun launchTopic(context: DeepLinkContext)
    {
        // Two steps, each with its own error path. getTopic fetches the topic, then the result,
        // wrapped as SpaceInfo, goes to ContentController.selectTopic. A fetch failure reaches
        // reportTopicFetchError and a content failure reaches reportTopicFilterError, so the log
        // shows which step failed.
        Timber.d("Launching Topic %s...", context.topicId)
        NetworkPresenter.getTopic(
            FragmentNavigator.getCurrentFragment(),
            context.topicId!!,
            { // Handle Topic
                ContentController
                    .selectTopic(SpaceInfo(it))
                    .withSuccessHandler{ signalTopicSuccess(context) }
                    .withErrorHandler{ reportTopicFilterError(context, it) }
                    .go()
            },
            { reportTopicFetchError(context, it) }
        )
    }
    private fun signalTopicSuccess(context: DeepLinkContext)
    {
        context.signalSuccess()
    }
    private fun reportTopicFilterError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Could not launch topic filtered content: %s", error.message)
        context.signalError(error)
    }
    private fun reportTopicFetchError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Failed to fetch the topic: %s", error.message)
        context.signalError(error)
    }

    /**
     * Launches the About UI for the given bundle.
     */
    @MNDeepLink("spaces/{network_id}/bundles/{bundle_id}")
    @JvmStatic fun launchPlanAbout(context: DeepLinkContext)
    {
        // Only the bundle ID is given to PlanAboutLauncher. launchPlanProductList, by contrast,
        // sends both the network ID and the bundle ID to getBundle.
        Timber.d("Launching Plan About UI for bundle %s...", context.bundleId)
        PlanAboutLauncher
            .forBundle(context.bundleId!!)
            .withSuccessHandler{ signalPlanAboutSuccess(context) }
            .withErrorHandler{ reportPlanAboutError(context, it) }
            .go()
    }
    private fun signalPlanAboutSuccess(context: DeepLinkContext)
    {
        context.signalSuccess()
    }
    private fun reportPlanAboutError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Could not launch Plan About: %s", error.message)
        context.signalError(error)
    }

    /**
     * Launches the About UI for the given external bundle.
     * Fails if the user already has a session in the network.
     */
    @MNDeepLink(value = "spaces/{network_id}/external_bundles/{bundle_id}", requiresUserSession = false)
    @JvmStatic fun launchPlanAboutExternal(context: DeepLinkContext)
    {
        // Order of steps: session check first, then PaymentUtils.fetchFullBundle, then the plan
        // about flow from Onboarding. The flow's Boolean result decides between success and error.
        Timber.d("Launching Plan About UI for external bundle %s...", context.bundleId)

        // Check for User Session
        if(AppSession.hasUserToken(context.networkId!!))
        {
            // If AppSession reports a user token for the link's network, the handler signals a
            // client error built from a string resource. It returns before any bundle is fetched.
            val error = CommandError.genericClientError(
                R.string.error_external_bundle_already_member.getStringTemplate())
            context.signalError(error)
            return
        }

        // Fetch External Bundle
        PaymentUtils.fetchFullBundle(context.bundleId!!,
            { handleExternalBundle(context, it) },
            { reportExternalBundleError(context, it) })
    }
    private fun handleExternalBundle(context: DeepLinkContext, bundle: BundleData)
    {
        // Onboarding reports a Boolean through the callback. signalExternalBundleResult turns true
        // into success and false into an error with no CommandError.
        Onboarding.launchPlanAbout({ signalExternalBundleResult(context, it) }, bundle)
    }
    private fun signalExternalBundleResult(context: DeepLinkContext, result: Boolean)
    {
        if(result) context.signalSuccess()
        else context.signalError()
    }
    private fun reportExternalBundleError(context: DeepLinkContext, error: CommandError)
    {
        context.signalError(error)
    }

    /**
     * Launches the discoverable content search UI for the given space (by space ID).
     * If the space ID is the network ID, shows the main discovery UI.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/search/gallery")
    @JvmStatic fun launchSearchGallery(context: DeepLinkContext)
    {
        // Network-level links show the plain DiscoveryFragment. For any other space,
        // handleSearchGallerySpace wraps the fetched result in a SpaceInfo and passes it to
        // DiscoveryFragment.forSpace. No space type check is made, unlike the events, topics and
        // members routes.
        Timber.d("Launching Search Gallery (Discovery) for space %s...", context.spaceId)

        // Launch Base Space
        if(context.spaceIdSameAsNetworkId())
        {
            Timber.d("Space ID is the Network ID. Showing Main Discovery...")
            FragmentNavigator.showFragment(DiscoveryFragment())
            context.signalSuccess()
        }
        else NetworkPresenter.getSpace(
            FragmentNavigator.getCurrentFragment(),
            context.spaceId!!,
            null,
            null,
            { handleSearchGallerySpace(context, it) },
            { reportSearchGalleryError(context, it) })
    }
    private fun handleSearchGallerySpace(context: DeepLinkContext, result: SearchResultData)
    {
        FragmentNavigator.showFragment(DiscoveryFragment.forSpace(SpaceInfo(result)))
        context.signalSuccess()
    }
    private fun reportSearchGalleryError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Failed to fetch the space: %s", error.message)
        context.signalError(error)
    }

    /**
     * Launches the simple posts list for the space given by the space ID.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/simple_posts")
    @JvmStatic fun launchSimplePostsList(context: DeepLinkContext)
    {
        // Both branches filter by the content type string "Content::Posts". For the network,
        // FeedQueryCache builds default options that replace the main feed's filters; for another
        // space, ContentController opens that space with the same type. The polls and articles
        // handlers follow this pattern with "Content::Questions" and "Content::Articles".
        Timber.d("Launching Simple Posts List for space %s...", context.spaceId)

        // Launch Base Space
        if(context.spaceIdSameAsNetworkId())
        {
            // The options are looked up from FeedQueryCache by the current network's SpaceInfo and
            // the content type. This branch makes no request and signals success at once.
            val option = FeedQueryCache.getDefaultOptions(SpaceInfo.createFromCurrentNetwork(), "Content::Posts")
            FragmentNavigator.updateMainFeedFragmentFilters(option)
            context.signalSuccess()
        }
        else ContentController
            .selectSpaceId(context.spaceId!!)
            .withContentType("Content::Posts")
            .withSuccessHandler{ signalSimplePostsSuccess(context) }
            .withErrorHandler{ error -> reportSimplePostsError(context, error) }
            .go()
    }
    private fun signalSimplePostsSuccess(context: DeepLinkContext)
    {
        context.signalSuccess()
    }
    private fun reportSimplePostsError(context: DeepLinkContext, error: CommandError)
    {
        context.signalError(error)
    }

    /**
     * Launches the questions list for the space given by the space ID.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/polls")
    @JvmStatic fun launchPollsList(context: DeepLinkContext)
    {
        // The questions route below delegates here, so "/polls" and "/questions" links for the
        // same space both end in the "Content::Questions" filter.
        Timber.d("Launching Questions List for space %s...", context.spaceId)

        // Launch Base Space
        if(context.spaceIdSameAsNetworkId())
        {
            val option = FeedQueryCache.getDefaultOptions(SpaceInfo.createFromCurrentNetwork(), "Content::Questions")
            FragmentNavigator.updateMainFeedFragmentFilters(option)
            context.signalSuccess()
        }
        else ContentController
            .selectSpaceId(context.spaceId!!)
            .withContentType("Content::Questions")
            .withSuccessHandler{ signalPollsSuccess(context) }
            .withErrorHandler{ error -> reportPollsError(context, error) }
            .go()
    }
    private fun signalPollsSuccess(context: DeepLinkContext)
    {
        context.signalSuccess()
    }
    private fun reportPollsError(context: DeepLinkContext, error: CommandError)
    {
        context.signalError(error)
    }

    /**
     * Launches the questions list for the space given by the space ID.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/questions")
    @JvmStatic fun launchQuestionsList(context: DeepLinkContext)
    {
        // Delegation shares the context, so the success or error signalled by launchPollsList is
        // the outcome of this link.
        Timber.d("Redirecting to Polls List...")
        launchPollsList(context)
    }

    /**
     * Launches the articles list for the space given by the space ID.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/articles")
    @JvmStatic fun launchArticlesList(context: DeepLinkContext)
    {
        // Same as the posts list apart from the content type string "Content::Articles".
        Timber.d("Launching Articles List for space %s...", context.spaceId)

        // Launch Base Space
        if(context.spaceIdSameAsNetworkId())
        {
            val option = FeedQueryCache.getDefaultOptions(SpaceInfo.createFromCurrentNetwork(), "Content::Articles")
            FragmentNavigator.updateMainFeedFragmentFilters(option)
            context.signalSuccess()
        }
        else ContentController
            .selectSpaceId(context.spaceId!!)
            .withContentType("Content::Articles")
            .withSuccessHandler{ signalArticlesSuccess(context) }
            .withErrorHandler{ error -> reportArticlesError(context, error) }
            .go()
    }
    private fun signalArticlesSuccess(context: DeepLinkContext)
    {
        context.signalSuccess()
    }
    private fun reportArticlesError(context: DeepLinkContext, error: CommandError)
    {
        context.signalError(error)
    }

    /**
     * Launches a list of various feed items that are pinned in the given space.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/sections/{pinned_type}")
    @JvmStatic fun launchPinnedItemsList(context: DeepLinkContext)
    {
        // pinned_type is a required text field in this route, and the pinnedType!! reads rely on
        // it being filled. Both branches build the same PinnedItemsFragment; only the SpaceInfo
        // differs, current network or fetched space.
        Timber.d("Launching Pinned Items List (%s) for space %s...", context.pinnedType, context.spaceId)

        // Launch
        if(context.spaceIdSameAsNetworkId())
        {
            val info = SpaceInfo.createFromCurrentNetwork()
            FragmentNavigator.showFragment(PinnedItemsFragment.createForPinnedType(info, context.pinnedType!!))
            context.signalSuccess()
        }
        else NetworkPresenter.getSpace(
            FragmentNavigator.getCurrentFragment(),
            context.spaceId!!,
            null,
            null,
            { handlePinnedItemsSpace(context, it) },
            { reportPinnedItemsError(context, it) })
    }
    // Reads pinnedType from the context again when the fetch returns, rather than a value captured
    // before the request.
    private fun handlePinnedItemsSpace(context: DeepLinkContext, result: SearchResultData)
    {
        val info = SpaceInfo(result)
        FragmentNavigator.showFragment(PinnedItemsFragment.createForPinnedType(info, context.pinnedType!!))
        context.signalSuccess()
    }
    private fun reportPinnedItemsError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Could not fetch space: %s", error.message)
        context.signalError(error)
    }

    /**
     * Launches a list of the current user's saved posts.
     */
    @MNDeepLink("spaces/{network_id}/current_user/saved_posts")
    @JvmStatic fun launchSavedPostsList(context: DeepLinkContext)
    {
        // Needs no space or user lookup. The saved posts fragment is shown through its own show()
        // instead of FragmentNavigator.showFragment, and success follows at once.
        Timber.d("Launching Saved Posts List...")
        val fragment = PinnedItemsFragment.createForSavedPosts()
        fragment.show()
        context.signalSuccess()
    }
    //endregion

    //region Events
    /**
     * Launches a list of events within the space. If the space ID is the network ID, no specific space is used.
     * Shows the nearby tab when the tab type asks for it, otherwise the upcoming tab.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/events/(tab_type)")
    @JvmStatic fun launchEventsList(context: DeepLinkContext)
    {
        // Only "nearby" selects the nearby tab. Any other value gives "upcoming", and so does a
        // link without the optional segment (tabType null); for example ".../events/past" resolves
        // to "upcoming".
        Timber.d("Launching Events List for space %s...", context.spaceId)

        // Determine Events Component
        val eventType = when(context.tabType)
        {
            "nearby" -> "nearby"
            else -> "upcoming"
        }

        // Launch
        if(context.spaceIdSameAsNetworkId())
        {
            // At network level EventsFragment is created without a space argument, so no space
            // type check applies.
            EventsFragment.create(tab = eventType).show()
            context.signalSuccess()
        }
        else NetworkPresenter.getSpace(
            FragmentNavigator.getCurrentFragment(),
            context.spaceId!!,
            null,
            null,
            { handleEventsSpace(eventType, context, it) },
            { reportEventsError(context, it) })
    }
    // eventType is computed before the request and passed through the callback, so the tab choice
    // does not depend on the fetched space.
    private fun handleEventsSpace(eventType: String, context: DeepLinkContext, searchResultData: SearchResultData)
    {
        val info = SpaceInfo(searchResultData)
        // Only circles, courses and segments open events. Any other type is signalled as an error
        // with no CommandError.
        if(info.isAnyOfTypes(SpaceType.CIRCLE, SpaceType.COURSE, SpaceType.SEGMENT))
        {
            EventsFragment.create(space = info, tab = eventType).show()
            context.signalSuccess()
        }
        else context.signalError()
    }
    private fun reportEventsError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Could not fetch space: %s", error.message)
        context.signalError(error)
    }
    //endregion

    //region Groups/Courses
    /**
     * Launches a list of available circles (groups) in the current network with the tab determined by
     * the tab type parameter.
     */
    @MNDeepLink("spaces/{network_id}/circles/(tab_type)")
    @JvmStatic fun launchCircleList(context: DeepLinkContext)
    {
        // The tab index comes from a fixed word table: "nearby" 2, "yours" 3, "top" 1, and "all",
        // any other word or a missing segment 0. So ".../circles/yours" calls newGroupsFragment(0,
        // 3), the same call launchMemberCircleList makes for the current user.
        if(context.tabType.isNotNull())
        {
            Timber.d("Launching Circles List on tab %s...", context.tabType)
        }
        else Timber.d("Launching Circles List on default tab...")

        // Determine Tab
        val tab = when(context.tabType)
        {
            "nearby" -> 2
            "yours" -> 3
            "all" -> 0
            "top" -> 1
            else -> 0
        }

        // Show Circles
        FragmentNavigator.showFragment(GroupsFragmentBuilder.newGroupsFragment(0, tab))
        context.signalSuccess()
    }

    /**
     * Launches a list of available courses in the current network with the tab determined by
     * the tab type parameter.
     */
    @MNDeepLink("spaces/{network_id}/courses/(tab_type)")
    @JvmStatic fun launchCourseList(context: DeepLinkContext)
    {
        // Same shape as launchCircleList, but the first argument is 1 and the table differs:
        // "newest" 4, "yours" 3, "top" 1, anything else 0. "nearby" has no entry here, so
        // ".../courses/nearby" opens tab 0.
        if(context.tabType.isNotNull())
        {
            Timber.d("Launching Course List on tab %s...", context.tabType)
        }
        else Timber.d("Launching Course List on default tab...")

        // Determine Tab
        val tab = when(context.tabType)
        {
            "newest" -> 4
            "yours" -> 3
            "all" -> 0
            "top" -> 1
            else -> 0
        }

        // Show Courses
        FragmentNavigator.showFragment(GroupsFragmentBuilder.newGroupsFragment(1, tab))
        context.signalSuccess()
    }
    //endregion

    //region Topics
    /**
     * Launches a list of the topics in the space given by the space ID.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/topics")
    @JvmStatic fun launchTopicList(context: DeepLinkContext)
    {
        // At network level TopicsFollowFragment is shown with no argument. For other spaces the
        // space is fetched and handed to handleTopicListSpace, which checks its type.
        Timber.d("Launching Topic List...")

        // Launch Base Space
        if(context.spaceIdSameAsNetworkId())
        {
            Timber.d("Space ID is the Network ID. Showing Main Topic List...")
            FragmentNavigator.showFragment(TopicsFollowFragment())
            context.signalSuccess()
        }
        else NetworkPresenter.getSpace(
            FragmentNavigator.getCurrentFragment(),
            context.spaceId!!,
            null,
            null,
            { handleTopicListSpace(context, it) },
            { reportTopicListError(context, it) })
    }
    // Accepts only circles and courses. A segment, which the events route accepts, ends here in a
    // logged error with no CommandError.
    private fun handleTopicListSpace(context: DeepLinkContext, result: SearchResultData)
    {
        val info = SpaceInfo(result)
        if(info.isAnyOfTypes(SpaceType.CIRCLE, SpaceType.COURSE))
        {
            FragmentNavigator.showFragment(TopicsFollowFragment.newInstance(info))
            context.signalSuccess()
        }
        else
        {
            Timber.e("The space ID does not belong to a valid space type!")
            context.signalError()
        }
    }
    private fun reportTopicListError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Failed to fetch the space: %s", error.message)
        context.signalError(error)
    }
    //endregion

    //region Plans
    /**
     * Launches the plan product list showing the products available of the given plan bundle.
     */
    @MNDeepLink("spaces/{network_id}/bundles/{bundle_id}/products")
    @JvmStatic fun launchPlanProductList(context: DeepLinkContext)
    {
        // getBundle receives both the network and bundle IDs. The popup is given the fetched
        // bundle and its suggestedPlan, so the suggested plan comes from the response, not from
        // the link.
        Timber.d("Launching Plan Product List for bundle %s...", context.bundleId)
        NetworkPresenter.getBundle(
            FragmentNavigator.getCurrentFragment(),
            context.networkId!!,
            context.bundleId!!,
            { handleProductListBundle(context, it) },
            { reportProductListError(context, it) })
    }
    private fun handleProductListBundle(context: DeepLinkContext, bundle: BundleData)
    {
        FragmentNavigator.showFragment(ProductListPopup.forBundle(bundle, bundle.suggestedPlan))
        context.signalSuccess()
    }
    private fun reportProductListError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Failed to fetch the bundle: %s", error.message)
        context.signalError(error)
    }
    //endregion

    //region Members
    /**
     * Launches the list of members given by the optional tab type of the given space, or of the current
     * network if the space ID is the network ID.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/members/(tab_type)")
    @JvmStatic fun launchMemberList(context: DeepLinkContext)
    {
        // Tab table: "nearby" 2, "newest" 3, every other value or a missing segment 1. The tab is
        // computed before branching and, for a fetched space, is carried into
        // handleMemberListSpace as memberListType.
        if(context.tabType.isNotNull())
        {
            Timber.d("Launching Member List for space %s on tab %s...", context.spaceId, context.tabType)
        }
        else Timber.d("Launching Member List for space %s on default tab...", context.spaceId)

        // Determine Tab
        val tab = when(context.tabType)
        {
            "nearby" -> 2
            "newest" -> 3
            else -> 1
        }

        // Launch
        if(context.spaceIdSameAsNetworkId())
        {
            // For the network itself, the fragment gets Community.current()'s id and name instead
            // of a SpaceInfo, and no request is made. The fetched branch uses info.spaceTitle for
            // the title.
            Timber.d("Space ID is the Network ID. Showing Main Space Members List...")
            FragmentNavigator.showFragment(
                SpaceMembersFragment.newInstance(Community.current().id, Community.current().name, tab))
            context.signalSuccess()
        }
        else NetworkPresenter.getSpace(
            FragmentNavigator.getCurrentFragment(),
            context.spaceId!!,
            null,
            null,
            { handleMemberListSpace(tab, context, it) },
            { reportMemberListError(context, it) })
    }
    private fun handleMemberListSpace(memberListType: Int, context: DeepLinkContext, result: SearchResultData)
    {
        val info = SpaceInfo(result)
        // Only circles and courses show members. Other types end in an error with no
        // CommandError.
        if(info.isAnyOfTypes(SpaceType.CIRCLE, SpaceType.COURSE))
        {
            FragmentNavigator.showFragment(SpaceMembersFragment.newInstance(info, info.spaceTitle, memberListType))
            context.signalSuccess()
        }
        else
        {
            Timber.e("The space ID does not belong to a valid space type!")
            context.signalError()
        }
    }
    private fun reportMemberListError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Failed to fetch the space: %s", error.message)
        context.signalError(error)
    }

    /**
     * Launches the list of the current user's circles if the user ID is the current user's,
     * otherwise the profile of the given member.
     */
    @MNDeepLink("spaces/{network_id}/members/{user_id}/circles")
    @JvmStatic fun launchMemberCircleList(context: DeepLinkContext)
    {
        // Compares the current user's ID with the link's user ID. A match opens
        // newGroupsFragment(0, 3), the same call launchCircleList makes for "yours"; any other ID
        // opens that user's profile. Neither path makes a request.
        Timber.d("Launching Member Circle List for user %s...", context.userId)
        val currentUser = User.current().id
        if(currentUser == context.userId)
        {
            FragmentNavigator.showFragment(GroupsFragmentBuilder.newGroupsFragment(0, 3))
            context.signalSuccess()
        }
        else
        {
            ProfileFragment.createForUser(context.userId!!).show()
            context.signalSuccess()
        }
    }

    /**
     * Launches the events of the member given by the user ID, shown in the member's profile.
     * No tab support for this.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/members/{user_id}/events")
    @JvmStatic fun launchMemberEventList(context: DeepLinkContext)
    {
        // The space ID in the route is only logged. The member is fetched by user ID, and the
        // profile opens with createForUser(member.id, 9), using the fetched member's ID rather
        // than the link's.
        Timber.d("Launching Member Event List for space %s and user %s...", context.spaceId, context.userId)
        NetworkPresenter.getMember(
            FragmentNavigator.getCurrentFragment(),
            context.userId!!,
            { handleMemberCircleEvents(context, it) },
            { reportMemberEventsError(context, it) })
    }
    private fun handleMemberCircleEvents(context: DeepLinkContext, member: MemberData)
    {
        Timber.d("Launching Member Profile %s", member.id)
        val fragment = ProfileFragment.createForUser(member.id, 9)
        FragmentNavigator.showFragment(fragment)
        context.signalSuccess()
    }
    private fun reportMemberEventsError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Failed to fetch member: %s", error.message)
        context.signalError(error)
    }
    //endregion

    //region Creation
    /**
     * Launches the post create UI for the given space if the app can create in the given space.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/posts/new")
    @JvmStatic fun launchNewPost(context: DeepLinkContext)
    {
        // Unlike most routes, the four creation routes bind their space fetch to
        // MBApplication.getMainActivity() rather than to the current fragment.
        Timber.d("Launching New Post UI for space %s...", context.spaceId)

        // Setup Handling
        val launchUi = MNConsumer<SpaceInfo> { openNewPostUi(context, it) }

        // Launch Base Space
        if(context.spaceIdSameAsNetworkId())
        {
            // For the network itself, the consumer runs at once on the current network's
            // SpaceInfo. Otherwise it runs from the getSpace callback via deliverNewPostSpace.
            launchUi.accept(SpaceInfo.createFromCurrentNetwork())
        }
        else NetworkPresenter.getSpace(
            MBApplication.getMainActivity(),
            context.spaceId!!,
            null,
            null,
            { deliverNewPostSpace(launchUi, it) },
            { reportNewPostError(context, it) })
    }
    // canCreate("tip") gates the composer. The shared AppModel draft is reset, then tagged with
    // the space, before PostFragment is shown. When creation is not allowed, nothing opens but
    // success is still signalled.
    private fun openNewPostUi(context: DeepLinkContext, space: SpaceInfo)
    {
        if(space.canCreate("tip"))
        {
            AppModel.getInstance().draftPost.reset()
            AppModel.getInstance().draftPost.addTag(Tag.from(space))
            FragmentNavigator.showFragment(PostFragment())
            context.signalSuccess()
        }
        else
        {
            context.signalSuccess()
        }
    }
    // Wraps the fetch result in SpaceInfo and hands it to the same consumer the network branch
    // uses, so both paths end in openNewPostUi with the same context.
    private fun deliverNewPostSpace(onPerform: MNConsumer<SpaceInfo>, result: SearchResultData)
    {
        onPerform.accept(SpaceInfo(result))
    }
    private fun reportNewPostError(context: DeepLinkContext, error: CommandError)
    {
        context.signalError(error)
    }

    /**
     * Launches the article create UI for the given space if the app can create in the given space.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/articles/new")
    @JvmStatic fun launchNewArticle(context: DeepLinkContext)
    {
        // Same flow as launchNewPost, gated by canCreate("article") and ending in a web view
        // instead of PostFragment.
        Timber.d("Launching New Article UI for space %s...", context.spaceId)

        // Setup Handling
        val launchUi = MNConsumer<SpaceInfo> { openNewArticleUi(context, it) }

        // Launch Base Space
        if(context.spaceIdSameAsNetworkId())
        {
            launchUi.accept(SpaceInfo.createFromCurrentNetwork())
        }
        else NetworkPresenter.getSpace(
            MBApplication.getMainActivity(),
            context.spaceId!!,
            null,
            null,
            { deliverNewArticleSpace(launchUi, it) },
            { reportNewArticleError(context, it) })
    }
    // Success is signalled right after show() is called. Unlike the chat and settings routes, no
    // show callbacks are passed, so a web view failure does not reach the context.
    private fun openNewArticleUi(context: DeepLinkContext, space: SpaceInfo)
    {
        if(space.canCreate("article"))
        {
            WebUiNavigator.inSpace(space).createArticle().show()
            context.signalSuccess()
        }
        else
        {
            context.signalSuccess()
        }
    }
    private fun deliverNewArticleSpace(onPerform: MNConsumer<SpaceInfo>, result: SearchResultData)
    {
        onPerform.accept(SpaceInfo(result))
    }
    private fun reportNewArticleError(context: DeepLinkContext, error: CommandError)
    {
        context.signalError(error)
    }

    /**
     * Launches the event create UI for the given space if the app can create in the given space.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/events/new")
    @JvmStatic fun launchNewEvent(context: DeepLinkContext)
    {
        // Same flow as launchNewArticle, gated by canCreate("event") and opening the event
        // creation web view.
        Timber.d("Launching New Event UI for space %s...", context.spaceId)

        // Setup Handling
        val launchUi = MNConsumer<SpaceInfo> { openNewEventUi(context, it) }

        // Launch Base Space
        if(context.spaceIdSameAsNetworkId())
        {
            launchUi.accept(SpaceInfo.createFromCurrentNetwork())
        }
        else NetworkPresenter.getSpace(
            MBApplication.getMainActivity(),
            context.spaceId!!,
            null,
            null,
            { deliverNewEventSpace(launchUi, it) },
            { reportNewEventError(context, it) })
    }
    private fun openNewEventUi(context: DeepLinkContext, space: SpaceInfo)
    {
        if(space.canCreate("event"))
        {
            WebUiNavigator.inSpace(space).createEvent().show()
            context.signalSuccess()
        }
        else
        {
            context.signalSuccess()
        }
    }
    private fun deliverNewEventSpace(onPerform: MNConsumer<SpaceInfo>, result: SearchResultData)
    {
        onPerform.accept(SpaceInfo(result))
    }
    private fun reportNewEventError(context: DeepLinkContext, error: CommandError)
    {
        context.signalError(error)
    }

    /**
     * Launches the question create UI for the given space, or the current network if the space ID is the
     * network ID.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/questions/new")
    @JvmStatic fun launchNewQuestion(context: DeepLinkContext)
    {
        // Same flow as launchNewPost; openNewQuestionUi differs only in the gate and in preparing
        // the draft as a question.
        Timber.d("Launching New Question UI for space %s...", context.spaceId)

        // Setup Handling
        val launchUi = MNConsumer<SpaceInfo> { openNewQuestionUi(context, it) }

        // Launch Base Space
        if(context.spaceIdSameAsNetworkId())
        {
            launchUi.accept(SpaceInfo.createFromCurrentNetwork())
        }
        else NetworkPresenter.getSpace(
            MBApplication.getMainActivity(),
            context.spaceId!!,
            null,
            null,
            { deliverNewQuestionSpace(launchUi, it) },
            { reportNewQuestionError(context, it) })
    }
    // Question drafts call setupQuestion() between reset and tagging. The gate is
    // canCreate("poll"), and the composer is the same PostFragment used for posts.
    private fun openNewQuestionUi(context: DeepLinkContext, space: SpaceInfo)
    {
        if(space.canCreate("poll"))
        {
            AppModel.getInstance().draftPost.reset()
            AppModel.getInstance().draftPost.setupQuestion()
            AppModel.getInstance().draftPost.addTag(Tag.from(space))
            FragmentNavigator.showFragment(PostFragment())
            context.signalSuccess()
        }
        else
        {
            context.signalSuccess()
        }
    }
    private fun deliverNewQuestionSpace(onPerform: MNConsumer<SpaceInfo>, result: SearchResultData)
    {
        onPerform.accept(SpaceInfo(result))
    }
    private fun reportNewQuestionError(context: DeepLinkContext, error: CommandError)
    {
        context.signalError(error)
    }
    //endregion

    //region Post Detail
    /**
     * Launches the post detail UI for the post represented by the given post ID.
     */
    @MNDeepLink("spaces/{network_id}/posts/{post_id}")
    @JvmStatic fun launchPost(context: DeepLinkContext)
    {
        // The three post routes all open the post through ContentController.selectPostId with
        // withForceRefreshCourse(true). Each adds one option: an instance index here, a comment to
        // scroll to, or course material.
        Timber.d("Launching Post Detail UI for post %s...", context.postId)

        // Only pass the instance index when the link has one
        val instanceIndex = context.hasInstanceIndexParam().iff(context.instanceIndexParam, null)

        // Launch Post Detail
        ContentController
            .selectPostId(context.postId!!)
            .withForceRefreshCourse(true)
            .withInstanceIndex(instanceIndex)
            .withSuccessHandler{ signalPostSuccess(context) }
            .withErrorHandler{ reportPostError(context, it) }
            .go()
    }
    private fun signalPostSuccess(context: DeepLinkContext)
    {
        context.signalSuccess()
    }
    private fun reportPostError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Could not open post: %s", error.message)
        context.signalError(error)
    }

    /**
     * Launches the post detail UI for the post represented by the given post ID, scrolled to the given comment.
     */
    @MNDeepLink("spaces/{network_id}/posts/{post_id}/comments/{comment_id}")
    @JvmStatic fun launchPostComment(context: DeepLinkContext)
    {
        // comment_id is required in this route, and commentId!! relies on it; the builder is told
        // which comment to scroll to once the post is open.
        Timber.d("Launching Post Detail UI for post %s and comment %s...", context.postId, context.commentId)

        // Launch Post Detail
        ContentController
            .selectPostId(context.postId!!)
            .withForceRefreshCourse(true)
            .withScrollToCommentId(context.commentId!!)
            .withSuccessHandler{ signalPostCommentSuccess(context) }
            .withErrorHandler{ reportPostCommentError(context, it) }
            .go()
    }
    private fun signalPostCommentSuccess(context: DeepLinkContext)
    {
        context.signalSuccess()
    }
    private fun reportPostCommentError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Could not open post for comment: %s", error.message)
        context.signalError(error)
    }

    /**
     * Launches the post detail UI for the post represented by the given post ID
     * where the view is scrolled to show course children.
     */
    @MNDeepLink("spaces/{network_id}/posts/{post_id}/children")
    @JvmStatic fun launchPostChildren(context: DeepLinkContext)
    {
        // Same as launchPost, but with withScrollToCourseMaterial() and no instance index.
        Timber.d("Launching Post Children UI for post %s...", context.postId)

        // Launch Post Detail
        ContentController
            .selectPostId(context.postId!!)
            .withScrollToCourseMaterial()
            .withForceRefreshCourse(true)
            .withSuccessHandler{ signalPostChildrenSuccess(context) }
            .withErrorHandler{ reportPostChildrenError(context, it) }
            .go()
    }
    private fun signalPostChildrenSuccess(context: DeepLinkContext)
    {
        context.signalSuccess()
    }
    private fun reportPostChildrenError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Could not open post for children: %s", error.message)
        context.signalError(error)
    }
    //endregion

    //region Miscellaneous
    /**
     * Launches the space given by the space ID with the table of contents override set.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/content")
    @JvmStatic fun launchCourseContent(context: DeepLinkContext) = launchSpaceInternal(context, tableOfContentsOverride = true)

    /**
     * Launches the member profile UI for the member represented by the given user ID.
     */
    @MNDeepLink("spaces/{network_id}/members/{user_id}")
    @JvmStatic fun launchMember(context: DeepLinkContext)
    {
        // The member is fetched before the profile opens, so a failed lookup reports the
        // CommandError and opens nothing. launchMemberCircleList, by contrast, opens a profile
        // straight from the link's ID.
        Timber.d("Launching Member Profile UI for user %s...", context.userId)
        NetworkPresenter.getMember(
            FragmentNavigator.getCurrentFragment(),
            context.userId!!,
            { handleMemberProfile(context, it) },
            { reportMemberProfileError(context, it) })
    }
    private fun handleMemberProfile(context: DeepLinkContext, member: MemberData)
    {
        Timber.d("Launching Member Profile %s", member.id)
        FragmentNavigator.showFragment(ProfileFragment.createForUser(member.id))
        context.signalSuccess()
    }
    private fun reportMemberProfileError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Could not fetch member: %s", error.message)
        context.signalError(error)
    }

    /**
     * Launches the announcement UI for the announcement represented by the given announcement ID.
     */
    @MNDeepLink("spaces/{network_id}/announcements/{announcement_id}")
    @JvmStatic fun launchAnnouncement(context: DeepLinkContext)
    {
        // The announcement is fetched first, and the full AnnouncementData is given to the
        // fragment; on failure nothing is shown.
        Timber.d("Launching Announcement UI for announcement %s...", context.announcementId)
        NetworkPresenter.getAnnouncement(
            FragmentNavigator.getCurrentFragment(),
            context.announcementId!!,
            { handleAnnouncement(context, it) },
            { reportAnnouncementError(context, it) })
    }
    private fun handleAnnouncement(context: DeepLinkContext, announcement: AnnouncementData)
    {
        FragmentNavigator.showFragment(AnnouncementFragment.newInstance(announcement))
        context.signalSuccess()
    }
    private fun reportAnnouncementError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Could fetch announcement: %s", error.message)
        context.signalError(error)
    }

    /**
     * Launches the chat UI with the given user profile ID.
     */
    @MNDeepLink("spaces/{network_id}/members/{user_id}/chat")
    @JvmStatic fun launchChatMessage(context: DeepLinkContext)
    {
        // Fetches the member by user ID, then opens the message screen for that member in
        // openChatMessage.
        Timber.d("Launching Chat UI with user %s...", context.userId)
        NetworkPresenter.getMember(
            FragmentNavigator.getCurrentFragment(),
            context.userId!!,
            { openChatMessage(context, it) },
            { reportChatMessageError(context, it) })
    }
    private fun openChatMessage(context: DeepLinkContext, member: MemberData)
    {
        // The as cast requires the fetched MemberData to be a PersonThinData; otherwise Kotlin
        // throws ClassCastException before signalSuccess is reached.
        FragmentNavigator.showFragment(MessageFragment.create(member as PersonThinData))
        context.signalSuccess()
    }
    private fun reportChatMessageError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Could fetch announcement: %s", error.message)
        context.signalError(error)
    }

    /**
     * Launches the notifications UI for the current network.
     */
    @MNDeepLink("spaces/{network_id}/notifications")
    @JvmStatic fun launchNotifications(context: DeepLinkContext)
    {
        // Pops to the notifications screen through FragmentNavigator and reports success straight
        // away; no notification is fetched.
        Timber.d("Launching Notifications UI")
        FragmentNavigator.popToNotificationsFragment()
        context.signalSuccess()
    }

    /**
     * Launches the members UI for the given notification ID.
     */
    @MNDeepLink("spaces/{network_id}/notifications/{notification_id}/members")
    @JvmStatic fun launchMembersNotification(context: DeepLinkContext)
    {
        // Fetches the members tied to the notification ID and shows them in a list built from the
        // fetched items.
        Timber.d("Launching Members Notification with notification %s...", context.notificationId)
        NetworkPresenter.getNotificationMembers(
            FragmentNavigator.getCurrentFragment(),
            context.notificationId!!,
            { handleMembersNotification(context, it) },
            { reportMembersNotificationError(context, it) })
    }
    private fun handleMembersNotification(context: DeepLinkContext, members: ListData<MemberData>)
    {
        // The items of the returned ListData are wrapped in a MemberList for the fragment.
        FragmentNavigator.showFragment(GeneralMembersListFragment
            .fromPreFetchedList(MemberList(members.items), ""))
        context.signalSuccess()
    }
    private fun reportMembersNotificationError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Could fetch announcement: %s", error.message)
        context.signalError(error)
    }

    /**
     * Launches the ambassador account UI for the current network. The network must have the
     * ambassador feature enabled in order to work. If not, the link is ignored.
     */
    @MNDeepLink("spaces/{network_id}/ambassador")
    @JvmStatic fun launchAmbassador(context: DeepLinkContext)
    {
        // Success is signalled whether or not the feature check passes. When Community.current()
        // does not report the feature enabled, only a warning is logged and no screen opens.
        Timber.d("Launching Ambassador UI...")
        if(Community.current().isFeatureEnabled(11))
        {
            FragmentNavigator.showFragment(AmbassadorFragment())
        }
        else
        {
            Timber.w("Network does not have the Ambassador feature enabled. Ignoring link.")
        }
        context.signalSuccess()
    }

    /**
     * Launches the invite UI for the given space.
     * The optional tab type is passed on to the invite flow.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/invite/(tab_type)")
    @JvmStatic fun launchInvite(context: DeepLinkContext)
    {
        // tab_type is optional in this route, so context.tabType may be null and is passed on
        // unchanged; the network and space IDs are required. The failure lambda logs the error and
        // forwards it.
        Timber.d("Launching Invite to space %s...", context.spaceId)
        ExternalServiceHelper.invite(context.networkId!!, context.spaceId!!, context.tabType,
            { context.signalSuccess() },
            { Timber.e("Could not launch invite: %s", it.message); context.signalError(it) })
    }

    /**
     * Launches the share prompt for the given space. No tab type.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/share")
    @JvmStatic fun launchSharePrompt(context: DeepLinkContext)
    {
        // Asks for a referral link for the space and opens the share card with it; the space
        // itself is not fetched.
        Timber.d("Launching Share Card for space %s...", context.spaceId)
        NetworkPresenter.getReferralLink(
            FragmentNavigator.getCurrentFragment(),
            context.spaceId!!,
            { handleReferralLink(context, it) },
            { reportReferralLinkError(context, it) })
    }
    private fun handleReferralLink(context: DeepLinkContext, link: ReferralLinkData)
    {
        // Only the referralLink field of the response is used.
        val referralLink = link.referralLink
        AppUtil.launchShareCard(referralLink)
        context.signalSuccess()
    }
    private fun reportReferralLinkError(context: DeepLinkContext, error: CommandError)
    {
        Timber.w("Could not fetch referral link: %s", error.message)
        context.signalError(error)
    }

    /**
     * Launches a Network Settings UI specified by the wildcard settings path.
     */
    @MNDeepLink("spaces/{network_id}/settings/*")
    @JvmStatic fun launchSettingsNetwork(context: DeepLinkContext)
    {
        // The wildcard path only changes the log line. The same path, empty or not, is handed to
        // the network settings web view.
        if(context.wildcardPath.isNotEmpty())
        {
            Timber.d("Launching Network Settings Path: %s", context.wildcardPath)
        }
        else Timber.d("Launching Network Settings")

        WebUiNavigator.inNetwork().settings(context.wildcardPath)
            .show({ signalNetworkSettingsSuccess(context) }, { signalNetworkSettingsFailure(context) })
    }
    private fun signalNetworkSettingsSuccess(context: DeepLinkContext)
    {
        Timber.d("Web UI Launch Success...")
        context.signalSuccess()
    }
    private fun signalNetworkSettingsFailure(context: DeepLinkContext)
    {
        Timber.e("Web UI Launch Failure!")
        context.signalError()
    }

    /**
     * Launches a Space Settings UI specified by the wildcard settings path.
     */
    @MNDeepLink("spaces/{network_id}/spaces/{space_id}/settings/*")
    @JvmStatic fun launchSettingsSpace(context: DeepLinkContext)
    {
        // Unlike the network settings route, this one fetches the space first so the web view can
        // be scoped to it. A fetch failure is reported with its CommandError, a web view failure
        // without one.
        if(context.wildcardPath.isNotEmpty())
        {
            Timber.d("Launching Space (%s) Settings Path: %s", context.spaceId, context.wildcardPath)
        }
        else Timber.d("Launching Space Settings for space %s", context.spaceId)

        NetworkPresenter.getSpace(
            FragmentNavigator.getCurrentFragment(),
            context.spaceId!!,
            null,
            null,
            { openSpaceSettingsWebUi(context, it) },
            { reportSpaceSettingsError(context, it) })
    }
    private fun openSpaceSettingsWebUi(context: DeepLinkContext, result: SearchResultData)
    {
        // Applies the same wildcardPath that the network route uses to a settings web view scoped
        // to the fetched space.
        WebUiNavigator.inSpace(SpaceInfo(result)).settings(context.wildcardPath)
            .show({ signalSpaceSettingsSuccess(context) }, { signalSpaceSettingsFailure(context) })
    }
    private fun signalSpaceSettingsSuccess(context: DeepLinkContext)
    {
        Timber.d("Web UI Launch Success...")
        context.signalSuccess()
    }
    private fun signalSpaceSettingsFailure(context: DeepLinkContext)
    {
        Timber.e("Web UI Launch Failure!")
        context.signalError()
    }
    private fun reportSpaceSettingsError(context: DeepLinkContext, error: CommandError)
    {
        Timber.w("Could not fetch space: %s", error.message)
        context.signalError(error)
    }
    //endregion

    //region App Settings
    /**
     * Launches the Settings Root UI.
     */
    @MNDeepLink("spaces/{network_id}/app-settings")
    @JvmStatic fun launchSettingsApp(context: DeepLinkContext)
    {
        // Opens the settings root with no network or space lookup; network_id in the route is not
        // read.
        Timber.d("Launching Application Settings UI")
        FragmentNavigator.showFragment(SettingsRootFragment())
        context.signalSuccess()
    }

    /**
     * Launches the Settings Notifications UI.
     */
    @MNDeepLink("spaces/{network_id}/app-settings/notifications")
    @JvmStatic fun launchSettingsNotifications(context: DeepLinkContext)
    {
        Timber.d("Launching Notification Settings UI")
        FragmentNavigator.showFragment(SettingsNotificationsFragment.create())
        context.signalSuccess()
    }

    /**
     * Launches the Payment Purchases UI.
     */
    @MNDeepLink("spaces/{network_id}/app-settings/purchase-summary")
    @JvmStatic fun launchSettingsPurchases(context: DeepLinkContext)
    {
        Timber.d("Launching Purchase Summary Settings UI")
        // PaymentController is given only a success callback, so this handler has no path that
        // signals an error. The legacy subscription route below reaches the same code.
        PaymentController.launchPurchases { signalPurchasesSuccess(context) }
    }
    private fun signalPurchasesSuccess(context: DeepLinkContext)
    {
        context.signalSuccess()
    }

    /**
     * Launches the Payment Purchases Detail UI for a Plan.
     */
    @MNDeepLink("spaces/{network_id}/app-settings/purchase-summary/bundles/{bundle_id}")
    @JvmStatic fun launchSettingsPlanDetail(context: DeepLinkContext)
    {
        Timber.d("Launching Plan Detail Settings UI for bundle %s", context.bundleId)
        // The error lambda is the second argument and the success lambda trails the call. The
        // error is forwarded to the context as is, without a log line.
        PaymentController.launchPlanInfo(context.bundleId!!, { context.signalError(it) }) { signalPlanDetailSuccess(context) }
    }
    private fun signalPlanDetailSuccess(context: DeepLinkContext)
    {
        context.signalSuccess()
    }

    // Opens the profile edit screen through its own show() and succeeds at once; no profile is
    // fetched first.
    @MNDeepLink("spaces/{network_id}/app-settings/profile")
    @JvmStatic fun launchAppSettingsProfileEdit(context: DeepLinkContext)
    {
        Timber.d("Launching Profile Edit from App Settings URI")
        ProfileEditFragment.create().show()
        context.signalSuccess()
    }
    //endregion

    //region Legacy
    /**
     * Redirects legacy link to non-legacy route.
     */
    @MNDeepLink("spaces/{network_id}/app-settings/subscription")
    @JvmStatic fun launchSettingsPurchasesLegacy(context: DeepLinkContext)
    {
        // Shares the context with launchSettingsPurchases, so "app-settings/subscription" and
        // "app-settings/purchase-summary" reach the same purchases screen and signal.
        Timber.d("Redirecting legacy link to non-legacy route...")
        launchSettingsPurchases(context)
    }
    //endregion

    //region Internal
    /**
     * Using the space info representation of the given space, launches the most appropriate default UI
     * for the given space.
     */
    private fun launchSpaceInternal(
        context: DeepLinkContext,
        feedOverride: Boolean = false, tableOfContentsOverride: Boolean = false)
    {
        // Shared by launchSpace, launchSpaceFeed and launchCourseContent, whose routes all contain
        // {space_id}; the spaceId!! below relies on that. This is the only space fetch here that
        // forwards the link's referral and invite tokens to getSpace. Example: launchCourseContent
        // passes tableOfContentsOverride true and feedOverride false, and both flags reach
        // ContentController unchanged.
        Timber.d("Launching Space %s...", context.spaceId)

        // Launch Base Space
        if(context.spaceIdSameAsNetworkId())
        {
            // Network-level links never reach ContentController. The main feed is brought back and
            // success is reported without a request, whatever override flags were passed.
            Timber.d("Space ID is the same as Network ID. Popping to Main Feed...")
            FragmentNavigator.popToMainFeedFragment()
            context.signalSuccess()
        }
        else NetworkPresenter.getSpace(
            FragmentNavigator.getCurrentFragment(),
            context.spaceId!!,
            context.referralTokenParam,
            context.inviteTokenParam,
            { handleSpaceInfoResult(feedOverride, tableOfContentsOverride, context, it) },
            { reportLaunchSpaceError(context, it) })
    }
    // Runs after getSpace returns. The fetched SearchResultData becomes a SpaceInfo, and
    // ContentController picks the screen using the two flags as overrides. Its success or failure,
    // not the fetch's, drives the final signal.
    private fun handleSpaceInfoResult(feedOverride: Boolean, tableOfContentsOverride: Boolean, context: DeepLinkContext, result: SearchResultData)
    {
        ContentController
            .selectSpaceInfo(SpaceInfo(result))
            .withFeedOverride(feedOverride)
            .withTableOfContentsOverride(tableOfContentsOverride)
            .withSuccessHandler{ signalSpaceInfoSuccess(context) }
            .withErrorHandler{ error -> reportSpaceInfoError(context, error) }
            .go()
    }
    private fun signalSpaceInfoSuccess(context: DeepLinkContext)
    {
        context.signalSuccess()
    }
    private fun reportSpaceInfoError(context: DeepLinkContext, error: CommandError)
    {
        context.signalError(error)
    }
    // Fetch failures are logged here, while ContentController failures go through
    // reportSpaceInfoError without a log line.
    private fun reportLaunchSpaceError(context: DeepLinkContext, error: CommandError)
    {
        Timber.e("Failed to fetch the space: %s", error.message)
        context.signalError(error)
    }
    //endregion
}
