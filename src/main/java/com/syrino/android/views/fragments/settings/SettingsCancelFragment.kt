/*
 * Shows the cancellation screen for one purchased subscription bundle, which is passed in as a
 * fragment argument. onSetupComponents picks one of two layouts: external bundles get a
 * description, danger bullets, an optional Apple warning and a checkbox-and-button cancel control;
 * other bundles list their products as buttons and offer a plain cancel button. Both layouts reach
 * cancelBundle, whose success path either signs the user out (external bundles that are trialing
 * or past due) or lets PaymentController react and then refreshes the bundle or pops to the main
 * feed. The refresh and error callbacks invoke the caller's onProcessingComplete so the busy
 * control is released.
 */
package com.syrino.android.views.fragments.settings

import com.syrino.android.R
import com.syrino.android.extensions.getString as getResourceString
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.generic.ContainerModel
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.models.component.settings.SettingsButtonModel
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.User
import com.syrino.android.models.json.data.finance.PurchasedBundleData
import com.syrino.android.models.json.data.finance.SubscriptionData
import com.syrino.android.models.utils.ToastUtil
import com.syrino.android.presenters.App
import com.syrino.android.presenters.AppConfig
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.PaymentController
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.time.TimeKeeper
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.utils.DialogUtil
import timber.log.Timber

@PopupNavigation
class SettingsCancelFragment : BaseSettingsFragment<SettingsCancelFragment>() {

    companion object {
        /**
         * Returns null for bundles that are not subscriptions, so callers must handle having no
         * screen. Otherwise the bundle is stored under the key "bundle", which readBundleArgument
         * reads back.
         */
        fun create(bundle: PurchasedBundleData): SettingsCancelFragment? {
            if (!bundle.isSubscription) {
                Timber.d("Supplied bundle was not a subscription: %s", bundle.id)
                return null
            }
            val fragment = SettingsCancelFragment()
            HackUtil.attachFragmentArgs(fragment, mapOf("bundle" to bundle))

            return fragment
        }
    }

    private fun readBundleArgument(): PurchasedBundleData {
        // Falls back to a default PurchasedBundleData when the argument is absent. The argument is
        // read again on each call rather than cached.
        return getArgumentSafe("bundle", PurchasedBundleData())
    }

    override fun onSetupComponents() {
        super.onSetupComponents()
        val bundle = readBundleArgument()
        val subscription = bundle.subscription

        setTitle(R.string.cancel_subscription)
        addSpacer()

        if (bundle.isExternalBundle) {
            showCancelDescription(bundle, subscription)
        } else {
            showCancelProducts(bundle, subscription)
        }
    }

    private fun showCancelDescription(bundle: PurchasedBundleData, subscription: SubscriptionData) {
        // Trialing or past-due subscriptions get a fixed text with no date. All other
        // subscriptions get the period end date formatted into the template.
        val description = if (bundle.isTrialingSubscription || subscription.isPastDue) {
            getResourceString(R.string.network_cancel_with_trial_or_past_due_effects)
        } else {
            getStringTemplate(
                R.string.network_cancel_description_template,
                TimeKeeper.formatMonthDayYear(subscription.currentPeriodEnd)
            )
        }
        addText(description).withBottomMarginRes(R.dimen.pixel_40dp)

        // The first bullet depends on trialing state, and the third depends on which features are
        // enabled.
        addDangerBullets(getImmediateLossText(), getResourceString(R.string.network_cancel_bullet_2), getBulletThreeText())

        // The Apple warning box is clickable and opens the Apple subscription management link in a
        // browser.
        if (User.current().hasActiveAppleSubscription) {
            addDangerBox(
                true,
                R.string.network_cancel_apple_warning,
                R.string.manage_apple_subscriptions_bold_arrow
            )
                .apply { model.setOnClickHandler(::openAppleManage) }
                .withTopMarginRes(R.dimen.pixel_16dp)
        }

        addSpacer()

        // The component supplies an onProcessingComplete action, and it is handed straight to
        // cancelBundle, which invokes it after the bundle refresh or on error.
        addCheckboxAndButton(
            R.string.confirm_cancel_subscription,
            R.string.cancel_subscription,
            { onProcessingComplete -> performCancel(bundle, onProcessingComplete) }
        )

        addNoDontCancelButton()
    }

    private fun openAppleManage(model: ContainerModel) {
        AppUtil.launchBrowser(AppConfig.subscriptionAppleManageLink)
    }

