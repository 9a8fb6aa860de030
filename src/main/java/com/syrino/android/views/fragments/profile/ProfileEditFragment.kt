/*
 * Builds a screen for editing the current user's profile. It refreshes the user, loads the
 * background image, then builds field components whose callbacks write edits straight into the
 * User object as pending changes. Save commits those changes behind a loading dialog and exits on
 * success. Cancel and the back handler ask whether to save only when the user is dirty, and
 * otherwise discard the changes. Each build records scrollable components by EditTarget key, and a
 * "target" argument given at creation chooses one to scroll to after rendering, sometimes also
 * opening its editor.
 */
package com.syrino.android.views.fragments.profile

import android.text.format.DateUtils
import android.util.SparseArray
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.User
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.asset.RemoteAsset
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.permission.DevicePermissionHandler
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.callbacks.OnFragmentBackListener
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.specialized.CoverButtonComponent
import com.syrino.android.views.dialogs.CoverPhotoDialog
import com.syrino.android.views.dialogs.LoadingDialog
import com.syrino.android.views.dialogs.SSOProfileDialog
import com.syrino.android.views.fragments.CameraFragment
import com.syrino.android.views.fragments.SearchLocationFragment
import com.syrino.android.views.fragments.SearchSegmentFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.utils.DialogHelper
import com.syrino.android.views.utils.DialogUtil
import timber.log.Timber

/**
 * Shown through popup navigation. It also acts as the back listener, so back presses go through
 * onBack and may be held up by the save prompt.
 */
@PopupNavigation
class ProfileEditFragment : BaseProfileFragment<ProfileEditFragment>(), OnFragmentBackListener
{
    // Components to scroll to, keyed by EditTarget
    private val componentsByTarget = SparseArray<BaseComponent<*, *>>()
    // Read once when the fragment is constructed, so it keeps the value from before any guessed
    // location is saved on this screen. This is what keeps the guessed-location info text visible
    // after the guess is confirmed.
    private val hadGuessedLocation = User.current().hasGuessedLocation
    // Only true during the three seconds after a guessed location is saved. While it is true the
    // location badge shows a check icon.
    private var locationJustSaved = false

    // A spinner stands in for the fields until the refresh finishes. populateFields runs whether
    // or not the background image loads, so a missing image never blocks editing.
    override fun onSetupComponents()
    {
        super.onSetupComponents()

        clearMainContainer()
        addSpinnerPlaceholder()

        setTitleLeftButton(R.string.cancel) {
            Timber.d("Cancel Title Button Clicked")
            confirmAndExit(true)
        }

        setTitleRightButton(R.string.save, true) {
            Timber.d("Save Title Button Clicked")
            // The exit runs only when the commit succeeds. On failure the screen stays open with
            // the pending changes intact.
            commitChangesThen(MNAction { clearChangesAndExit() })
        }

        User.current().refresh(this, {
            Timber.d("Refreshed Current User. Populating UI...")
            RemoteAsset.asyncLoadBitmap(this, User.current().backgroundImageUrl, { bitmap ->
                setBackgroundImage(bitmap)
                populateFields(User.current())
            }, {
                Timber.w("Could not load user's background image.")
                populateFields(User.current())
            })
        }, { error ->
            Timber.e("Failed to refresh current user: " + error.message)
            // If the current user cannot be refreshed, no fields are built and the screen leaves
            // after the error dialog.
            DialogUtil.showError(error, { FragmentNavigator.handleBackPressed() })
        })
    }

    // When the user is dirty this returns before continuing back, and onContinueBack runs later
    // from the dialog. If the user chooses to save and the commit fails, onContinueBack is never
    // invoked, so the back navigation does not happen.
    override fun onBack(onContinueBack: MNAction?)
    {
        if (User.current().isDirty)
        {
            DialogHelper.showSaveConfirmDialog { intent ->
                if (intent.getBooleanExtra("save", false))
                {
                    commitChangesThen(MNAction {
                        MNCallback.safeInvoke(onContinueBack)
                    })
                    return@showSaveConfirmDialog
                }
                // As in confirmAndExit, declining drops the pending changes, then continues back.
                User.current().clearChanges()
                MNCallback.safeInvoke(onContinueBack)
            }
            return
        }

        // With no pending changes, back continues at once with no prompt.
        MNCallback.safeInvoke(onContinueBack)
    }

