/*
 * Builds the "about" screen for a space, whether network, topic, course or any other space type,
 * and decides which membership action the viewer is offered. onSetupComponents fills the header
 * and two hero texts. Unless the lite version is running, it also adds an action container with a
 * primary button, a status text, a helper text and a secondary button, then calls
 * configurePrivacyActions to choose among them from topic status, privacy and membership.
 * Subclasses add further cards through addAboutCard, addManageCard and addWelcomePostsCard, and
 * fill the header through setupHeader. Each button tap goes through runIfNotBusy, so the button is
 * busy until a network callback marks it idle and then either updates the space or shows an error
 * dialog.
 */
package com.syrino.android.views.fragments.about

import android.content.Intent

import androidx.recyclerview.widget.LinearLayoutManager

import com.syrino.android.R
import com.syrino.android.extensions.dimen
import com.syrino.android.extensions.getString as getResourceString
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.FragmentModel
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.generic.ContainerModel
import com.syrino.android.models.component.generic.LinkModel
import com.syrino.android.models.component.generic.RecyclerModel
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.models.component.headers.DynamicTitleHeaderModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.constants.SpacePrivacy
import com.syrino.android.models.constants.SpaceType
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.DiscoveryEmpty
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.User
import com.syrino.android.models.data.VideoSource
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.models.json.data.UserData
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.AppSession
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.PlanAboutLauncher
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.presenters.utils.ExternalServiceHelper
import com.syrino.android.presenters.video.VideoManager
import com.syrino.android.utils.PaymentUtils
import com.syrino.android.views.adapters.DiscoveryCardAdapter
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.ContainerComponent
import com.syrino.android.views.component.generic.LinkComponent
import com.syrino.android.views.component.generic.RecyclerComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.headers.DynamicTitleHeaderComponent
import com.syrino.android.views.fragments.SpaceMembersFragment
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.fragments.component.content.BaseInfoFragment
import com.syrino.android.views.fragments.onboarding.Onboarding
import com.syrino.android.views.fragments.settings.SettingsRootFragment
import com.syrino.android.views.fragments.settings.SpaceManagementFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.populators.TopBarPopulator
import com.syrino.android.views.utils.DialogUtil

import java.util.Locale

import timber.log.Timber

/**
 * Shared base for about screens; the self-referencing type parameter T is passed on to
 * BaseInfoFragment, and every click helper takes a BaseAboutFragment<T> so it acts on that
 * fragment's own space and components.
 */
abstract class BaseAboutFragment<T : BaseAboutFragment<T>> : BaseInfoFragment<T>()
{
    companion object
    {
        // Argument key that spaceLazy reads the SpaceInfo from.
        const val ARGUMENT_SPACE = "space"
        // Filter passed to NetworkPresenter.getPinnedItems so that only welcome posts are loaded
        // into the welcome card.
        const val WELCOME_POSTS_FILTER: String = "welcome"
    }

    // region Properties
    // Components
    // Rounded top corners, white background
    private val titleHeader = DynamicTitleHeaderComponent(DynamicTitleHeaderModel.newInstance(this)).setCornerStyle(1).setBackgroundStyle(1)
    /**
     * Starts with a 30dp bottom gap; setSubText moves that gap to the hint text whenever a hint is
     * shown below.
     */
    private val subTextComponent = TextComponent(TextModel()).setStyle(4128768).withBottomMarginRes(R.dimen.pixel_30dp)
    /**
     * Shown or hidden only by setSubText.
     */
    private val hintTextComponent = TextComponent(TextModel()).setStyle(3212544)
    /**
     * Holds the primary button, status text, helper text and secondary button in that order; it is
     * added to the screen only outside the lite version.
     */
    private val actionContainer = ContainerComponent.create()
    /**
     * The primary button is where most privacy branches put their single action, and its title,
     * click handler and style are replaced by whichever branch runs.
     */
    private val primaryButton = ButtonComponent(ButtonModel()).setStyle(ButtonStyle.FILL_SPACE)
    /**
     * Stays hidden unless a pending access request or a paid space that cannot be bought in the
     * app gives it text.
     */
    private val statusTextComponent = TextComponent(TextModel()).setStyle(22)
    /**
     * Used only by the paid branch, when digital plans cannot be purchased, to explain how to get
     * access.
     */
    private val helperTextComponent = TextComponent(TextModel()).setStyle(3342336)
    /**
     * Hidden by configurePrivacyActions and shown again only by setAlreadyMemberButton(primary =
     * false) for private networks.
     */
    private val secondaryButton = ButtonComponent(ButtonModel()).setStyle(ButtonStyle.OUTLINE_SPACE)

