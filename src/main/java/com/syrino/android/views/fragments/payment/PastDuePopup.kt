/*
 * Shows a reminder for a past-due subscription in the current network's space. Its title, subtitle
 * and button text are each chosen from the current User. Needing payment authorization takes
 * precedence, then an Apple-billed past-due subscription, then the general billing case. The pay
 * button marks itself busy and starts handlePastDuePayment through wrapCompletion, with a
 * completion that marks it idle. handlePastDuePayment branches in the same order as the texts, so
 * the label always matches the action. create refuses to build a second copy while one is current,
 * and onDestroy reports the dismissal when a community exists.
 */
package com.syrino.android.views.fragments.payment

import com.syrino.android.R
import com.syrino.android.extensions.getDimen
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.content.shared.AttributionModel
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.headers.FixedTitleHeaderModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.User
import com.syrino.android.presenters.AppConfig
import com.syrino.android.presenters.PaymentController
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.views.component.content.shared.AttributionComponent
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.DividerComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.headers.FixedTitleHeaderComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.populators.TopBarPopulator

@PopupNavigation
class PastDuePopup : FullComponentFragment() {
  override fun onSetupComponents() {
    // The space is taken from the current network each time the components are set up, whereas
    // ExpiredSubscriptionPopup receives its space as an argument.
    val space = SpaceInfo.createFromCurrentNetwork()
    TopBarPopulator.populate(
      FixedTitleHeaderComponent(
        FixedTitleHeaderModel.newInstance(this)
          .setTitle(getString(R.string.past_due_subscription))
      )
        .setCornerStyle(1)
        .setStyle(401),
      this
    )

    val attribution = AttributionComponent(
      AttributionModel()
        .setImageUrl(space.avatarUrl)
        .setTitleText(space.spaceTitle)
        .setStyle(21)
    )
    addBodyComponent(attribution)

    addBodyComponent(DividerComponent.spaceDivider20dp())

    addBodyComponent(TextComponent.create(title, 3211552))
    addBodyComponent(DividerComponent.spaceDivider10dp())
    addBodyComponent(TextComponent.create(subtitle, 3211520))

    val button = ButtonComponent.create(buttonText, ButtonStyle.FILL_SPACE)
    button.model
      .setThemeContext(space)
      .setOnClickHandler { model -> onPayNowClicked(button, this, model) }
    addFooterComponent(button)

    val needHelp = ButtonComponent.create(R.string.need_help_contact_support, ButtonStyle.TRANSPARENT_GREY_5)
    val needHelpModel = needHelp.model
    needHelpModel.setThemeContext(space)
    // Unlike the help button in ExpiredSubscriptionPopup, this one takes the space theme and uses
    // a model click handler.
    needHelpModel.setOnClickHandler { model -> onSupportClicked(model) }
    addFooterComponent(needHelp)

    val marginOffset = getDimen(R.dimen.pixel_16dp)
    // The footer bottom margin is 40dp here, compared with 16dp for the sides.
    val marginBottom = getDimen(R.dimen.pixel_40dp)
    val marginTop = 0
    withBodyMargins(marginOffset, marginOffset, marginOffset, marginTop)
    withFooterMargins(marginOffset, marginOffset, marginTop, marginBottom)
  }

  override fun onDestroy() {
    // Tracked when the popup goes, not when another activity (the browser from the support or
    // Apple buttons) only covers it.
    if (Community.hasCurrent()) Community.current().trackPastDueReminderPopupDismissed()
    super.onDestroy()
  }

  private val title: String
    get() = if (User.current().needsPaymentAuthorization()) {
      getString(R.string.last_payment_requires_extra_authorization)
    } else {
      getString(R.string.not_able_to_process_last_payment)
    }

  private val subtitle: String
    get() = when {
      User.current().needsPaymentAuthorization() -> {
        getString(R.string.authorize_payments_or_be_canceled)
      }
      User.current().isPastDueSubscriptionApple -> {
        getString(R.string.update_billing_info_or_subscription_canceled_apple)
      }
      else -> {
        getString(R.string.update_billing_info_or_subscription_canceled)
      }
    }

  private val buttonText: String
    get() = if (User.current().needsPaymentAuthorization()) {
      getString(R.string.go_to_purchases)
    } else if (User.current().isPastDueSubscriptionApple) {
      getString(R.string.manage_apple_subscriptions)
    } else {
      getString(R.string.update_billing_info)
    }

  /**
   * Returns a new action that, when run, starts the payment flow and hands the given action over
   * as its completion. The given action does not run at this point.
   */
  private fun wrapCompletion(action: MNAction): MNAction {
    return MNAction { handlePastDuePayment(action) }
  }

  companion object {
    @JvmStatic
    fun create(): PastDuePopup? {
      // Returns null when a PastDuePopup is already the current fragment, so callers must handle
      // null rather than stack a second copy.
      return if (FragmentNavigator.getCurrentFragment() is PastDuePopup) null
      else PastDuePopup()
    }

    private fun onPayNowClicked(
      view: ButtonComponent,
      fragment: PastDuePopup,
      model: ButtonModel
    ) {
      val buttonModel = view.model
      // The button is set idle only through onPayNowSuccess, which runs when
      // handlePastDuePayment's completion is invoked.
      buttonModel.markBusy()

      val action = MNAction { onPayNowSuccess(view) }

      fragment.wrapCompletion(action).run()
    }

    private fun onPayNowSuccess(view: ButtonComponent) {
      val buttonModel = view.model
      buttonModel.markIdle()
    }

    private fun onSupportClicked(model: ButtonModel) {
      val url = AppConfig.getHelpPageLink()
      AppUtil.launchBrowser(url)
    }

    private fun handlePastDuePayment(onActionComplete: MNAction) {
      if (User.current().needsPaymentAuthorization()) {
        PaymentController.launchPurchases(onActionComplete)
      } else if (User.current().isPastDueSubscriptionApple) {
        AppUtil.launchBrowser(AppConfig.getSubscriptionAppleManageLink())
        onActionComplete.run()
      } else {
        PaymentController.launchBillingInfo(onActionComplete)
      }
    }
  }
}
