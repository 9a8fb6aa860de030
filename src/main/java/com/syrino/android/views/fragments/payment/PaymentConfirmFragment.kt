/*
 * Runs the screen that confirms buying a bundle with a chosen plan, made of collapsible
 * billing-address, card and price-breakdown sections. For a paid plan, a spinner is shown while a
 * ParallelExecutor loads the billing countries and, if no customer data is held yet, the saved
 * customer data; when both tasks finish, the sections are rendered and the spinner removed.
 * Section listeners live in the companion object and receive the fragment as presenter, so they
 * can collapse the other sections, refresh addresses and validity, and flag incomplete sections
 * with header errors. Confirming builds a card when one is needed, then buys through
 * PaymentController and reports the outcome.
 */
package com.syrino.android.views.fragments.payment

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.getIfNotBlank
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.extensions.iff
import com.syrino.android.extensions.isNotNull
import com.syrino.android.models.FragmentModel
import com.syrino.android.models.component.composite.BillingSelectorModel
import com.syrino.android.models.component.composite.PaymentSelectorModel
import com.syrino.android.models.component.composite.PriceBreakdownModel
import com.syrino.android.models.component.generic.CollapsibleContainerModel
import com.syrino.android.models.data.BillingAddress
import com.syrino.android.models.data.Card
import com.syrino.android.models.data.PriceBreakdownPayload
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.json.data.finance.BillingCountryData
import com.syrino.android.models.json.data.finance.BundleData
import com.syrino.android.models.json.data.finance.CustomerData
import com.syrino.android.models.json.data.finance.PlanData
import com.syrino.android.models.json.data.finance.PurchasedBundleData
import com.syrino.android.models.utils.ToastUtil
import com.syrino.android.presenters.PaymentController
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.presenters.utils.BroadcastUtil
import com.syrino.android.presenters.utils.ParallelExecutor
import com.syrino.android.utils.PaymentUtils
import com.syrino.android.views.component.composite.BillingSelectorComposite
import com.syrino.android.views.component.composite.PaymentSelectorComposite
import com.syrino.android.views.component.composite.PriceBreakdownComposite
import com.syrino.android.views.component.composite.PriceBreakdownDriver
import com.syrino.android.views.component.generic.CollapsibleContainerComponent
import com.syrino.android.views.component.generic.DividerComponent
import com.syrino.android.views.component.generic.PlaceholderComponent
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.utils.DialogUtil
import java.io.Serializable
import java.net.HttpURLConnection
import timber.log.Timber

@PopupNavigation
class PaymentConfirmFragment : BasePaymentFragment<PaymentConfirmFragment>() {
  /**
   * Created only in renderPaymentSections, so every later !! use assumes the sections have already
   * been rendered.
   */
  private var priceBreakdownDriver: PriceBreakdownDriver? = null

  private val billingSelector = BillingSelectorComposite(BillingSelectorModel())
  internal val paymentSelector = PaymentSelectorComposite(PaymentSelectorModel())
  private val priceBreakdown = PriceBreakdownComposite(PriceBreakdownModel())

  /**
   * The address the billing form edits; its country is preset from the countries list, and
   * validation and purchase read it when no saved address applies.
   */
  private var billingAddress = BillingAddress.empty()
  /**
   * Starts empty; an empty value is what queues the fetch of saved customer data in
   * onSetupComponents.
   */
  private var customerData = CustomerData()
  private var countriesList: List<BillingCountryData> = emptyList()

  /**
   * Rebuilt from the current network on every read rather than cached, so each
   * isBillingAddressRequired check sees the current value.
   */
  private val space: SpaceInfo
    get() = SpaceInfo.createFromCurrentNetwork()

  /**
   * Reuses an already set fragment model and only asks the base class to build one when none
   * exists.
   */
  override fun onCreateFragmentModel(): FragmentModel {
    return if (fragmentModel != null) {
      fragmentModel
    } else {
      super.onCreateFragmentModel()
    }
  }

  override fun onFragmentResult(requestId: String, result: Serializable?) {
    super.onFragmentResult(requestId, result)
    // Every result, after the base handling, also goes to PaymentController's Stripe callback
    // handling, which matches it by requestId.
    PaymentController.handleStripeCallback(this, requestId, result)
  }