    /**
     * Lazy, so getArgumentSafe runs on the first read of space rather than while the fragment is
     * being constructed; SpaceInfo.createFromIntermediateNetwork(true) is the second argument
     * handed to it.
     */
    private val spaceLazy = lazy { getArgumentSafe(ARGUMENT_SPACE, SpaceInfo.createFromIntermediateNetwork(true)) }
    /**
     * Every getter and click handler below reads this one instance, and membership changes are
     * written back to it through setIsMember and memberCount.
     */
    val space: SpaceInfo by spaceLazy

    // endregion

    override fun onCreateFragmentModel(): FragmentModel = FragmentModel(this, "about")

    /**
     * Order matters: the header and hero texts go in first, the action children are added and
     * themed next, and configurePrivacyActions runs last because it shows or hides those
     * already-added children.
     */
    override fun onSetupComponents()
    {
        super.onSetupComponents()
        TopBarPopulator.populate(titleHeader, this)
        addHeroComponent(subTextComponent)
        addHeroComponent(hintTextComponent)

        // In the lite version the screen keeps only the header and texts, so
        // configurePrivacyActions never runs and no action buttons exist.
        if (isLiteVersion()) { return }

        addHeroComponent(actionContainer)
        actionContainer.addChild(primaryButton)
        primaryButton.model.setThemeContext(space)
        statusTextComponent.model.setThemeContext(space)
        helperTextComponent.model.setThemeContext(space)

        actionContainer.addChild(statusTextComponent)
        actionContainer.addChild(helperTextComponent)

        // Both texts start hidden so that only the privacy branch that needs them makes them
        // visible.
        statusTextComponent.model.gone()
        helperTextComponent.model.gone()
        actionContainer.addChild(secondaryButton)
        secondaryButton.model.setThemeContext(space)
        configurePrivacyActions()
    }

    /**
     * Fills the title header from the space; badge may be null. Topics get a more-menu button
     * instead of an avatar and subtitle.
     */
    fun setupHeader(badge: BadgeModel?)
    {
        titleHeader.model
                .setTitle(space.spaceTitle)
                .setImageUrl(space.headerImageUrl)
                .setThemeContext(space)
                .showPlayIcon(space.hasHeaderVideo())
                .setBadge(badge)

        // The type label appears under the title for every space except a network.
        if (!space.isNetwork) { titleHeader.model.setContext(space.typeName) }
        // The click listener is attached only when the play icon set above is shown, so tapping a
        // header without a video does nothing.
        if (space.hasHeaderVideo()) { titleHeader.setImageClickListener { openHeaderVideo(it) } }

        if (!space.isTopic)
        {
            titleHeader.model.setAvatarUrl(space.avatarUrl)
            subTextComponent.model.setText(space.spaceSubTitle)
        }
        else
        {
            // AboutTopicFragment supplies the space the topic belongs to; any other subclass falls
            // back to the current network.
            val owningSpace = when (this)
            {
                is AboutTopicFragment -> this.owningSpace
                else -> SpaceInfo.createFromCurrentNetwork()
            }

            titleHeader.model.setRightIconResId(R.drawable.more_24)
            // The click opens the topic menu bound to the owning space chosen above.
            titleHeader.setRightButtonOnClickListener { showTopicMoreMenu(owningSpace, it) }
        }
    }

    /**
     * Logs the header video URL and hands the header video to VideoManager to play; the component
     * argument is not read.
     */
    private fun openHeaderVideo(component: DynamicTitleHeaderComponent)
    {
        Timber.d("Video Link Clicked: %s", space.headerVideo.url)
        VideoManager.launch(this, VideoSource.createFromHeader(space.headerVideo))
    }

    private fun showTopicMoreMenu(owningSpace: SpaceInfo, component: DynamicTitleHeaderComponent)
    {
        // The menu receives the current blacklist state for this topic, and its callback re-runs
        // refreshFollowButton so the button matches a hide or unhide made from the menu.
        DialogUtil.showTopicsMoreMenu(User.current().hasBlacklistedTopic(space.spaceId), owningSpace, space.topic) {refreshFollowButtonFor(this)}
    }