    private fun performCancel(bundle: PurchasedBundleData, onProcessingComplete: MNAction) {
        cancelBundle(bundle, onProcessingComplete)
    }

    private fun showCancelProducts(bundle: PurchasedBundleData, subscription: SubscriptionData) {
        // Trialing or past-due state is checked before any feature check. After that the order is:
        // both 120 and 121, then 120 alone, else the courses template. For example, with only 121
        // enabled, a bundle that is not trialing and not past due falls through to the courses
        // template.
        val descriptionRes = if (bundle.isTrialingSubscription || subscription.isPastDue) {
            getValidDaysUntilDateRes()
        } else if (Community.current().isAllFeatureEnabled(120, 121)) {
            R.string.space_cancel_description_all_template
        } else if (Community.current().isFeatureEnabled(120)) {
            R.string.space_cancel_description_groups_template
        } else {
            R.string.space_cancel_description_courses_template
        }
        // Every chosen template receives the same two arguments: the days from now until the
        // period end, and the formatted end date.
        val description = getStringTemplate(
            descriptionRes,
            TimeKeeper.getDaysFromNow(subscription.currentPeriodEnd),
            TimeKeeper.formatMonthDayYear(subscription.currentPeriodEnd)
        )

        addText(description)
        addDivider().withTopMarginRes(R.dimen.pixel_40dp)

        // Only the products already loaded in items are listed. If totalCount is larger, a View
        // more button opens the full list; for example, 5 loaded items out of 12 total gives 5
        // product buttons plus View more.
        for (product in bundle.products.items) {
            val space = SpaceInfo(product)
            addButton(space.spaceTitle, arrayListOf(space.avatarUrl), { openSpaceAbout(space, it) })
        }

        if (bundle.products.items.size < bundle.products.totalCount) {
            addButton(R.string.view_more, { openBundleProducts(bundle, it) })
        }

        addSimpleButton(true, R.string.cancel_subscription, { confirmCancel(bundle, it) })
            .withTopMarginRes(R.dimen.pixel_40dp)
        addNoDontCancelButton()
    }

    private fun openSpaceAbout(space: SpaceInfo, button: SettingsButtonModel) {
        // The button stays busy until the about popup selection either succeeds or fails, and both
        // handlers mark it idle.
        button.markBusy()
        ContentController.selectSpaceInfoForAboutPopup(space)
            .withSuccessHandler { onSpaceAboutDone(button) }
            .withErrorHandler { onSpaceAboutError(button, it) }
            .go()
    }

    private fun onSpaceAboutDone(button: SettingsButtonModel) {
        button.markIdle()
    }

    private fun onSpaceAboutError(button: SettingsButtonModel, it: CommandError) {
        button.markIdle()
    }

    private fun openBundleProducts(bundle: PurchasedBundleData, model: SettingsButtonModel) {
        FragmentNavigator.showFragment(SettingsProductsFragment.forBundle(bundle))
    }

    private fun confirmCancel(bundle: PurchasedBundleData, button: ButtonModel) {
        button.markBusy()
        // The button is marked idle through onCancelDone, which cancelBundle's callbacks reach on
        // bundle refresh or on error.
        cancelBundle(bundle, onProcessingComplete = { onCancelDone(button) })
    }

    private fun onCancelDone(button: ButtonModel) {
        button.markIdle()
    }

    private fun cancelBundle(bundle: PurchasedBundleData, onProcessingComplete: MNAction) {
        // This fragment serves as the screen for the request and, on success, is passed on as the
        // screen for the sign-out or refresh steps.
        NetworkPresenter.cancelBundle(
            this, bundle.id,
            { response: Any -> onCancelResponse(bundle, this, onProcessingComplete, response) },
            { onCancelError(onProcessingComplete, it) }
        )
    }

    private fun onCancelResponse(
        bundle: PurchasedBundleData,
        screen: SettingsCancelFragment,
        onProcessingComplete: MNAction,
        @Suppress("UNUSED_PARAMETER")  it: Any
    ) {
        // External bundles that are trialing or past due sign the user out, and the canceled toast
        // appears only if sign-out reports success; onProcessingComplete is not invoked on this
        // path.
        if (bundle.isExternalBundle && bundle.isTrialingSubscriptionOrPastDue) {
            App.signOut(screen, ::showSubscriptionCanceled)
        } else {
            // For all other bundles, PaymentController is notified of the cancel first, and the
            // refresh runs inside its callback.
            PaymentController.onBundleBuyOrCancel {
                refreshBundleAfterCancel(bundle, screen, onProcessingComplete)
            }
        }
    }