  override fun onSetupComponents() {
    super.onSetupComponents()

    setTitle(PaymentUtils.getConfirmationPageTitle(selectedPlan))

    // A free plan needs neither countries nor card data, so its sections render at once with no
    // spinner.
    if(selectedPlan.isFree()) {
      renderPaymentSections()

    } else {
      val spinner = PlaceholderComponent.darkSpinnerTallPlaceholder()
      addBodyComponent(spinner)

      val executor = ParallelExecutor()
      executor.addTask(ParallelExecutor.ParallelTask("Fetching countries list", true) { onAsyncTaskComplete, onAsyncTaskError ->
        fetchBillingCountries(this, onAsyncTaskComplete, onAsyncTaskError)
      })
      // Saved customer data is fetched only when none is held yet.
      if (customerData.isEmpty() && !selectedPlan.isFree()) {
        executor.addTask(ParallelExecutor.ParallelTask("Fetching card data", false) { onAsyncTaskComplete, onAsyncTaskError ->
          fetchSavedCustomerData(this, onAsyncTaskComplete, onAsyncTaskError)
        })
      }

      // The first lambda runs once the tasks complete and replaces the spinner with the sections;
      // a task error goes to showLoadError instead.
      executor.execute({
        onSpinnerFinished(this, spinner)
      }) { showLoadError(it) }
    }
  }

  /**
   * Picks the address that validation, the payment form and the tax lookup use: the customer's
   * saved address when billing is needed and the saved address is chosen, or when billing is not
   * needed and a saved card is chosen; otherwise the typed address. Example: address not required,
   * saved card selected, so the saved customer address applies.
   */
  private val effectiveBillingAddress: BillingAddress
    get() {
      return if(isBillingAddressNeeded() && billingSelector.savedAddressSelected()
          || !isBillingAddressNeeded() && paymentSelector.savedCardSelected()) {
        BillingAddress.createFromCustomer(customerData)
      } else {
        billingAddress
      }
    }