    // Rebuilds every field from scratch. It runs after the refresh and again after each location
    // change, so clearing the container first stops components from being added twice. Each put
    // into componentsByTarget overwrites the entry from the previous build.
    private fun populateFields(user: User)
    {
        removeSpinnerPlaceholder()
        clearMainContainer()

        // An avatar that has been picked but not yet committed is shown in place of the stored
        // avatar URL.
        if (user.hasNewAvatar()) {
            addAvatar(user.newAvatar)
                .setOnClickListener({ launchAvatarEditor() })
        } else {
            addAvatar(user.avatarUrl)
                .setOnClickListener({ launchAvatarEditor() })
        }

        // In SSO communities the name is read-only text, and tapping its link opens the SSO
        // profile dialog. Otherwise the two split fields write the first and last name into the
        // user.
        if (Community.current().isSSO)
        {
            addText(user.fullName, 2097184, 1)
                .setOnLinkClickedListener { _, _ -> launchSsoProfileEditor() }
        }
        else
        {
            addSplitEditField(R.string.first_name, R.string.last_name, user.firstName, user.lastName,
                { _, firstName -> user.firstName = firstName },
                { _, lastName -> user.lastName = lastName }
            )
        }

        addMainContainerComponent(
            CoverButtonComponent()
                .withTopMarginRes(R.dimen.pixel_16dp)
                .setOnClickListener { _ -> launchCoverPhotoEditor() }
        )

        // The mini bio is editable, and registered as a scroll target, unless the SSO community
        // locks it.
        if (Community.current().isSSO && Community.current().isSSOMiniBioLocked)
        {
            addText(user.miniBio, 3145728, 1)
                .withTopMarginRes(R.dimen.pixel_32dp)
                .setOnClickListener { _ -> launchSsoProfileEditor() }
        }
        else
        {
            val miniBioField = addEditField(R.string.mini_bio, R.string.mini_bio, true, user.miniBio)
            { _, miniBio -> user.miniBio = miniBio }
            componentsByTarget.put(EditTarget.MINI_BIO, miniBioField)
        }

        if (Community.current().isFeatureEnabled(111))
        {
            val segmentBadges = java.util.ArrayList<BadgeModel>()
            // An existing segment appears as a text badge in front of the pencil badge. Tapping
            // either one opens the segment editor.
            if (user.hasSegment()) segmentBadges.add(BadgeModel.createProfileButtonBadge(text = user.segmentTitle))
            segmentBadges.add(BadgeModel.createProfileButtonBadge(R.drawable.pencil_24))

            val segmentLabel = Community.current().segmentSiloName
            val segmentField = addBadgeGroup(segmentLabel, segmentBadges.toTypedArray())
            { badge -> launchSegmentEditor() }
            componentsByTarget.put(EditTarget.SEGMENT, segmentField)
        }

        if (Community.current().isFeatureEnabled(10))
        {
            val locationBadges = java.util.ArrayList<BadgeModel>()

            // These badges are declared outside the branches so the click handler below can match
            // the tapped badge against them. With no location, the name and delete badges stay
            // null, so only the add badge can be matched.
            val locationNameBadge: BadgeModel?
            val addOrEditLocationBadge: BadgeModel
            val deleteLocationBadge: BadgeModel?

            if (user.hasLocation())
            {
                // A guessed location is shown with a grey question icon. A confirmed location
                // shows a check icon while locationJustSaved is set, and the fill icon otherwise.
                if (user.hasGuessedLocation)
                {
                    locationNameBadge = BadgeModel.createProfileButtonBadge(R.drawable.poll_question_circle_16, user.location, iconColor = getColor(R.color.grey_5))
                }
                else
                {
                    val locationNameIcon = if (locationJustSaved) R.drawable.check_32 else R.drawable.location_fill_16
                    locationNameBadge = BadgeModel.createProfileButtonBadge(locationNameIcon, user.location, iconColor = getColor(R.color.color_5))
                }
                locationBadges.add(locationNameBadge)

                addOrEditLocationBadge = BadgeModel.createProfileButtonBadge(R.drawable.pencil_16, iconColor = getColor(R.color.grey_5))
                locationBadges.add(addOrEditLocationBadge)

                deleteLocationBadge = BadgeModel.createProfileButtonBadge(R.drawable.trash_16, iconColor = getColor(R.color.grey_5))
                locationBadges.add(deleteLocationBadge)
            }
            else
            {
                locationNameBadge = null
                deleteLocationBadge = null

                addOrEditLocationBadge = BadgeModel.createProfileButtonBadge(R.drawable.add_16, iconColor = getColor(R.color.white))
                locationBadges.add(addOrEditLocationBadge)
            }

            val locationField = addBadgeGroup(R.string.location, locationBadges.toTypedArray())
            { badge ->
                when (badge)
                {
                    locationNameBadge ->
                    {
                        // Tapping the name badge does something only for a guessed location. It
                        // saves the guess and rebuilds to show the check icon. After 3 *
                        // DateUtils.SECOND_IN_MILLIS (3000 ms), it clears the flag and rebuilds
                        // again to show the fill icon.
                        if (user.hasGuessedLocation)
                        {
                            user.saveGuessedLocation()
                            locationJustSaved = true
                            populateFields(user)
                            runWithDelay({
                                locationJustSaved = false
                                populateFields(user)
                            }, 3 * DateUtils.SECOND_IN_MILLIS)
                        }
                    }
                    addOrEditLocationBadge ->
                    {
                        launchLocationEditor()
                    }
                    deleteLocationBadge ->
                    {
                        // After the location data is cleared, the rebuild replaces the name, edit
                        // and delete badges with the single add badge.
                        user.clearLocationData()
                        populateFields(user)
                    }
                }
            }
            componentsByTarget.put(EditTarget.LOCATION, locationField)

            // Uses the value captured at construction, so the info text stays visible after the
            // guess is saved during this visit.
            if (user.hasLocation() && hadGuessedLocation)
            {
                addText(R.string.guessed_location_info, 4214784)
            }
        }

        // The !! throws if the user has no personal links list.
        componentsByTarget.put(EditTarget.LINKS, addPersonalLinks(user.personalLinks!!, true, true))

        val introductionField = addEditField(R.string.introduction, R.string.introduction, true, user.introductionText)
        { _, introText -> user.introductionText = introText }
            .withBottomMarginRes(R.dimen.pixel_40dp)
        componentsByTarget.put(EditTarget.INTRODUCTION, introductionField)

        renderAndPopulate()
        // When no target was passed, DEFAULT is used and no scroll happens.
        val editTarget = getArgumentSafe("target", EditTarget.DEFAULT)
        scheduleScrollToTarget(editTarget)

        // Removed so that later rebuilds, such as those after a location tap, do not scroll to the
        // target again.
        arguments?.remove("target") // remove after first use
    }