    /**
     * Forwards to refreshFollowButton on the given fragment.
     */
    private fun refreshFollowButtonFor(fragment: BaseAboutFragment<T>)
    {
        fragment.refreshFollowButton()
    }

    /**
     * Keeps the 30dp gap below whichever text is last. For null or "", the hint is hidden and the
     * subtitle keeps 30dp. For a real text, the subtitle drops to 8dp and the hint shows the text
     * with 30dp below it.
     */
    protected fun setSubText(text: String?)
    {
        if (text.isNullOrEmpty())
        {
            subTextComponent.withBottomMarginRes(R.dimen.pixel_30dp)
            hintTextComponent.model.gone()
        }
        else
        {
            subTextComponent.withBottomMarginRes(R.dimen.pixel_8dp)
            hintTextComponent.withBottomMarginRes(R.dimen.pixel_30dp).model.show().setText(text)
        }
    }

    /**
     * Starts from a visible primary button and a hidden secondary button, then lets one branch
     * overwrite them. A topic is handled first whatever its privacy. A null or empty privacy, or
     * an unknown privacy value, changes nothing further.
     */
    private fun configurePrivacyActions()
    {
        primaryButton.model.show()
        secondaryButton.model.gone()
        when
        {
            // A topic's button shows follow state, not membership actions.
            space.isTopic -> refreshFollowButton()
            !space.privacy.isNullOrEmpty() -> when(space.privacy)
            {
                // Public spaces: members get Invite; non-members get an action that depends on the
                // space type.
                SpacePrivacy.PUBLIC ->
                    when (isMember)
                    {
                        true -> setInviteButton()
                        else -> when(space.type)
                        {
                            // A network sets nothing here, a course offers to start a group, and every
                            // other type offers to join.
                            SpaceType.NETWORK -> {}
                            SpaceType.COURSE -> setStartGroupButton()
                            else -> setJoinButton()
                        }
                    }
                // Secret spaces: a member who may invite gets Invite. A member who may not invite
                // gets an explanatory text and no button. A non-member sees the request-access
                // text, and only a network offers "already a member" in the primary slot.
                SpacePrivacy.SECRET ->
                    when (isMember)
                    {
                        true -> when(space.canInvite())
                        {
                            true -> setInviteButton()
                            else ->
                            {
                                // Without invite rights the primary button is hidden, so this text
                                // is the member's only feedback.
                                setSubText(getResourceString(R.string.space_secret_invite_disabled))
                                primaryButton.model.gone()
                            }
                        }
                        else ->
                        {
                            setSubText(getStringTemplate(R.string.space_secret_request_access_template, space.spaceTitle, space.typeName))
                            when(space.isNetwork)
                            {
                                true -> setAlreadyMemberButton(primary = true)
                                else -> primaryButton.model.gone()
                            }
                        }
                    }
                // Private spaces: a member without invite rights is told the host approves invites
                // and is offered Share instead. A non-member enters the request-access state.
                SpacePrivacy.PRIVATE ->
                    when (isMember)
                    {
                        true ->
                        {
                            when(space.canInvite())
                            {
                                true -> setInviteButton()
                                else ->
                                {
                                    setSubText(getStringTemplate(R.string.space_private_host_approve_invite_template, space.spaceTitle, space.typeName))
                                    setShareButton()
                                }
                            }
                        }
                        else ->
                        {
                            setRequestAccessState()
                            // A private network also offers "already a member" in the secondary
                            // slot, because the primary slot holds the request-access action.
                            if(space.isNetwork) { setAlreadyMemberButton(primary = false) }
                        }
                    }
                // Paid spaces: members get Invite or Share. Non-members get one of three outcomes:
                // no plan to buy, a purchase button, or an explanation of how to buy outside the
                // app.
                SpacePrivacy.PAID ->
                    when (isMember)
                    {
                        true ->
                        {
                            when(space.canInvite())
                            {
                                true -> setInviteButton()
                                else -> setShareButton()
                            }
                        }
                        else ->
                        {
                            // The negation makes true mean there is no suggested plan; the button
                            // then keeps the outline style with the "not available" title, and
                            // this branch sets no click handler.
                            when (!space.hasSuggestedPlan())
                            {
                                true ->
                                {
                                    primaryButton.model.setTitle(getResourceString(R.string.not_available_for_purchase))
                                    primaryButton.setStyle(ButtonStyle.OUTLINE_G6_FILL)
                                }
                                else ->
                                {
                                    // Purchasing depends on the intermediate community's
                                    // canPurchaseDigitalPlans, not on the space.
                                    when (Community.intermediate(true).canPurchaseDigitalPlans())
                                    {
                                        // The button text comes from PaymentUtils for this space,
                                        // and a tap goes to handlePaidPurchase.
                                        true -> primaryButton.model.setTitle(PaymentUtils.getSpacePaidButtonText(space)).setOnClickHandler { model -> handlePaidPurchase(this, model) }
                                        else ->
                                        {
                                            val suggestedPlan = space.suggestedPlan
                                            primaryButton.model.gone()
                                            // The verb follows the plan: access for a free plan,
                                            // buy for a one-time purchase, and subscribe for
                                            // anything else.
                                            statusTextComponent.setStyle(2293792).model
                                                .setText(getStringTemplate(
                                                    R.string.how_to_purchase_template,
                                                    if (suggestedPlan.isFree) { R.string.access } else { if (suggestedPlan.isOneTimePurchase) { R.string.buy } else { R.string.subscribe }}
                                                )).show()
                                            // Uses the same rule, but a free plan says get_access
                                            // instead of access; each verb is lower-cased with the
                                            // default locale to fit inside the sentence.
                                            helperTextComponent.model
                                                .setText(getStringTemplate(
                                                    R.string.cant_make_purchases_android_template,
                                                    if (suggestedPlan.isFree) { getResourceString(R.string.get_access).lowercase(Locale.getDefault()) } else { if (suggestedPlan.isOneTimePurchase) { getResourceString(R.string.buy).lowercase(Locale.getDefault()) } else { getResourceString(R.string.subscribe).lowercase(Locale.getDefault()) }}
                                                )).show()
                                        }
                                    }
                                }
                            }
                        }
                    }
                else -> {}
            }
        }
    }