  private fun renderPaymentSections() {
    val plan = selectedPlan
    val bundle = bundle
    // The saved address and card go in first: the sections' initial state reads them.
    billingSelector.model.savedAddress = BillingAddress.createFromCustomer(customerData)
    // Only a paid plan with a card on file gets a saved card, and hasSavedCard below depends on
    // it.
    if(!plan.isFree() && customerData.hasCard) {
      paymentSelector.model.savedCard = customerData.card
    }
    // At most one section starts open. Example: paid plan, address required, saved address but no
    // saved card gives billing collapsed, payment expanded and breakdown collapsed.
    val billingExpanded = isBillingAddressNeeded() && !billingSelector.model.hasSavedAddress()
    val paymentExpanded = !plan.isFree() && !billingExpanded && !paymentSelector.model.hasSavedCard()

    if (isBillingAddressNeeded()) {
      billingSelector.withVerticalMarginRes(R.dimen.pixel_4dp)
      billingSelector.withHorizontalMarginsRes(R.dimen.pixel_8dp)

      billingSelector.model.apply {
        isExpanded = billingExpanded

        // Collapsed sections get a summary line here; expanded ones get their error and summary
        // cleared.
        setSectionExpanded(billingSelector, isExpanded)

        contrastStyle = 0

        // Whether the form demands a full address follows the current network's space setting.
        isRequiresFullAddress = space.isBillingAddressRequired
        // The form writes into the screen's own address, which validation and the purchase read.
        setNewAddress(this@PaymentConfirmFragment.billingAddress)
        setCountriesList(countriesList)

        // Runs before each expand or collapse of this section; see onBillingPreExpand.
        preExpansionListener = { onBillingPreExpand(this, billingSelector, this@PaymentConfirmFragment) }

        nextButtonClickListener = onBillingNextClicked(this, plan, this@PaymentConfirmFragment)
      }

      addBodyComponent(billingSelector)
      billingSelector.renderAndPopulate()
    }

    if(!plan.isFree()) {
      paymentSelector.withVerticalMarginRes(R.dimen.pixel_4dp)
      paymentSelector.withHorizontalMarginsRes(R.dimen.pixel_8dp)

      paymentSelector.model.apply {
        isExpanded = paymentExpanded

        setSectionExpanded(paymentSelector, isExpanded)

        contrastStyle = 0
        // Sets the payment model's billing address, not the fragment's, to the address the
        // purchase will use; it is refreshed again on every expand.
        billingAddress = effectiveBillingAddress

        setCountriesList(countriesList)
        // Tax information is collected on the card form only when the space does not require a
        // billing address, which is also when no billing section is shown.
        isCollectTaxInformation = !space.isBillingAddressRequired

        preExpansionListener = { onPaymentPreExpand(this, paymentSelector, this@PaymentConfirmFragment) }

        nextButtonClickListener = onPaymentNextClicked(this@PaymentConfirmFragment, this)
      }

      addBodyComponent(paymentSelector)
      paymentSelector.renderAndPopulate()

    } else {
      // A free plan has no card section, so a 32dp spacer takes its place.
      addBodyComponent(DividerComponent.spaceDivider(getDp(R.dimen.pixel_32dp)))
    }

    //Set up Price Breakdown Composite

    priceBreakdownDriver = PriceBreakdownDriver(priceBreakdown, PriceBreakdownPayload.create(bundle, plan, customerData), true, 0)
        .setOnConfirmClickListener { onConfirmClicked(this, it) }
        .setOnToggleListener { onPlanSelected(this, it) }

    priceBreakdown.withTopMarginRes(R.dimen.pixel_4dp)
    priceBreakdown.withBottomMarginRes(R.dimen.pixel_24dp)
    priceBreakdown.withHorizontalMarginsRes(R.dimen.pixel_8dp)

    priceBreakdown.model.apply {
      // The breakdown opens only when both other sections start closed; for a free plan this
      // always holds, because isBillingAddressNeeded is false and no card section exists.
      isExpanded = !billingExpanded && !paymentExpanded
    }

    // The driver is given the validity of the current selections before its first populate.
    priceBreakdownDriver!!.setHasValidPaymentAndBillingData(isPaymentValid())
    priceBreakdownDriver!!.populate(false)

    setSectionExpanded(priceBreakdown, priceBreakdown.model.isExpanded)

    priceBreakdown.model.preExpansionListener = { onPriceBreakdownPreExpand(priceBreakdown, this) }
    addBodyComponent(priceBreakdown)
    priceBreakdown.renderAndPopulate()
  }

  /**
   * Expanding clears the header error and summary; collapsing collapses the model and shows the
   * summary text from getSectionSummary.
   */
  private fun setSectionExpanded(component: CollapsibleContainerComponent<*, *>, isExpanded: Boolean) {
    if(isExpanded) {
      (component.model as CollapsibleContainerModel).apply {
        hasHeaderError = false
        clearContentSummary()
      }
    } else {
      (component.model as CollapsibleContainerModel).apply {
        collapseAndSetContentSummary(getSectionSummary(component))
      }
    }
  }

  /**
   * Billing shows the selected address's first line, falling back to the edit label when blank;
   * payment shows the ending-in template with the last four digits, or the edit label; any other
   * section gets an empty string.
   */
  private fun getSectionSummary(component: CollapsibleContainerComponent<*, *>): String {
    val editString = com.syrino.android.extensions.getString(R.string.edit)
    return when (component) {
      billingSelector -> {
        getIfNotBlank(billingSelector.getCurrentlySelectedAddress().addressLinePrimary, editString)
      }
      paymentSelector -> {
        val lastFourDigits = paymentSelector.getSelectedCardLast4Digits()
        if (lastFourDigits.isNotBlank()) {
          getStringTemplate(R.string.ending_in_template, lastFourDigits)
        } else {
          editString
        }
      }
      else -> ""
    }
  }

  /**
   * Free plans never need an address, whatever the space requires.
   */
  private fun isBillingAddressNeeded(): Boolean {
    return !selectedPlan.isFree() && space.isBillingAddressRequired
  }

