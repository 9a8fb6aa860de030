/*
 * Builds the root settings screen from the current user and community. It shows navigation
 * buttons, a community identity block (avatar, name and subtitle), an optional invite button and a
 * sign-out button. Permission checks on User.current() decide which buttons appear, and they run
 * once per setup, so later changes show only after the components are set up again. Most handlers
 * just open another popup with show(). Purchases and sign-out also show progress: the button is
 * marked busy, or a loading dialog opens, until the controller's callback runs.
 */
package com.syrino.android.views.fragments.settings

import android.view.Gravity
import com.syrino.android.R
import com.syrino.android.extensions.iff
import com.syrino.android.models.component.content.shared.StackedAvatarModel
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.settings.SettingsButtonModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.User
import com.syrino.android.presenters.App
import com.syrino.android.presenters.PaymentController
import com.syrino.android.presenters.network.Analytics
import com.syrino.android.views.component.content.shared.StackedAvatarComponent
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.DividerComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.dialogs.LoadingDialog
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.fragments.profile.ProfileEditFragment
import com.syrino.android.views.fragments.settings.legacy.InfoFragment
import com.syrino.android.views.navigation.PopupNavigation
import timber.log.Timber

@PopupNavigation
class SettingsRootFragment : BaseSettingsFragment<SettingsRootFragment>() {

    override fun onSetupComponents() {
        // Called first so the base settings setup runs before any buttons or components are added
        // here.
        super.onSetupComponents()

        setTitle(R.string.settings)

        // The purchases entry exists only for users who already have purchases or subscriptions;
        // everyone else sees the list starting at the account entry.
        if (User.current().hasPurchasesOrSubscriptions()) {
            addButton(R.string.settings_purchases) { onPurchasesClicked(it) }
        }

        addButton(R.string.settings_account) { onAccountClicked(it) }
        addButton(R.string.notifications) { onNotificationsClicked(it) }
        addButton(R.string.edit_profile) { onEditProfileClicked(it) }
        addButton(R.string.settings_feedback_and_info) { onFeedbackClicked(it) }

        // The helper may return null when no past-due box is needed, so the margin is applied only
        // when a box was actually added. It sits below the navigation buttons because components
        // appear in the order they are added.
        addPastDueSubscriptionDangerBoxIfNecessary(this)?.withTopMarginRes(R.dimen.pixel_20dp)

        addBodyComponent(
            DividerComponent.spaceDivider20dp(),
            StackedAvatarComponent(StackedAvatarModel()
                                       .addAvatar(Community.current().avatarUrl, 0)
                                       .setSize(R.dimen.pixel_64dp))
                .setHorizontalAlignment(Gravity.CENTER_HORIZONTAL)
                .withBottomMarginRes(R.dimen.pixel_8dp),
            TextComponent.create(Community.current().name, 2162976)
                .setHorizontalAlignment(Gravity.CENTER_HORIZONTAL)
                .withDefaultHorizontalMargins(),
            TextComponent.create(Community.current().subtitle, 3212288)
                .setHorizontalAlignment(Gravity.CENTER_HORIZONTAL)
                .withDefaultHorizontalMargins()
        )

        // Gated by the same check used below for the sign-out margin, so the two must stay in
        // sync.
        if (User.current().canNetworkInvite()) {
            addBodyComponent(
                ButtonComponent.create(R.string.invite, ButtonStyle.FILL_NETWORK)
                    .withDefaultHorizontalMargins()
                    .withTopMarginRes(R.dimen.pixel_20dp)
                    .also {component ->
                        component.model.setOnClickHandler {
                            onInviteClicked(it)
                        }
                    },
            )
        }

        // The sign-out button's top margin depends on canNetworkInvite(). This keeps the gap small
        // when the invite button sits directly above it and larger when the invite button is
        // absent.
        addBodyComponent(
            ButtonComponent.create(R.string.sign_out, ButtonStyle.OUTLINE_NETWORK)
                .withDefaultHorizontalMargins()
                .withTopMarginRes(
                    iff(User.current()
                            .canNetworkInvite(), R.dimen.pixel_8dp, R.dimen.pixel_40dp),
                ).also {component ->
                    component.model.setOnClickHandler {
                        // The component is passed along so App.signOut receives the view it was
                        // started from.
                        onSignOutClicked(component, it)
                    }
                },
            DividerComponent.spaceDivider40dp()
        )

        // Reported each time components are set up, not only on first display.
        Analytics.sendGAScreen("Settings")
    }

    private fun onPurchasesClicked(it: SettingsButtonModel) {
        Timber.d("Purchases Clicked")
        // The button stays busy until PaymentController invokes the callback, which returns it to
        // idle.
        it.markBusy()
        PaymentController.launchPurchases { onPurchasesLaunched(it) }
    }

    private fun onPurchasesLaunched(it: SettingsButtonModel) {
        Timber.d("Launching Purchases...")
        it.markIdle()
    }

    private fun onAccountClicked(it: SettingsButtonModel) {
        Timber.d("Account Clicked")
        SettingsAccountFragment().show()
    }

    private fun onNotificationsClicked(it: SettingsButtonModel) {
        Timber.d("Notifications Clicked")
        SettingsNotificationsFragment.create().show()
    }

    private fun onEditProfileClicked(it: SettingsButtonModel) {
        Timber.d("Edit Profile Clicked")
        ProfileEditFragment.create().show()
    }

    private fun onFeedbackClicked(it: SettingsButtonModel) {
        Timber.d("Feedback and Info Clicked")
        InfoFragment().show()
    }

    private fun onInviteClicked(it: ButtonModel) {
        Timber.d("Invite Clicked")
        WebUiNavigator.inNetwork()
            .invite("")
            .show()
    }

    private fun onSignOutClicked(component: ButtonComponent, it: ButtonModel) {
        Timber.d("Sign Out Clicked")
        // The dark loading dialog covers the screen for the whole sign-out; inside the lambda
        // below, it is the Boolean result, not the clicked button.
        LoadingDialog.showDark()
        App.signOut(component) { onSignOutResult(it) }
    }

    private fun onSignOutResult(result: Boolean) {
        // The dialog is closed whether sign-out succeeded or not; the result is not otherwise used
        // here.
        LoadingDialog.close()
    }
}