    /* Sending Commits */

    private fun commitChangesThen(action: MNAction)
    {
        // The loading dialog is closed on both outcomes. On success the action runs before the
        // dialog closes. On failure only the error is shown and the action is skipped, so the
        // caller's exit or back continuation does not happen.
        LoadingDialog.showDark()

        User.current().commitChanges(this, {
            Timber.d("Successfully committed the user changes")
            MNCallback.safeInvoke(action)
            LoadingDialog.close()
        }, { error ->
            Timber.e("Failed to commit the user changes: " + error.message)
            DialogUtil.showError(error)
            LoadingDialog.close()
        })
    }

    private fun clearChangesAndExit()
    {
        // Clears pending changes before leaving. This runs both after a successful commit and when
        // the user declines to save.
        User.current().clearChanges()
        FragmentNavigator.handleBackPressed()
    }

    /* Content Launchers */

    private fun launchSsoProfileEditor()
    {
        Timber.d("Launching SSO Profile Editor...")
        FragmentNavigator.showDialog(SSOProfileDialog.create(true))
    }

    private fun launchAvatarEditor()
    {
        Timber.d("Launching Avatar Photo Editor...")
        // When the avatar is locked by SSO, the SSO profile dialog opens instead of the camera.
        if (Community.current().isSSO && Community.current().isSSOAvatarLocked)
        {
            launchSsoProfileEditor()
            return
        }

        // The camera opens only when the permission callback reports it granted. A denial does
        // nothing.
        DevicePermissionHandler.handlePermission(
            { isPermissionGranted -> showCameraIfGranted(isPermissionGranted) },
            DevicePermissionHandler.Permission.CAMERA
        )
    }

    private fun showCameraIfGranted(isPermissionGranted: Boolean)
    {
        if (!isPermissionGranted) return
        FragmentNavigator.showFragment(CameraFragment.createForSession(false))
    }

    private fun launchCoverPhotoEditor()
    {
        Timber.d("Launching Cover Photo Editor...")
        val coverPhotoDialog = CoverPhotoDialog()
        // When the dialog closes, the background is updated from a new custom background first,
        // then a new canned one. If neither exists, the current image stays.
        coverPhotoDialog.addOnDismissListener { _ ->
            when
            {
                User.current().hasNewBackground() -> setBackgroundImage(User.current().newBackground)
                User.current().hasNewCannedBackground() -> setBackgroundImage(User.current().newCannedBackground)
            }
        }

        FragmentNavigator.showDialog(coverPhotoDialog)
    }

    private fun launchSegmentEditor()
    {
        Timber.d("Launching Segment Editor...")
        val segmentFragment = SearchSegmentFragment()
        // Like the location editor below, this editor is told not to save on the server itself.
        segmentFragment.setSaveOnServer(false)
        FragmentNavigator.showFragment(segmentFragment)
    }

