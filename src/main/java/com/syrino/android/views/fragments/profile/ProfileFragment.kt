/*
 * Shows one member's profile as a popup screen. onSetupComponents reads the member id from the
 * fragment arguments. It then either refreshes the current user or fetches another member, builds
 * a Person, loads that person's supplemental data, and finally calls renderProfile to lay out the
 * screen. Most callbacks are private companion functions that take the fragment and person as
 * explicit arguments. Two nullable fields, followButton and followCountButton, are filled in by
 * callbacks at render time. The follow and unfollow handlers read them later to update the button
 * title, its style and the follower count. A failed load shows an error dialog, and dismissing it
 * pops back through FragmentNavigator.
 */
package com.syrino.android.views.fragments.profile

import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.content.shared.StackedAvatarModel
import com.syrino.android.models.component.subcomponent.title.IconGutterModel
import com.syrino.android.models.configs.Config
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.Person
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.User
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.models.utils.ImgUtil
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.dialogs.ViewImageDialog
import com.syrino.android.views.fragments.GeneralMembersListFragment
import com.syrino.android.views.fragments.MemberEventsListFragment
import com.syrino.android.views.fragments.MessageFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.utils.DialogUtil
import kotlin.annotation.AnnotationRetention
import timber.log.Timber

@PopupNavigation
class ProfileFragment : BaseProfileFragment<ProfileFragment>()
{
    /**
     * Source-retained marker for Int parameters that carry one of the constants below. It is not
     * kept in compiled classes, so it adds no runtime check.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class ScrollTarget
    {
        companion object
        {
            // Allowed scroll targets run from 0 (DEFAULT) to 9 (EVENTS). They are stored under the
            // "scroll_target" argument.
            const val DEFAULT       = 0
            const val BADGES        = 1
            const val INTEREST      = 2
            const val LOCATION      = 3
            const val LINKS         = 4
            const val CIRCLES       = 5
            const val COURSES       = 6
            const val TOPICS        = 7
            const val INTRODUCTION  = 8
            const val EVENTS        = 9
        }
    }

    // region Companion

    companion object
    {
        // Uses the current user's id. onSetupComponents compares that id with User.current().id to
        // choose the refresh path instead of a member fetch.
        @JvmStatic
        fun createForCurrentUser(@ScrollTarget scrollTarget : Int = ScrollTarget.DEFAULT)
            = createForUser(User.current().id, scrollTarget)

        // @JvmOverloads gives Java callers an overload without scrollTarget, which then uses
        // DEFAULT.
        @JvmStatic
        @JvmOverloads
        fun createForUser(userId: Long, @ScrollTarget scrollTarget: Int = ScrollTarget.DEFAULT)
            = ProfileFragment().also {
                // The keys "user_id" and "scroll_target" must match the ones read back later.
                // onSetupComponents reads "user_id" with a default of -1.
                HackUtil.attachFragmentArgs(it,
                                            mapOf(
                                                "user_id" to userId,
                                                "scroll_target" to scrollTarget
                                            ))
            }

        // Each load stage has its own exit helper, and all three do the same thing: go back as if
        // Back were pressed.
        private fun exitAfterSupplementalError()
        {
            FragmentNavigator.handleBackPressed()
        }

        private fun exitAfterRefreshError()
        {
            FragmentNavigator.handleBackPressed()
        }

        private fun exitAfterMemberError()
        {
            FragmentNavigator.handleBackPressed()
        }

        // The person is rebuilt from User.current() after the refresh, so it reflects the data
        // that was just refreshed.
        private fun onCurrentUserRefreshed(onInitialFetch: MNConsumer<Person>)
        {
            Timber.d("Refreshed Current User. Populating UI...")
            onInitialFetch.accept(User.current().buildPerson())
        }

        // Runs when refreshing the current user fails. Dismissing the error dialog leaves the
        // profile.
        private fun showCurrentUserRefreshError(userId: Long,
                                                error: CommandError)
        {
            Timber.e("Failed to refresh current user $userId: ${error.message}")
            DialogUtil.showError(error) { exitAfterRefreshError() }
        }

        // Runs when the member fetch succeeds. It converts the raw MemberData into a Person and
        // hands it to the shared onInitialFetch consumer.
        private fun onMemberFetched(userId: Long,
                                    onInitialFetch: MNConsumer<Person>,
                                    memberData: MemberData)
        {
            Timber.d("Fetched Member $userId. Populating UI...")
            onInitialFetch.accept(Person.create(memberData))
        }

        // Runs when the member fetch fails. Dismissing the dialog leaves the profile.
        private fun showMemberFetchError(userId: Long,
                                         error: CommandError)
        {
            Timber.e("Failed to fetch the member $userId: ${error.message}")
            DialogUtil.showError(error) { exitAfterMemberError() }
        }

        // Second load stage, shared by both paths. The screen is only rendered after the
        // supplemental data arrives, and a failure exits instead of rendering.
        private fun fetchSupplementalAndPopulate(fragment: ProfileFragment,
                                                 person: Person)
        {
            person.fetchAllSupplementalData(
                fragment,
                { populateProfile(fragment, person) },
                { showSupplementalFetchError(it) })
        }

        private fun populateProfile(fragment: ProfileFragment,
                                    person: Person)
        {
            fragment.renderProfile(person)
        }

        // Runs when loading supplemental data fails. Dismissing the dialog goes back, so a partly
        // loaded profile is never shown.
        private fun showSupplementalFetchError(error: CommandError)
        {
            Timber.e("Failed to fetch supplemental user data: ${error.message}")
            DialogUtil.showError(error) { exitAfterSupplementalError() }
        }

        // Added only for other members' profiles. Whatever option the dialog returns goes to
        // onMoreOptionSelected.
        private fun showMoreOptions(person: Person,
                                    fragment: ProfileFragment,
                                    ignored: IconGutterModel)
        {
            DialogUtil.showProfileMoreOptions(person) { onMoreOptionSelected(person, fragment, it) }
        }

        // Only "FOLLOW" is acted on, and any other option string does nothing. The branch reads
        // the follow state at selection time and sets the button and count to match. For example,
        // a followed member with count "12" shows "Following" and "13".
        private fun onMoreOptionSelected(person: Person,
                                         fragment: ProfileFragment,
                                         optionSelected: String)
        {
            when (optionSelected)
            {
                "FOLLOW" -> {

                    // Both fields may still be null, for example before the split buttons report
                    // back, and the let blocks then skip that update.
                    if (User.current().hasFollowedMember(person.id)) {

                        // FOLLOW->FOLLOWING
                        fragment.followButton?.let { followButton ->
                            followButton.model.title = getString(R.string.following)
                            // FILL_WHITE_NETWORK goes with the Following state and OUTLINE_WHITE with Follow,
                            // matching the tap handlers below.
                            followButton.setStyle(ButtonStyle.FILL_WHITE_NETWORK)
                            // The follow button is redrawn at once. The count model is only marked
                            // dirty.
                            followButton.renderAndPopulate()
                        }
                        // parseInt requires the count title to be a plain integer string.
                        fragment.followCountButton?.let { followCountButton ->
                            var followCount = Integer.parseInt(followCountButton.model.title)
                            followCount++
                            followCountButton.model.title = followCount.toString()
                            followCountButton.model.markDirty()
                        }
                    } else {

                        // FOLLOWING->FOLLOW
                        fragment.followButton?.let { followButton ->
                            followButton.model.title = getString(R.string.follow)
                            // Resets the follow button to its outlined Follow look.
                            followButton.setStyle(ButtonStyle.OUTLINE_WHITE)
                            followButton.renderAndPopulate()
                        }
                        // Mirror of the branch above: "12" becomes "11".
                        fragment.followCountButton?.let { followCountButton ->
                            var followCount = Integer.parseInt(followCountButton.model.title)
                            followCount--
                            followCountButton.model.title = followCount.toString()
                            followCountButton.model.markDirty()
                        }
                    }
                }
            }
        }

        // The tapped avatar model is ignored. The circle image path is generated at the screen's
        // width before the image dialog opens.
        private fun showAvatarFullSize(person: Person,
                                       ignored: StackedAvatarModel)
        {
            val avatarUrl = person.avatarUrl
            val avatarCirclePath = ImgUtil.generateCircleImagePath(avatarUrl,
                                                                   Config.screenWidth)
            FragmentNavigator.showDialog(
                ViewImageDialog.createUsingUrl(avatarCirclePath)
            )
        }

        // Handler for the Edit Profile button. It opens the edit screen with the default ui type
        // 0.
        private fun openEditProfile(fragment: ProfileFragment,
                                    ignored: ButtonComponent)
        {
            fragment.launchEditUi()
        }

        // The follow state is read at tap time, so one button toggles between unfollowing and
        // following.
        private fun onFollowButtonTapped(person: Person,
                                         fragment: ProfileFragment,
                                         buttonComponent: ButtonComponent)
        {
            // The button is marked busy before the request and marked idle when it answers.
            Timber.d("Tapped Follow/Following Button")
            buttonComponent.model.markBusy()
            if (User.current().hasFollowedMember(person.id))
                // The fragment is passed along with the member id and both result callbacks.
                NetworkPresenter.unFollowUser(fragment,
                                              person.id,
                                              { onUnfollowSuccess(person, buttonComponent, fragment) },
                                              { showUnfollowError(it, buttonComponent) })
            else
                NetworkPresenter.followUser(fragment,
                                            person.id,
                                            { onFollowSuccess(person, buttonComponent, fragment) },
                                            { showFollowError(it, buttonComponent) })
        }

        // Runs after an unfollow succeeds. It turns the button back into Follow and lowers the
        // follower count by one.
        private fun onUnfollowSuccess(person: Person,
                                      buttonComponent: ButtonComponent,
                                      fragment: ProfileFragment)
        {
            Timber.d("Successfully un-followed user ${person.id}")
            buttonComponent.model.markIdle()
            buttonComponent.model.title = getString(R.string.follow)
            buttonComponent.setStyle(ButtonStyle.OUTLINE_WHITE)
            buttonComponent.renderAndPopulate()

            // The count title is parsed with toInt, which requires digits. "5" becomes "4". If the
            // title reads as null, the elvis operator writes "0".
            fragment.followCountButton?.model?.let { countModel ->
                    val followCount = fragment.followCountButton?.model?.title?.toInt()
                    countModel.title = (followCount?.minus(1) ?: 0).toString()
                }
            // Flags the count for redraw without re-rendering it here.
            fragment.followCountButton?.model?.markDirty()
        }

        // The button becomes tappable again, but its title and style stay unchanged. The error
        // dialog has no exit callback, so the profile stays open.
        private fun showUnfollowError(error: CommandError, buttonComponent: ButtonComponent)
        {
            Timber.w("Could not un-follow user: ${error.message}")
            buttonComponent.model.markIdle()
            DialogUtil.showError(error)
        }

        // Runs after a follow succeeds. It switches the button to Following and raises the
        // follower count by one.
        private fun onFollowSuccess(person: Person,
                                    buttonComponent: ButtonComponent,
                                    fragment: ProfileFragment)
        {
            Timber.d("Successfully followed user ${person.id}")
            buttonComponent.model.markIdle()
            buttonComponent.model.title = getString(R.string.following)
            buttonComponent.setStyle(ButtonStyle.FILL_WHITE_NETWORK)
            buttonComponent.renderAndPopulate()
            // "5" becomes "6". A null title becomes "1".
            fragment.followCountButton?.model?.let { countModel ->
                    val followCount = fragment.followCountButton?.model?.title?.toInt()
                    countModel.title = (followCount?.plus(1) ?: 1).toString()
                }
            fragment.followCountButton?.model?.markDirty()
        }

        // Same handling as the unfollow error: the button is idle again and the screen stays open.
        private fun showFollowError(error: CommandError, buttonComponent: ButtonComponent)
        {
            Timber.w("Could not follow user: ${error.message}")
            buttonComponent.model.markIdle()
            DialogUtil.showError(error)
        }

        // Opens a message screen addressed to this person.
        private fun onSayHelloTapped(person: Person,
                                     ignored: ButtonComponent)
        {
            Timber.d("Tapped Say Hello Button")
            FragmentNavigator.showFragment(MessageFragment.create(person))
        }

        // Receives both split buttons from addSplitButtons. Only the first, the follow button, is
        // kept for later title and style updates.
        private fun storeFollowButton(fragment: ProfileFragment,
                                      followButton: ButtonComponent,
                                      ignored: ButtonComponent)
        {
            fragment.followButton = followButton
        }

        // Opens the edit screen with ui type 1.
        private fun openAddBio(fragment: ProfileFragment)
        {
            fragment.launchEditUi(1)
        }

        // For the current user this pops back to the profile fragment. For others it opens
        // UserFragment for that person.
        private fun onActivityBadgeTapped(person: Person,
                                          ignored: BadgeModel)
        {
            if (person.isCurrentUser)
                FragmentNavigator.popToProfileFragment()
            else
                FragmentNavigator.showFragment(UserFragment.create(person))
        }

        // A badge with a tag opens the person's segment space. A badge without one opens the edit
        // screen with ui type 2.
        private fun onSegmentBadgeTapped(person: Person,
                                         fragment: ProfileFragment,
                                         badge: BadgeModel)
        {
            if (badge.hasTag())
                ContentController.selectSpaceInfo(person.segmentSpace).go()
            else
                fragment.launchEditUi(2)
        }

        // A guessed location opens edit ui type 3, and a set location opens type 31.
        private fun onLocationBadgeTapped(fragment: ProfileFragment,
                                          person: Person,
                                          ignored: BadgeModel)
        {
            val uiType = if (person.isLocationGuessed)
                3
            else
                31
            fragment.launchEditUi(uiType)
        }

        // Followers use association type 2 and Following uses type 1, each with its localized
        // title.
        private fun showFollowers(person: Person,
                                  ignored: ButtonComponent)
        {
            FragmentNavigator.showFragment(GeneralMembersListFragment.forAssociation(person.id,
                                                                              getString(R.string.followers),
                                                                              2))
        }

        private fun showFollowing(person: Person,
                                  ignored: ButtonComponent)
        {
            FragmentNavigator.showFragment(GeneralMembersListFragment.forAssociation(person.id,
                                                                              getString(R.string.following),
                                                                              1))
        }

        // Receives both count buttons from addFollowCounts and keeps the first. It stays null when
        // the counts row is never added.
        private fun storeFollowCountButton(fragment: ProfileFragment,
                                           followCountButton: ButtonComponent,
                                           ignored: ButtonComponent)
        {
            fragment.followCountButton = followCountButton
        }

        // The circle, course and topic handlers are identical and all go through
        // onSpaceBadgeClicked.
        private fun onCircleBadgeTapped(fragment: ProfileFragment,
                                        badge: BadgeModel)
        {
            fragment.onSpaceBadgeClicked(badge)
        }

        private fun onCourseBadgeTapped(fragment: ProfileFragment,
                                        badge: BadgeModel)
        {
            fragment.onSpaceBadgeClicked(badge)
        }

        private fun onTopicBadgeTapped(fragment: ProfileFragment,
                                       badge: BadgeModel)
        {
            fragment.onSpaceBadgeClicked(badge)
        }

        private fun openAddIntroduction(fragment: ProfileFragment)
        {
            fragment.launchEditUi(5)
        }

        // Opens the member's full event list from the events section.
        private fun showEvents(person: Person)
        {
            FragmentNavigator.showFragment(MemberEventsListFragment.create(person))
        }
    }

    // endregion Companion

    private var followButton : ButtonComponent? = null
    /**
     * Both fields stay null until the render callbacks store them. Any count update before then is
     * skipped by the null checks.
     */
    private var followCountButton : ButtonComponent? = null

// region MBFragment Overrides