    /**
     * A space whose suggested plan bundle type is multiple only scrolls to the bottom. Otherwise
     * the button is marked busy and the plan screen for the suggested plan's bundle is launched
     * with a spinner; both success and error return the button to idle.
     */
    private fun handlePaidPurchase(fragment: BaseAboutFragment<T>, model: ButtonModel)
    {
        when
        {
            fragment.space.isSuggestedPlanBundleTypeMultiple -> fragment.scrollToBottom()
            else ->
            {
                model.markBusy()
                PlanAboutLauncher
                    .forBundle(fragment.space.suggestedPlan.bundleId)
                    .withSpinner(true)
                    .withSuccessHandler { markButtonIdle(model) }
                    .withErrorHandler { showPurchaseError(model, it) }
                    .go()
            }
        }
    }

    private fun markButtonIdle(model: ButtonModel)
    {
        model.markIdle()
    }

    /**
     * Clears the busy state before showing the error, so the button can be tapped again after the
     * dialog.
     */
    private fun showPurchaseError(model: ButtonModel, error: CommandError)
    {
        model.markIdle()
        DialogUtil.showError(error)
    }

    /**
     * Adds an "about this space" card whose title is built from siloName, then adds one row per
     * code in links, in the order given. Codes other than 0 to 3 add nothing, and a repeated code
     * adds its row again. For example, addAboutCard(true, 0, 1, 3) gives a details row, a
     * member-count row and, when the conditions allow, a location row. The card is returned so
     * that the caller can append more rows.
     */
    protected fun addAboutCard(allowClick: Boolean, vararg links: Int): ContainerComponent
    {
        val card = addCardedComponent(StringUtil.getStringTemplate(R.string.about_this_space_template, space.siloName))
        links.forEach {
            when(it)
            {
                // Member count
                1 ->
                {
                    // Membership is read once, when the card is built, so a non-member sees a
                    // disabled row and openMemberList ignores the tap even if membership changes
                    // later.
                    val enabled = space.isMember
                    card.addChild(LinkComponent(LinkModel()
                                                        .setLeftIconPerson()
                                                        .setTitle(SpaceInfo.buildMemberCountText(space.memberCount))
                                                        .setRightIconChevronForward()
                                                        .setThemeContext(space)
                                                        .markEnabled(enabled)
                                                        .setOnClickHandler { model -> openMemberList(enabled, this, model) }).withDefaultHorizontalMargins())
                }

                // Company website
                2 ->
                {
                    // The row is added only when a URL exists and allowClick is true, so
                    // markEnabled below always receives true.
                    if (space.companyUrl.isNotBlank() && allowClick)
                    {
                        card.addChild(LinkComponent(LinkModel()
                            .setLeftIconLink()
                            .setRightIconChevronForward()
                            .markEnabled(allowClick)
                            .setTitle(R.string.visit_our_website)
                            .setThemeContext(space)
                            .setOnClickHandler { model -> openCompanyWebsite(this, model) })
                            .withDefaultHorizontalMargins())
                    }
                }

                // Location
                3 ->
                {
                    // The row also depends on a community feature flag. It has no click handler
                    // and no theme context.
                    if (Community.current().isFeatureEnabled(10) && space.location.isNotBlank())
                    {
                        card.addChild(LinkComponent(LinkModel().setLeftIconLocation().setTitle(space.location)).withDefaultHorizontalMargins())
                    }
                }

                // Network details
                0 ->
                {
                    // An informational row with no click handler, built from the space and the
                    // intermediate community's avatar.
                    card.addChild(LinkComponent(LinkModel()
                        .setTitle(SpaceInfo.buildInfoText(space))
                        .setThemeContext(space)
                        .setLeftAvatarUrl(Community.intermediate(true).avatarUrl)).withDefaultHorizontalMargins())
                }
            }
        }

        return card
    }