  /**
   * Locks the card form and marks the breakdown busy, then buys without a card when the plan is
   * free or a saved card is chosen, or with a card built from the form otherwise.
   */
  private fun submitPurchase() {
    val plan = selectedPlan
    AppUtil.hideKeyboard()
    AppUtil.clearCurrentFocus()

    if (!plan.isFree()) {
      paymentSelector.setCardFormReadOnly(true)
    }

    Timber.d("Beginning Purchase Process...")

    priceBreakdownDriver!!.toggleBusy(true)

    if (plan.isFree() || paymentSelector.savedCardSelected()) {
      //We already have the payment data for the purchase, so let's just go ahead and buy this bundle
      Timber.d("Payment method already saved or not required. Executing purchase...")
      buyBundle(null)
    } else {
      // A null card leaves the purchase unsent and hands the form and confirm button back to the
      // user.
      val card = PaymentController.buildAndValidateCard(paymentSelector, this)

      if (card.isNotNull()) {
        buyBundle(card)
      } else {
        priceBreakdownDriver!!.toggleBusy(false)
        paymentSelector.setCardFormReadOnly(false)
      }
    }
  }

  /**
   * Buys the current bundle, with or without a card. A bundle pending cancellation is reported
   * as a resubscription once the purchase succeeds.
   */
  private fun buyBundle(card: Card?) {
    val plan = selectedPlan
    val bundle = bundle
    Timber.d("Buying Bundle [%s] with selected plan [%s]...", bundle.name, plan.name)

    priceBreakdownDriver!!.toggleBusy(true)
    AppUtil.hideKeyboard()

    // Only a purchased bundle that is pending cancellation counts; it selects the resubscribed
    // toast rather than the just-purchased one.
    val cancelledBundle = bundle is PurchasedBundleData && bundle.isPendingCancellation

    // A null card means the plan is free or the saved payment method is used.
    PaymentController.buyBundle(this, bundle, plan.id, card, {
      onBundleBuyOrCancel(this, cancelledBundle, bundle)
    }, {
      onPurchaseFailed(this, bundle, it)
    })
  }

  /**
   * For a paid plan this reduces to a valid card plus either a full address or a space that does
   * not require one. Example: card valid, address empty, address not required gives true; card
   * valid, address partial, address required gives false. A free plan is always valid.
   */
  private fun isPaymentValid(): Boolean {
    val fullBillingAddress = effectiveBillingAddress.isFull

    val billingAddressAcceptable = fullBillingAddress || !(
        space.isBillingAddressRequired //A full address is required, and we don't have it
            || !paymentSelector.isSelectedCardValid
            && !effectiveBillingAddress.isPartial)

    return selectedPlan.isFree()
        || billingAddressAcceptable
            && paymentSelector.isSelectedCardValid
  }