    private fun showSubscriptionCanceled(success: Boolean) {
        if (success) {
            ToastUtil.showDefault(R.string.subscription_canceled)
        }
    }

    private fun refreshBundleAfterCancel(bundle: PurchasedBundleData, screen: SettingsCancelFragment, onProcessingComplete: MNAction) {
        // This decision uses the bundle state captured when the screen opened, not the server's
        // post-cancel state. A bundle that is neither trialing nor past due is fetched again and
        // the screen goes back one step; otherwise a toast shows and navigation jumps to the main
        // feed without invoking onProcessingComplete.
        if (!bundle.isTrialingSubscription && !bundle.subscription.isPastDue) {
            NetworkPresenter.getPurchasedBundle(
                screen,
                bundle.id,
                { onBundleRefreshed(onProcessingComplete, it) },
                { onBundleFetchError(onProcessingComplete, it) }
            )
        } else {
            ToastUtil.showDefault(R.string.subscription_canceled)
            FragmentNavigator.popToMainFeedFragment()
        }
    }

    private fun onBundleRefreshed(onProcessingComplete: MNAction, it: PurchasedBundleData) {
        // The busy control is released before the toast and the back navigation.
        MNCallback.safeInvoke(onProcessingComplete)
        ToastUtil.showDefault(R.string.subscription_canceled)
        FragmentNavigator.handleBackPressed()
    }

    private fun onBundleFetchError(onProcessingComplete: MNAction, error: CommandError) {
        MNCallback.safeInvoke(onProcessingComplete)

        Timber.d("Could not fetch bundle: %s", error.message)
        DialogUtil.showError(error)
    }

    private fun onCancelError(
        onProcessingComplete: MNAction,
        error: CommandError
    ) {
        MNCallback.safeInvoke(onProcessingComplete)

        Timber.d("Could not cancel subscription: %s", error.message)
        DialogUtil.showError(error)
    }

    private fun getValidDaysUntilDateRes(): Int {
        // Features are checked in order: both 120 and 121, then 120 alone, then 121 alone. With
        // none enabled, the result is the same template as the both-enabled case.
        if (Community.current().isAllFeatureEnabled(120, 121)) {
            return R.string.space_cancel_immediate_lose_access_all_template
        } else if (Community.current().isFeatureEnabled(120)) {
            return R.string.space_cancel_immediate_lose_access_circle_template
        } else if (Community.current().isFeatureEnabled(121)) {
            return R.string.space_cancel_immediate_lose_access_course_template
        }

        return R.string.space_cancel_immediate_lose_access_all_template
    }

    private fun getImmediateLossText(): String {
        // Trialing bundles get a template filled with the days until the period end; all other
        // bundles get the fixed first bullet text.
        return if (readBundleArgument().isTrialingSubscription) {
            getStringTemplate(
                R.string.network_cancel_lose_access_immediately_template,
                TimeKeeper.getDaysFromNow(readBundleArgument().subscription.currentPeriodEnd)
            )
        } else {
            getResourceString(R.string.network_cancel_bullet_1)
        }
    }

    private fun getBulletThreeText(): String {
        // Uses the same feature order as getValidDaysUntilDateRes. With neither feature enabled,
        // the third bullet is an empty string.
        if (Community.current().isAllFeatureEnabled(120, 121)) {
            return getStringTemplate(R.string.network_cancel_bullet_3_with_all_template)
        } else if (Community.current().isFeatureEnabled(120)) {
            return getStringTemplate(R.string.network_cancel_bullet_3_with_group_template)
        } else if (Community.current().isFeatureEnabled(121)) {
            return getStringTemplate(R.string.network_cancel_bullet_3_with_course_template)
        }

        return ""
    }

    private fun addNoDontCancelButton() {
        // This control is built as a TextComponent and added directly to the body, and the style
        // and alignment values are passed through as given. Tapping it acts like back navigation.
        val textComponent = TextModel().setText(R.string.no_dont_cancel)
            .setOnClickHandler { onNoDontCancel(it) }
            .run { TextComponent(this) }
            .setStyle(3212544)
            .setHorizontalAlignment(1)
            .withDefaultHorizontalMargins()

        addBodyComponent(textComponent)
    }

    private fun onNoDontCancel(it: TextModel) {
        FragmentNavigator.handleBackPressed()
    }
}