    /**
     * Opens the member list only when the row was built as enabled.
     */
    private fun openMemberList(memberView: Boolean, fragment: BaseAboutFragment<T>, link: LinkModel?)
    {
        if (memberView) { SpaceMembersFragment.newInstance(fragment.space).show() }
    }

    /**
     * Opens the space's company URL in the browser after logging it.
     */
    private fun openCompanyWebsite(fragment: BaseAboutFragment<T>, link: LinkModel?)
    {
        Timber.d("Opening Link: %s", fragment.space.companyUrl)
        AppUtil.launchBrowser(fragment.space.companyUrl)
    }

    /**
     * Adds nothing in the lite version or for non-members. Members get personal settings, and
     * hosts also get the space settings row.
     */
    protected fun addManageCard()
    {
        if (isLiteVersion()) { return }

        if (isMember)
        {
            val card = addCardedComponent(R.string.manage)
            card.addChild(LinkComponent(LinkModel()
                    .setTitle(R.string.personal_settings)
                    .setLeftIconSettings()
                    .setThemeContext(space)
                    .setRightIconChevronForward()
                    .setOnClickHandler { model -> openSettingsFromManage(this, model) }).withDefaultHorizontalMargins())
            if (space.isHost)
            {
                card.addChild(LinkComponent(LinkModel()
                        .setTitle(StringUtil.getStringTemplate(R.string.space_settings_template, space.siloName))
                        .setLeftIconSettings()
                        .setThemeContext(space)
                        .setRightIconChevronForward()
                        .setOnClickHandler { model -> openSpaceSettings(this, model) }).withDefaultHorizontalMargins())
            }
        }
    }

    /**
     * A network opens the general settings root; any other space opens its own management screen.
     */
    private fun openSettingsFromManage(fragment: BaseAboutFragment<T>, link: LinkModel?)
    {
        when
        {
            fragment.space.isNetwork ->
            {
                Timber.v("Launching General Settings")
                FragmentNavigator.showFragment(SettingsRootFragment())
            }
            else ->
            {
                Timber.v("Launching Space Settings for: %s", fragment.space.spaceTitle)
                FragmentNavigator.showFragment(SpaceManagementFragment.newInstance(fragment.space))
            }
        }
    }

    /**
     * Space settings open in the web UI scoped to this space.
     */
    private fun openSpaceSettings(fragment: BaseAboutFragment<T>, link: LinkModel?)
    {
        WebUiNavigator.inSpace(fragment.space).settings().show()
    }