    override fun onSetupComponents() {
        // Base setup runs first. The container is then cleared and a spinner stays until
        // renderProfile removes it.
        super.onSetupComponents()

        this.clearMainContainer()
        this.addSpinnerPlaceholder()

        // A missing argument yields -1, which then goes down the member fetch path unless the
        // current id happens to equal it.
        val userId = getArgumentSafe("user_id", -1L)
        val fragment = this
        // Both load paths finish in this one consumer, so the supplemental fetch and rendering are
        // written once.
        val onInitialFetch: MNConsumer<Person> = MNConsumer { fetchSupplementalAndPopulate(fragment, it) }

        // Another member's id fetches that member. The current user's own id refreshes the current
        // user instead.
        if (User.current().id != userId)
        {
            NetworkPresenter.getMember(fragment,
                                       userId,
                                       { onMemberFetched(userId, onInitialFetch, it) },
                                       { showMemberFetchError(userId, it) })
        }
        else
        {
            User.current().refresh(fragment,
                                   { onCurrentUserRefreshed(onInitialFetch) },
                                   { showCurrentUserRefreshError(userId, it) })
        }
    }

// endregion MBFragment Overrides

// region Rendering Helpers

    private fun renderProfile(person : Person)
    {
        this.removeSpinnerPlaceholder()

        // The More options icon is shown only on other members' profiles.
        if (!person.isCurrentUser)
            setTitlePrimaryRightIcon(R.drawable.more_24) { showMoreOptions(person, this, it) }

        // The !! dereference happens only after hasBackgroundBitmap returns true.
        if (person.hasBackgroundBitmap()) setBackgroundImage(person.backgroundImage!!)

        // The avatar pulses only when viewing another member whom the current user follows.
        val isAvatarPulsing = !person.isCurrentUser && User.current().hasFollowedMember(person.id)

        var avatarModel = this.addAvatar(person.avatarUrl, isAvatarPulsing).model
        avatarModel.setOnClickHandler { showAvatarFullSize(person, it) }

        this.addText(person.fullName,
                     2097184,
                     1)

        // The segment title line needs both feature 111 and a non-blank title.
        if (Community.current().isFeatureEnabled(111) && person.segmentTitle.isNotBlank())
            this.addText(person.segmentTitle,
                         4194337,
                         1)
                .withTopMarginRes(R.dimen.pixel_10dp)

        // The current user gets an Edit Profile button. Everyone else gets Follow/Following plus
        // Say Hello.
        if (person.isCurrentUser)
        {
            this.addButton(R.string.edit_profile) { openEditProfile(this, it) }
                .withTopMarginRes(R.dimen.pixel_28dp)
        }
        else
        {
            val primaryText = if (User.current().hasFollowedMember(person.id))
                getString(R.string.following)
            else
                getString(R.string.follow)
            val secondaryText = getString(R.string.say_hello)

            // The followed flag passed here matches the primary text, so the button's initial
            // state agrees with its title.
            this.addSplitButtons(primaryText,
                                 secondaryText,
                                 User.current().hasFollowedMember(person.id),
                                 { onFollowButtonTapped(person, this, it) },
                                 { onSayHelloTapped(person, it) },
                                 { followButton, otherButton -> storeFollowButton(this, followButton, otherButton) })
        }

        // A bio is shown when present. Otherwise the current user gets an add prompt, unless SSO
        // is on and locks the mini bio.
        if (person.miniBio.isNotBlank())
        {
            this.addText(person.miniBio, 3145728, 1)
                .withTopMarginRes(R.dimen.pixel_32dp)
        }
        else if (person.isCurrentUser && (!Community.current().isSSO || !Community.current().isSSOMiniBioLocked))
        {
            this.addLargePrompt(R.drawable.add_32,
                                R.string.add_bio) { openAddBio(this) }
        }

        // Collects up to two badges: the ambassador badge if one is created, then the person's
        // badge text drawn in the community button colors.
        val badges: ArrayList<BadgeModel> = arrayListOf()

        val ambassadorBadge = BadgeModel.createAmbassadorBadge(person)
        if (ambassadorBadge != null)
        {
            badges.add(ambassadorBadge)
        }
        if (person.badge.isNotBlank())
        {
            badges.add(BadgeModel.createSimpleBadge(person.badge,
                                                    Community.current().theme.buttonColor,
                                                    Community.current().theme.textOnButtonColor,
                                                    false,
                                                    3))
        }

        // The Badges group is skipped when neither badge applies.
        if (badges.isNotEmpty())
            this.addBadgeGroup(R.string.badges, badges.toTypedArray())

        // The Activity group is always added with a single see-more badge.
        this.addBadgeGroup(R.string.activity, arrayOf(BadgeModel.createProfileButtonBadge(0, getString(R.string.see_more_arrow))), { onActivityBadgeTapped(person, it) })

        // The segment group shows the customized segment title. For the current user with no
        // title, it shows an add badge. The group is omitted when neither applies.
        if (Community.current().isFeatureEnabled(111))
        {
            val buttonModels = ArrayList<BadgeModel>()
            if (person.hasCustomizedSegment())
            {
                buttonModels.add(BadgeModel.createProfileButtonBadge(0, person.segmentTitle))
            }

            if (person.isCurrentUser && buttonModels.isEmpty())
            {
                buttonModels.add(
                    BadgeModel.createProfileButtonBadge(R.drawable.add_24)
                )
            }

            if (buttonModels.isNotEmpty())
            {
                this.addBadgeGroup(Community.current().segmentSiloName,
                                   buttonModels.toTypedArray())
                {
                    onSegmentBadgeTapped(person, this, it)
                }
            }
        }

        // A guessed location gets a question icon in grey and an extra info line. A set location
        // gets a filled location icon.
        if (Community.current().isFeatureEnabled(10) &&
            person.location.isNotBlank())
        {
            val locationBadge = if (person.isLocationGuessed)
                                BadgeModel.createProfileButtonBadge(R.drawable.poll_question_circle_16, person.location, textColor = getColor(R.color.grey_5))
                            else
                                BadgeModel.createProfileButtonBadge(R.drawable.location_fill_16, person.location, textColor = getColor(R.color.color_5))

            this.addBadgeGroup(R.string.location,
                               locationBadge
            ) { onLocationBadgeTapped(this, person, it) }

            if (person.isLocationGuessed)
                this.addText(R.string.guessed_location_info,
                             4214784)
        }

        // The counts row, and with it followCountButton, exists only when either count is above
        // zero.
        if (person.followers > 0 || person.following > 0)
        {
            this.addFollowCounts(person.followers,
                                 person.following,
                                 { showFollowers(person, it) },
                                 { showFollowing(person, it) })
                { followCountButton, otherButton -> storeFollowCountButton(this, followCountButton, otherButton) }
        }

        // Personal links are always passed on, along with whether this is the current user's
        // profile.
        this.addPersonalLinks(person.personalLinksList,
                              person.isCurrentUser,
                              false)

        // Each space group (circles, courses, topics) needs its own feature flag and a non-empty
        // list.
        if (Community.current().isFeatureEnabled(120) &&
            person.circleList.isNotEmpty())
        {
            this.addSpacesBadgeGroup(Community.current().circleSiloPluralName,
                                     person.circleList) { onCircleBadgeTapped(this, it) }
        }

        if (Community.current().isFeatureEnabled(121) &&
            person.courseList.isNotEmpty())
        {
            this.addSpacesBadgeGroup(Community.current().courseSiloPluralName,
                                     person.courseList) { onCourseBadgeTapped(this, it) }
        }

        if (Community.current().isFeatureEnabled(110) &&
            person.topicsList.isNotEmpty())
        {
            this.addSpacesBadgeGroup(getString(R.string.topics),
                                     person.topicsList) { onTopicBadgeTapped(this, it) }
        }

        // An introduction is shown with its title when present. The current user otherwise gets a
        // section title and an add prompt.
        if (person.introduction.isNotBlank())
        {
            this.addTitledText(R.string.introduction,
                               person.introduction)
        }
        else if (person.isCurrentUser)
        {
            this.addSectionTitle(R.string.introduction)
            this.addLargePrompt(R.drawable.add_32,
                                R.string.add_introduction) { openAddIntroduction(this) }
        }

        // Events come last, then a spacer. renderAndPopulate draws everything added above.
        this.addEvents(person.eventsList) { showEvents(person) }
        this.addSpacer()

        this.renderAndPopulate()
    }

// endregion Rendering Helpers

// region Actions

    private fun launchEditUi(uiType: Int = 0)
    {
        Timber.d("Launching Profile Edit UI...")
        FragmentNavigator.showFragment(ProfileEditFragment.create(uiType))
    }

    private fun onSpaceBadgeClicked(badge : BadgeModel)
    {
        Timber.d("Clicked Space Badge: ${badge.text}")
        // The badge tag must be a SpaceInfo, because the as cast throws on any other type,
        // including null.
        ContentController.selectSpaceInfo(badge.tag as SpaceInfo).go()
    }

// endregion Actions
}
