/*
 * Shows a popup for an expired subscription in a space, and the user cannot close it casually.
 * onCreate disables dismissal of the full-screen container, the header has no left button, and
 * onBackPressed consumes back. onSetupComponents adds the space attribution, two text lines and
 * three footer buttons. "Choose new plan" marks its button busy and opens either the suggested
 * plan's bundle page or the space's about popup; the error and success handlers set the button
 * idle again, and a dismissal that reports payment success reselects the space. "Back to network"
 * is the only handler here that turns dismissal back on before leaving for the main feed. The
 * click handlers live in the companion object and receive the fragment and button explicitly.
 */
package com.syrino.android.views.fragments.payment

import android.content.Intent
import android.os.Bundle
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.getDimen
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.component.content.shared.AttributionModel
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.headers.FixedTitleHeaderModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.User
import com.syrino.android.presenters.App
import com.syrino.android.presenters.AppConfig
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.PlanAboutLauncher
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.callbacks.OnBackInterceptListener
import com.syrino.android.views.component.content.shared.AttributionComponent
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.DividerComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.headers.FixedTitleHeaderComponent
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.populators.TopBarPopulator
import com.syrino.android.views.utils.DialogUtil

@PopupNavigation
class ExpiredSubscriptionPopup : FullComponentFragment(), OnBackInterceptListener {
  /** Read from the "space" argument that create() attaches. */
  val space: SpaceInfo by lazy { getArgumentSafe("space", SpaceInfo.createFromCurrentNetwork()) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Dismissal is turned back on only in onBackToNetworkClicked. If no container instance exists,
    // the safe call skips this step.
    FullScreenContainerDialog.getInstance()?.enableDismiss(false)
  }

  override fun onSetupComponents() {
    // Removing the left button, together with onBackPressed returning true, leaves the user no
    // back control on this popup.
    TopBarPopulator.populate(
      FixedTitleHeaderComponent(
        FixedTitleHeaderModel.newInstance(this)
          .removeLeftButton()
          .setTitle(getString(R.string.expired_subscription))
      )
        .setCornerStyle(1)
        .setStyle(401),
      this
    )

    val attribution = AttributionComponent(
      AttributionModel()
        .setStyle(21)
        .setImageUrl(space.avatarUrl)
        .setTitleText(space.spaceTitle)
    )
    addBodyComponent(attribution)

    addBodyComponent(DividerComponent.spaceDivider20dp())

    // The greeting fills its template with the current User's firstName, while the next line names
    // the space.
    addBodyComponent(TextComponent.create(getStringTemplate(R.string.trouble_with_subscription_template,
      User.current().firstName), 3211552))
    addBodyComponent(DividerComponent.spaceDivider10dp())
    addBodyComponent(TextComponent.create(
      getStringTemplate(R.string.choose_plan_for_access_template, space.spaceTitle),
      3211520))

    val chooseNewPlan = ButtonComponent.create(R.string.choose_new_plan, ButtonStyle.FILL_SPACE)
    // The lambda captures the button component itself, so the handlers can later mark it busy and
    // then idle. It also passes this fragment, whose space and dismissal handling they use.
    chooseNewPlan.model
      .setThemeContext(space)
      .setOnClickHandler { model -> onChoosePlanClicked(chooseNewPlan, this, model) }
    addFooterComponent(chooseNewPlan)

    val backToNetwork = ButtonComponent.create(R.string.back_to_network, ButtonStyle.OUTLINE_SPACE)
    backToNetwork.model
      .setThemeContext(space)
      .setOnClickHandler { model -> onBackToNetworkClicked(model) }
    addFooterComponent(backToNetwork)

    // Unlike the other two buttons, this one gets no space theme, and its click goes through a
    // component listener instead of a model click handler.
    val needHelp = ButtonComponent.create(R.string.need_help_contact_support, ButtonStyle.TRANSPARENT_GREY_5)
      .setOnClickListener { component -> onSupportClicked(component) }
    addFooterComponent(needHelp)

    val marginOffset = getDimen(R.dimen.pixel_16dp)
    // Equals marginOffset here (both 16dp); PastDuePopup uses 40dp for its footer bottom.
    val marginBottom = getDimen(R.dimen.pixel_16dp)
    val marginTop = 0
    withBodyMargins(marginOffset, marginOffset, marginOffset, marginTop)
    withFooterMargins(marginOffset, marginOffset, marginTop, marginBottom)
  }