    /**
     * In the lite version, returns a new container that is never added to the body. Otherwise,
     * adds the card to the body at once and returns it before the pinned items arrive; the card is
     * filled or hidden later by the callbacks.
     */
    protected fun addWelcomePostsCard(): ContainerComponent
    {
        if (isLiteVersion()) { return ContainerComponent.create() }
        val container = ContainerComponent(ContainerModel().setWhiteColor()).setStyle(ContainerComponent.Style.BOX).withTopPaddingRes(R.dimen.pixel_16dp)
        val recyclerComponent = RecyclerComponent(RecyclerModel())
        container.addChild(TextComponent.create(R.string.welcome, 2162976).withLeftMarginRes(R.dimen.pixel_20dp))
        container.addChild(recyclerComponent)
        addBodyComponent(container)

        when
        {
            // Viewers who may not see the content never trigger the request, and the card stays
            // hidden.
            !canSeeSpaceContent() -> container.model.gone()
            else ->
            {
                NetworkPresenter.getPinnedItems(this,
                        space.spaceId,
                        1,
                        10,
                        WELCOME_POSTS_FILTER,
                        { populateWelcomePosts(this, recyclerComponent, container, it) },
                        { onWelcomePostsError(container, it) })
            }
        }

        return container
    }

    /**
     * An empty result hides the whole card. Otherwise the welcome posts go into a horizontal list
     * with 20dp side margins and 8dp vertical margins around the recycler.
     */
    private fun populateWelcomePosts(fragment: BaseAboutFragment<T>, recyclerComponent: RecyclerComponent, container: ContainerComponent, data: ListData<SearchResultData>)
    {
        when (!data.isEmpty)
        {
            true ->
            {
                val adapter = DiscoveryCardAdapter(fragment.space)
                adapter.updateFragment(fragment)
                // A DiscoveryEmpty instance is passed along with the loaded items.
                adapter.updateModels(DiscoveryEmpty(), data.items)
                adapter.setSideMargins(R.dimen.pixel_20dp.dimen)

                val layoutManager = LinearLayoutManager(fragment.viewContext, LinearLayoutManager.HORIZONTAL, false)

                recyclerComponent.withTopMarginRes(R.dimen.pixel_8dp).withBottomMarginRes(R.dimen.pixel_8dp).setAdapter(adapter).setLayoutManager(layoutManager)
                recyclerComponent.renderAndPopulate()
                // Sunk edges are applied 500ms after rendering, through the fragment's
                // runWithDelay.
                fragment.runWithDelay({ recyclerComponent.applySunkEdges(true, true) }, 500L)
            }
            else -> container.model.gone()
        }
    }

    /**
     * A failed load logs a warning and hides the card, so the screen keeps no empty welcome box.
     */
    private fun onWelcomePostsError(container: ContainerComponent, error: CommandError?)
    {
        Timber.w("Failed loading welcome posts")
        container.model.gone()
    }

    /**
     * True when the user is logged out, when the space is a network other than the current
     * community, or while onboarding is active. For example, a logged-in user viewing a network
     * whose id differs from Community.current().id counts as outside.
     */
    protected val isOutsideOfNetwork: Boolean
        get() = !AppSession.isLoggedIn() || (space.isNetwork && space.spaceId != Community.current().id) || Onboarding.isActive

    /**
     * For a network, being a member means being inside it; for any other space it is the space's
     * own member flag.
     */
    protected val isMember: Boolean
        get() = when (space.isNetwork)
        {
            true -> !isOutsideOfNetwork
            else -> space.isMember
        }

    /**
     * Outside the network this is always false; inside it, members or anyone viewing a public
     * space may see the content.
     */
    protected fun canSeeSpaceContent(): Boolean = !isOutsideOfNetwork && (isMember || space.isPublic())

    /**
     * Stops repeated taps: the button is marked busy before the action runs, and every caller must
     * mark it idle on both success and failure or it stays busy.
     */
    private fun runIfNotBusy(model: ButtonModel, function: () -> Unit)
    {
        if (!model.isBusy)
        {
            model.markBusy()
            function.invoke()
        }
    }

    /**
     * Priority is blacklisted, then member, then not following. A hidden topic shows a grey
     * "hidden" button whose tap does nothing. markDirty makes the button redraw with the new title
     * and style.
     */
    private fun refreshFollowButton()
    {
        val blacklisted = User.current().hasBlacklistedTopic(space.spaceId)
        when
        {
            blacklisted ->
            {
                primaryButton.model.setTitle(getResourceString(R.string.hidden)).setOnClickHandler { model -> ignoreButtonClick(model) }
                primaryButton.setStyle(ButtonStyle.FILL_GREY_5)
            }
            space.isMember ->
            {
                primaryButton.model.setTitle(getResourceString(R.string.following)).setOnClickHandler { model -> unfollowClick(this, model) }
                primaryButton.setStyle(ButtonStyle.FILL_SPACE)
            }
            else ->
            {
                primaryButton.model.setTitle(getResourceString(R.string.follow)).setOnClickHandler { model -> followClick(this, model) }
                primaryButton.setStyle(ButtonStyle.OUTLINE_SPACE)
            }
        }
        primaryButton.model.markDirty()
    }