  companion object {
    /**
     * Keeps any arguments already set and stores bundle and plan under the keys "bundle" and
     * "plan"; the cast throws if either value is not Serializable.
     */
    fun create(bundle: BundleData, plan: PlanData): PaymentConfirmFragment {
      val fragment = PaymentConfirmFragment()
      val arguments = fragment.arguments ?: Bundle()
      val argumentMap = LinkedHashMap<String, Any>()
      argumentMap["bundle"] = bundle
      argumentMap["plan"] = plan
      for ((key, value) in argumentMap) {
        arguments.putSerializable(key, value as Serializable)
      }
      fragment.arguments = arguments
      return fragment
    }

    /**
     * Success runs onBillingCountriesLoaded before the executor's completion; errors go straight
     * to the executor.
     */
    private fun fetchBillingCountries(presenter: PaymentConfirmFragment, onSuccess: MNAction, onError: MNConsumer<CommandError>) {
      NetworkPresenter.getBillingCountries(presenter,
          { onBillingCountriesLoaded(presenter, onSuccess, it) },
          onError)
    }

    /**
     * Stores the countries and presets the new address to the first one flagged current, leaving
     * the country unchanged when none is flagged.
     */
    private fun onBillingCountriesLoaded(presenter: PaymentConfirmFragment, onSuccess: MNAction, countries: ListData<BillingCountryData>) {
      presenter.countriesList = countries.items

      presenter.countriesList.firstOrNull { it.isCurrent }?.let {
        presenter.billingAddress.country = it
      }

      onSuccess.run()
    }

    /**
     * The fetched data is stored before the executor is told this task is done.
     */
    private fun fetchSavedCustomerData(presenter: PaymentConfirmFragment, onSuccess: MNAction, onError: MNConsumer<CommandError>) {
      PaymentController.fetchCustomerData {
        onCustomerDataLoaded(presenter, onSuccess, it)
      }
    }

    private fun onCustomerDataLoaded(presenter: PaymentConfirmFragment, onSuccess: MNAction, customerData: CustomerData) {
      presenter.customerData = customerData
      onSuccess.run()
    }

    /**
     * Sections are added before the spinner is removed.
     */
    private fun onSpinnerFinished(presenter: PaymentConfirmFragment, spinner: PlaceholderComponent) {
      presenter.renderPaymentSections()
      presenter.removeBodyComponent(spinner)
    }

    private fun showLoadError(it: CommandError) {
      DialogUtil.showError(it)
    }

    /**
     * A true isExpanded here means the section is about to open. Opening revalidates a flagged new
     * address, binds the form again to the fragment's address and closes the other two sections;
     * closing flags the header when the selected address is not full.
     */
    private fun onBillingPreExpand(model: BillingSelectorModel, billingComposite: BillingSelectorComposite, presenter: PaymentConfirmFragment) {
      if (model.isExpanded) {
        // Expanding content. Validate the new address if the section was flagged with an error
        if (model.hasHeaderError && !billingComposite.savedAddressSelected()) {
          billingComposite.performValidation()
        }
        billingComposite.model.setNewAddress(presenter.billingAddress)

        presenter.setSectionExpanded(presenter.paymentSelector, false)
        presenter.setSectionExpanded(presenter.priceBreakdown, false)
        presenter.setSectionExpanded(billingComposite, true)
      } else {
        // We're about to collapse content. Notify the section with an error if our address is incomplete
        model.hasHeaderError = !billingComposite.getCurrentlySelectedAddress().isFull
      }
    }

    /**
     * The returned consumer closes billing, then scrolls to and opens the next section: the
     * breakdown for a free plan, the card section otherwise.
     */
    private fun onBillingNextClicked(model: BillingSelectorModel, plan: PlanData, presenter: PaymentConfirmFragment): MNConsumer<BillingSelectorModel?> {
      return MNConsumer<BillingSelectorModel?> {
        model.isExpanded = false
        val nextContainer = if (plan.isFree()) {
          presenter.priceBreakdown
        } else {
          presenter.paymentSelector
        }

        presenter.scrollToView(nextContainer.rootView)
        nextContainer.toggleExpansion(true)
      }
    }

    /**
     * Like onBillingPreExpand, but opening also refreshes the model's billing address from
     * effectiveBillingAddress, and closing flags the header when the selected card is invalid.
     */
    private fun onPaymentPreExpand(model: PaymentSelectorModel, paymentComposite: PaymentSelectorComposite, presenter: PaymentConfirmFragment) {
      if (model.isExpanded) {
        // Expanding content. Validate the card form if the section was flagged with an error
        if (model.hasHeaderError && !paymentComposite.savedCardSelected()) {
          paymentComposite.performValidation()
        }
        model.billingAddress = presenter.effectiveBillingAddress

        presenter.setSectionExpanded(presenter.billingSelector, false)
        presenter.setSectionExpanded(presenter.priceBreakdown, false)
        presenter.setSectionExpanded(paymentComposite, true)
      } else {
        // We're about to collapse content. Notify the section with an error if our payment data is incomplete
        model.hasHeaderError = !presenter.paymentSelector.isSelectedCardValid
      }
    }

    private fun onPaymentNextClicked(presenter: PaymentConfirmFragment, model: PaymentSelectorModel): MNConsumer<PaymentSelectorModel?> {
      return MNConsumer<PaymentSelectorModel?> {
        //Need to step below to validate the purchase error fields and show an error if the card is wrong
        if(presenter.paymentSelector.savedCardSelected() || presenter.paymentSelector.performValidation()) {
          // Reached only with a saved card or a card form that passes validation; otherwise the
          // section stays open showing its errors.
          model.isExpanded = false

          with(presenter.priceBreakdown) {
            presenter.scrollToView(this.rootView)
            this.toggleExpansion(true)
          }
        }
      }
    }

    /**
     * The purchase uses selectedPlan, which onPlanSelected keeps in step with the breakdown's
     * toggle.
     */
    private fun onConfirmClicked(presenter: PaymentConfirmFragment, narrowedPlan: PlanData) {
      Timber.d("Confirm Button Clicked from Driver")
      presenter.submitPurchase()
    }

    /**
     * Later validity checks, titles and purchases all read this plan.
     */
    private fun onPlanSelected(presenter: PaymentConfirmFragment, selectedPlan: PlanData) {
      presenter.selectedPlan = selectedPlan
    }

    private fun onPriceBreakdownPreExpand(composite: PriceBreakdownComposite, presenter: PaymentConfirmFragment) {
      if (composite.model.isExpanded) {
        AppUtil.hideKeyboard()

        // Collapse the other sections and refresh the breakdown once the next layout pass is done
        composite.rootView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
          override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, leftWas: Int, topWas: Int, rightWas: Int, bottomWas: Int) {
            // Removed first so the work runs only on the first layout after this expansion.
            v.removeOnLayoutChangeListener(this)

            presenter.setSectionExpanded(presenter.billingSelector, false)
            presenter.setSectionExpanded(presenter.paymentSelector, false)
            presenter.setSectionExpanded(composite, true)

            val driver = presenter.priceBreakdownDriver!!
            driver.updateBillingInfo(presenter.effectiveBillingAddress)
            driver.setHasValidPaymentAndBillingData(presenter.isPaymentValid())
            // Tax is looked up only for a partial address, and the result feeds the tax ID error
            // through TaxIdToggleConsumer.
            if (presenter.effectiveBillingAddress.isPartial) {
              driver.fetchTaxIfNeeded(TaxIdToggleConsumer(presenter))
            }
            driver.populate(false)
          }
        })
      }
    }

    /**
     * The success steps run only after PaymentController's own buy-or-cancel handling calls back.
     */
    private fun onBundleBuyOrCancel(presenter: PaymentConfirmFragment, cancelledBundle: Boolean, bundle: BundleData) {
      PaymentController.onBundleBuyOrCancel {
        onPurchaseSucceeded(presenter, cancelledBundle, bundle)
      }
    }

    /**
     * Clears the busy state, returns an intent with the success flag, broadcasts the payment
     * event, closes any full-screen dialog, then shows a resubscribed or just-purchased toast.
     */
    private fun onPurchaseSucceeded(presenter: PaymentConfirmFragment, resubbing: Boolean, bundle: BundleData) {
      Timber.d("Purchase Successful")
      presenter.priceBreakdownDriver!!.toggleBusy(false)

      FragmentNavigator.setReturnIntent(Intent().putExtra("Key::payment_success", true))
      BroadcastUtil.sendLocalBroadcast("event:data:payment_success", Bundle())
      FullScreenContainerDialog.forceDismissIfShowing()
      val templateRes = iff(resubbing, R.string.resubscribed_template, R.string.just_purchased_template)
      val toastText = getStringTemplate(templateRes, bundle.name)
      ToastUtil.showDefault(toastText)
      PaymentUtils.showPaymentCoachmarkIfNeeded()
    }

    private fun dismissViewIfShowing() {
      FullScreenContainerDialog.forceDismissIfShowing()
    }

    /**
     * HTTP 410 means the plan is gone: an info dialog names the bundle and closes the screen when
     * dismissed. Any other error is logged and shown. Both paths unlock the form and clear busy.
     */
    private fun onPurchaseFailed(presenter: PaymentConfirmFragment, bundle: BundleData, it: CommandError) {
      if (it.isStatus(HttpURLConnection.HTTP_GONE)) {
        presenter.priceBreakdownDriver!!.toggleBusy(false)
        presenter.paymentSelector.setCardFormReadOnly(false)
        DialogUtil.showInfo(getStringTemplate(R.string.plan_no_longer_available_template, bundle.name)) {
          dismissViewIfShowing()
        }
      } else {
        Timber.w("Could not purchase the bundle: %s", it.message)
        presenter.priceBreakdownDriver!!.toggleBusy(false)
        presenter.paymentSelector.setCardFormReadOnly(false)
        DialogUtil.showError(it)
      }
    }
  }
}