  /**
   * Returning true consumes every back press, so back never closes this popup.
   */
  override fun onBackPressed(): Boolean {
    return true
  }

  companion object {
    @JvmStatic
    fun create(spaceInfo: SpaceInfo): ExpiredSubscriptionPopup {
      val popup = ExpiredSubscriptionPopup()
      // Stores spaceInfo under the "space" key, which the lazy space property reads.
      HackUtil.attachFragmentArgs(popup, mapOf("space" to spaceInfo))
      return popup
    }

    private fun onChoosePlanClicked(
      view: ButtonComponent,
      fragment: ExpiredSubscriptionPopup,
      model: ButtonModel
    ) {
      val buttonModel = view.model
      // The button stays busy until onAboutPopupError or onAboutPopupSuccess marks it idle.
      buttonModel.markBusy()

      // With a suggested plan, the flow goes straight to that plan's bundle. Otherwise it opens
      // the space's about popup with the plan about page forced to be skipped. Both branches wire
      // the same dismiss, error and success handlers.
      if (fragment.space.hasSuggestedPlan()) {
        val bid = fragment.space.suggestedPlan.bundleId
        PlanAboutLauncher.forBundle(bid)
          .withDismissHandler { intent -> onAboutPopupDismissed(fragment, intent) }
          .withErrorHandler { error -> onAboutPopupError(view, error) }
          .withSuccessHandler { onAboutPopupSuccess(view) }
          .go()
      } else {
        ContentController.selectSpaceInfoForAboutPopup(fragment.space)
          .withForceSkipPlanAboutPage(true)
          .withDismissListener { intent -> onAboutPopupDismissed(fragment, intent) }
          .withErrorHandler { error -> onAboutPopupError(view, error) }
          .withSuccessHandler { onAboutPopupSuccess(view) }
          .go()
      }
    }

    private fun onAboutPopupDismissed(fragment: ExpiredSubscriptionPopup, intent: Intent) {
      // Only a result intent whose payment-success extra is true reselects the space. A missing
      // extra defaults to false, so nothing happens.
      if (intent.getBooleanExtra("Key::payment_success", false)) {
        // A failure here only shows an error dialog; the button's state was already handled by the
        // launcher's own handlers.
        ContentController.selectSpaceInfo(fragment.space)
          .withErrorHandler { error -> showAboutPopupError(error) }
          .go()
      }
    }

    private fun showAboutPopupError(error: CommandError) {
      DialogUtil.showError(error)
    }

    private fun onAboutPopupError(view: ButtonComponent, error: CommandError) {
      DialogUtil.showError(error)

      val buttonModel = view.model
      buttonModel.markIdle()
    }

    private fun onAboutPopupSuccess(view: ButtonComponent) {
      val buttonModel = view.model
      buttonModel.markIdle()
    }

    private fun onBackToNetworkClicked(model: ButtonModel) {
      // Dismissal is restored before navigating away, undoing the change made in onCreate.
      FullScreenContainerDialog.getInstance()?.enableDismiss(true)
      FragmentNavigator.popToMainFeedFragment()
      // Payment resolution left the app in its error state (888): the refresh brings it back to normal.
      App.refresh(MBApplication.getMainActivity(), {})
    }

    private fun onSupportClicked(view: ButtonComponent) {
      val url = AppConfig.getHelpPageLink()
      AppUtil.launchBrowser(url)
    }
  }
}