    /**
     * On success the member flag is cleared and the button is rebuilt before being marked idle; on
     * failure only the busy state is cleared and an error is shown.
     */
    private fun unfollowClick(fragment: BaseAboutFragment<T>, button: ButtonModel) = fragment.runIfNotBusy(button) {
        NetworkPresenter.unfollowTopic(fragment, fragment.space.spaceId, {
            fragment.space.setIsMember(false)
            fragment.refreshFollowButton()
            button.markIdle()
        }) {
            button.markIdle()
            DialogUtil.showError(it)
        }
    }

    /**
     * Follows only this topic, wrapped in a one-element list, and mirrors unfollowClick.
     */
    private fun followClick(fragment: BaseAboutFragment<T>, button: ButtonModel) = fragment.runIfNotBusy(button) {
        NetworkPresenter.followTopics(fragment, mutableListOf(fragment.space.spaceId), {
            fragment.space.setIsMember(true)
            fragment.refreshFollowButton()
            button.markIdle()
        }) {
            button.markIdle()
            DialogUtil.showError(it)
        }
    }

    /**
     * Shared by the public, secret, private and paid branches whenever the member may invite.
     */
    private fun setInviteButton()
    {
        primaryButton.model
            .setTitle(R.string.invite)
            .setOnClickHandler { model -> inviteClick(this, model) }
            .markDirty()
    }

    /**
     * Opens the web UI invite flow for this space with an empty string argument; both outcomes
     * clear the busy state, and a failure shows a client-status error.
     */
    private fun inviteClick(fragment: BaseAboutFragment<T>, button: ButtonModel) = fragment.runIfNotBusy(button) {
        WebUiNavigator
            .inSpace(fragment.space)
            .invite("")
            .show({ button.markIdle() }, {
                button.markIdle()
                // Generic client error
                val error = CommandError.genericError(CommandError.STATUS_CLIENT)
                DialogUtil.showError(error)
            })
    }

    /**
     * Used for private or paid members who cannot invite.
     */
    private fun setShareButton()
    {
        primaryButton.model
            .setTitle(getResourceString(R.string.share))
            .setOnClickHandler { model -> shareClick(this, model) }
            .markDirty()
    }

    /**
     * Fetches a referral link for the space first, then hands it to the system share flow; on
     * failure only an error dialog appears.
     */
    private fun shareClick(fragment: BaseAboutFragment<T>, button: ButtonModel) = fragment.runIfNotBusy(button) {
        NetworkPresenter.getReferralLink(fragment, fragment.space.spaceId, {
            button.markIdle()
            ExternalServiceHelper.share(fragment, it.referralLink)
        }) {
            button.markIdle()
            DialogUtil.showError(it)
        }
    }

    /**
     * Used for non-members of public spaces that are neither networks nor courses.
     */
    private fun setJoinButton()
    {
        primaryButton.model
            .setTitle(getResourceString(R.string.join))
            .setOnClickHandler { model -> joinClick(this, model) }
            .markDirty()
    }

    /**
     * On success the returned user goes to onMembershipJoined.
     */
    private fun joinClick(fragment: BaseAboutFragment<T>, button: ButtonModel) = fragment.runIfNotBusy(button) {
        NetworkPresenter.joinCircle(fragment, fragment.space.spaceId, { button.markIdle(); onMembershipJoined(fragment, it) }) {
            button.markIdle()
            DialogUtil.showError(it)
        }
    }

    /**
     * Used for non-members of a public course; the title includes the space type name.
     */
    private fun setStartGroupButton()
    {
        primaryButton.model
            .setTitle(getStringTemplate(R.string.start_group_template, space.typeName))
            .setOnClickHandler { model -> startGroupClick(this, model) }
            .markDirty()
    }

    /**
     * Joins through joinCourse but ends in the same onMembershipJoined path as joinClick.
     */
    private fun startGroupClick(fragment: BaseAboutFragment<T>, button: ButtonModel) = fragment.runIfNotBusy(button) {
        NetworkPresenter.joinCourse(fragment, fragment.space.spaceId, { button.markIdle(); onMembershipJoined(fragment, it) }) {
            button.markIdle()
            DialogUtil.showError(it)
        }
    }

