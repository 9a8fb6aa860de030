/*
 * Builds the account settings popup from the current community and user, so which rows appear
 * depends on SSO, bundles, a non-blank Zoom management URL, whether network leave is allowed, and
 * blacklist status. Each row is bound to a private handler by method reference. Handlers that
 * start asynchronous work mark their button busy first and mark it idle in the completion
 * callback, so the busy state stays on the button model across the call. Email changes go through
 * the user's pending-change mechanism: set the field, commit it, and clear the changes on failure.
 */
package com.syrino.android.views.fragments.settings

import com.syrino.android.R
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.settings.SettingsButtonModel
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.User
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.models.utils.ToastUtil
import com.syrino.android.presenters.AppConfig
import com.syrino.android.presenters.AppSession
import com.syrino.android.presenters.AppSessionResult
import com.syrino.android.presenters.PaymentController
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.Analytics
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.views.dialogs.SSOProfileDialog
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.utils.DialogUtil
import timber.log.Timber

@PopupNavigation
class SettingsAccountFragment : BaseSettingsFragment<SettingsAccountFragment>() {

    override fun onSetupComponents() {
        super.onSetupComponents()
        setTitle(R.string.settings_account)

        // SSO communities get an email dialog and a sync action; other communities get an editable
        // email dropdown, prefilled with the current email, whose submit goes to changeEmail.
        if (Community.current().isSSO) {
            addButton(R.string.update_email, ::showUpdateEmailDialog)
            addActionButton(R.string.sync_with_template, ::synchronizeAccount)
        } else {
            addEditDropdown(R.string.change_email, R.string.email_address, User.current().email, ::changeEmail)
        }
        if (Community.current().hasBundles()) {
            addButton(R.string.billing_information, ::openBillingInfo)
        }
        if (Community.current().manageZoomUrl.isNotBlank()) {
            addButton(R.string.manage_zoom, ::openManageZoom)
        }
        if (User.current().shouldBeAllowedNetworkLeave()) {
            addButton(R.string.deactivate_my_account, ::deactivateAccount)
        }
        if (User.current().isBlacklisted) {
            addTitledWarningBoxWithButton(
                R.string.unsubscribed_from_emails,
                R.string.contact_support_email_notifications,
                R.string.contact_support,
                ::contactSupport
            )
        }

        Analytics.sendGAScreen("Settings Account")
    }

    private fun showUpdateEmailDialog(it: SettingsButtonModel) {
        Timber.d("[SSO] Update Email Clicked")
        FragmentNavigator.showDialog(SSOProfileDialog.create(false))
    }

    private fun synchronizeAccount(it: SettingsButtonModel) {
        // The busy state is cleared in onAccountSynchronized for both success and failure, so the
        // button is released whatever the sync result is.
        it.markBusy()
        AppSession.synchronize(this) { result -> onAccountSynchronized(it, result) }
    }

    private fun onAccountSynchronized(model: SettingsButtonModel, result: AppSessionResult) {
        model.markIdle()

        if (result.isSuccess) {
            ToastUtil.showSuccess(R.string.synced)
        } else {
            DialogUtil.showError(result.originalError)
        }
    }

    /**
     * processingComplete receives true only after the server commit succeeds, and false on an
     * invalid address or a commit error; it is nullable and always passed through
     * MNCallback.safeInvoke.
     */
    private fun changeEmail(newEmail: String, processingComplete: MNConsumer<Boolean>?) {
        if (StringUtil.isValidEmailAddress(newEmail)) {
            val user = User.current()

            // The new address is written onto the shared current user before the commit, which is
            // why onEmailUpdateError calls clearChanges so the rejected value does not stay
            // pending on that object.
            user.email = newEmail
            user.commitChanges(
                this,
                { onEmailUpdated(processingComplete) },
                { onEmailUpdateError(user, processingComplete, it) }
            )
        } else {
            // An invalid address makes no network call and leaves the user untouched; the caller
            // hears false at once.
            ToastUtil.showError(R.string.error_email_invalid)
            MNCallback.safeInvoke(processingComplete, false)
        }
    }

    private fun onEmailUpdated(processingComplete: MNConsumer<Boolean>?) {
        ToastUtil.showSuccess(R.string.email_updated_successfully)
        MNCallback.safeInvoke(processingComplete, true)
    }

    private fun onEmailUpdateError(user: User, processingComplete: MNConsumer<Boolean>?, error: CommandError) {
        user.clearChanges()
        DialogUtil.showError(error)
        MNCallback.safeInvoke(processingComplete, false)
    }

    private fun openBillingInfo(button: SettingsButtonModel) {
        Timber.d("Billing Information Clicked")
        // The button stays busy until PaymentController calls back when billing info closes, and
        // onBillingInfoClosed then marks it idle.
        button.markBusy()
        PaymentController.launchBillingInfo { onBillingInfoClosed(button) }
    }

    private fun onBillingInfoClosed(model: SettingsButtonModel) {
        model.markIdle()
    }

    private fun openManageZoom(button: SettingsButtonModel) {
        Timber.d("Manage Zoom Clicked")
        WebUiNavigator.inNetwork().manageZoom().show()
    }

    private fun deactivateAccount(it: SettingsButtonModel) {
        Timber.d("Account Deactivation Clicked")
        // create() can return null, and in that case the tap has no visible effect.
        SettingsLeaveFragment.create()?.show()
    }

    private fun contactSupport(it: ButtonModel) {
        Timber.d("Contact Support Button Clicked")
        AppUtil.launchBrowser(AppConfig.reportProblemLink)
    }
}