    private fun launchLocationEditor()
    {
        Timber.d("Launching Location Editor...")
        val locationFragment = SearchLocationFragment()
        locationFragment.setSaveOnServer(false)
        FragmentNavigator.showFragment(locationFragment)
    }

    /* Scrolling to Targets */

    private fun scheduleScrollToTarget(targetEdit: Int)
    {
        // The 300 ms delay gives the freshly rendered components time to lay out before scrolling.
        // For LOCATION_PICKER, LINKS and SEGMENT, the editor opens a further 300 ms later, about
        // 600 ms after scheduling.
        runWithDelay({
            when (targetEdit)
            {
                EditTarget.INTRODUCTION -> // Scroll to Introduction
                {
                    Timber.d("Scrolling to Introduction...")
                    scrollToComponent(componentsByTarget.get(EditTarget.INTRODUCTION), true)
                }
                // LOCATION_PICKER has no component of its own. It scrolls to the LOCATION
                // component and then opens the picker.
                EditTarget.LOCATION_PICKER -> // Scroll to Location, then launch Location Picker
                {
                    Timber.d("Scrolling to Location, then going into Location Picker...")
                    scrollToComponent(componentsByTarget.get(EditTarget.LOCATION), true)
                    runWithDelay({ launchLocationEditor() }, 300L)
                }
                EditTarget.LOCATION -> // Scroll to Location
                {
                    Timber.d("Scrolling to Location...")
                    scrollToComponent(componentsByTarget.get(EditTarget.LOCATION), true)
                }
                EditTarget.MINI_BIO -> // Scroll to Mini Bio
                {
                    Timber.d("Scrolling to Mini Bio...")
                    scrollToComponent(componentsByTarget.get(EditTarget.MINI_BIO), true)
                }
                EditTarget.LINKS -> // Scroll to Links, then launch Links Editor
                {
                    Timber.d("Scrolling to Personal Links, then going into Personal Links Editor...")
                    scrollToComponent(componentsByTarget.get(EditTarget.LINKS), true)
                    runWithDelay({ launchPersonalLinksEditor() }, 300L)
                }
                EditTarget.SEGMENT -> // Scroll to Segment, then launch Segment Editor
                {
                    Timber.d("Scrolling to Segment...")
                    scrollToComponent(componentsByTarget.get(EditTarget.SEGMENT), true)
                    runWithDelay({ launchSegmentEditor() }, 300L)
                }
                else ->
                {
                    // In this case, there is no need to scroll
                }
            }
            // Runs after the scroll, including for DEFAULT and unknown values that fall into the
            // else branch.
            removeArgumentSafe("target") // Remove when done
        }, 300L)
    }

    private fun launchPersonalLinksEditor()
    {
        PersonalLinksEditFragment.create().show()
    }

    // Save confirmation is asked only when both shouldConfirm is true and the user has pending
    // changes. In every other case the changes are cleared and the screen exits.
    private fun confirmAndExit(shouldConfirm: Boolean)
    {
        if (User.current().isDirty && shouldConfirm)
        {
            DialogHelper.showSaveConfirmDialog { intent ->
                if (intent.getBooleanExtra("save", false))
                {
                    // Exits only after a successful commit. A failed commit keeps the screen open.
                    commitChangesThen(MNAction { clearChangesAndExit() })
                    return@showSaveConfirmDialog
                }
                clearChangesAndExit()
            }
            return
        }

        clearChangesAndExit()
    }

    companion object
    {
        @JvmStatic
        fun create(): ProfileEditFragment
        {
            // Opens the screen with DEFAULT, so it does not scroll after loading.
            return create(EditTarget.DEFAULT)
        }

        @JvmStatic
        fun create(@EditTarget target: Int): ProfileEditFragment
        {
            val fragment = ProfileEditFragment()
            // Stored under "target", the same key that populateFields reads and then removes.
            HackUtil.attachFragmentArg(fragment, "target", target)
            return fragment
        }
    }

    // SOURCE retention means the annotation is used only to check the create parameter at compile
    // time. The constants inside it are the actual keys for componentsByTarget and the "target"
    // argument.
    @Retention(AnnotationRetention.SOURCE)
    annotation class EditTarget
    {
        companion object
        {
            const val DEFAULT = 0
            const val MINI_BIO = 1
            const val SEGMENT = 2
            const val LOCATION = 3
            const val LINKS = 4
            const val INTRODUCTION = 5
            const val LOCATION_PICKER = 31
        }
    }
}