    /**
     * Used both when the screen is built and after a successful request, so it must leave both the
     * button and the status text consistent. With a pending request, the status text names who
     * must approve and the button is hidden. Without one, the Request Access button shows and the
     * status text is hidden.
     */
    private fun setRequestAccessState()
    {
        setSubText(getStringTemplate(R.string.space_private_request_access_template, space.spaceTitle, space.typeName))
        when (space.hasPendingInviteRequest())
        {
            true ->
            {
                val siloString = when (space.isCourse)
                {
                    // For a course, the approver is named by the singular form of the instructor
                    // silo; for other spaces it is the host.
                    true -> StringUtil.getSiloPart(space.course.instructorSilo, StringUtil.SiloPart.SINGULAR)
                    else -> StringUtil.getString(R.string.host)
                }
                statusTextComponent.setStyle(22)
                    .model
                    .setText(getStringTemplate(R.string.request_sent_space_template, siloString))
                    .setOnClickHandler { model -> ignoreTextClick(model) }
                    .show()
                primaryButton.model.gone()
            }
            else ->
            {
                primaryButton.model.setTitle(getResourceString(R.string.request_access))
                    .setOnClickHandler { model -> requestAccessClick(this, model) }.show()
                statusTextComponent.model.gone()
            }
        }
        primaryButton.model.markDirty()
        statusTextComponent.model.markDirty()
    }

    /**
     * A network starts the onboarding request flow and, on success, sets a return intent with
     * popup_cancelled set to false. Any other space sends an invite request; on success it records
     * the pending request and redraws into the "request sent" state.
     */
    private fun requestAccessClick(fragment: BaseAboutFragment<T>, button: ButtonModel) = fragment.runIfNotBusy(button) {
        Timber.d("Clicked Request Access")
        button.markBusy()
        when (fragment.space.isNetwork)
        {
            true -> Onboarding.beginRequestAccess({ success ->
                button.markIdle()
                if (success)
                {
                    Timber.d("Begin Request Access Flow Success: %b", success)
                    FragmentNavigator.setReturnIntent(Intent().putExtra("Key::popup_cancelled", false))
                }
            })
            else ->
            {
                NetworkPresenter.requestInviteForSpace(fragment, fragment.space.spaceId, {
                    button.markIdle()
                    fragment.space.setHasPendingInviteRequest(true)
                    fragment.setRequestAccessState()
                }) {
                    button.markIdle()
                    DialogUtil.showError(it)
                    Timber.e("Request Access Failed for Space: %d because %s", fragment.space.spaceId, it.message)
                }
            }
        }
    }

    /**
     * The primary slot is used for secret networks and the secondary slot for private networks;
     * show() is needed because configurePrivacyActions hides the secondary button first.
     */
    private fun setAlreadyMemberButton(primary: Boolean)
    {
        val component = if (primary) { primaryButton } else { secondaryButton }
        component.model
            .setTitle(getResourceString(R.string.already_a_member))
            .setOnClickHandler { model -> alreadyMemberClick(this, model) }
            .show()
            .markDirty()
    }

    private fun alreadyMemberClick(fragment: BaseAboutFragment<T>, button: ButtonModel) = fragment.runIfNotBusy(button) { }

    /**
     * Updates local state without a refetch, then asks ContentController to select the space; a
     * failure of that step is only logged.
     */
    private fun onMembershipJoined(fragment: BaseAboutFragment<T>, user: UserData)
    {
        // The join answers the member, who now counts the space among theirs.
        User.setCurrent(user)
        fragment.space.setIsMember(true)
        // The count is raised locally by one, for example from 41 to 42.
        fragment.space.memberCount = fragment.space.memberCount + 1
        ContentController.selectSpaceInfo(fragment.space)
            .withErrorHandler { error -> logSelectError(error) }
            .go()
    }

    private fun logSelectError(error: CommandError?)
    {
        // Logs the selection error at debug level.
        Timber.d(error)
    }

    /**
     * No-op handler for the hidden topic button, so tapping it does nothing.
     */
    private fun ignoreButtonClick(model: ButtonModel) = Unit

    /**
     * No-op handler for the "request sent" status text.
     */
    private fun ignoreTextClick(model: TextModel) = Unit
}
