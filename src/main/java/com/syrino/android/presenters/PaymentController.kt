package com.syrino.android.presenters

import android.content.Intent
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.data.Card
import com.syrino.android.models.json.data.finance.BundleData
import com.syrino.android.models.json.data.finance.CustomerData
import com.syrino.android.models.json.data.finance.PlanData
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.SubscriptionHandler
import com.syrino.android.views.component.composite.PaymentSelectorComposite
import com.syrino.android.views.dialogs.LoadingDialog
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.MBFragment
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.fragments.payment.PaymentConfirmFragment
import com.syrino.android.views.fragments.settings.SettingsCancelFragment
import com.syrino.android.views.fragments.settings.SettingsPurchasesFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.utils.DialogUtil
import timber.log.Timber
import java.io.Serializable

/**
 * Paid plans: the purchase screens, buying a plan through the backend (whose billing stand-in
 * never charges: a purchase stays unpaid), and refreshing the member after a purchase or a
 * cancellation. Card payments need no extra confirmation here (no card challenge is issued).
 */
object PaymentController
{
    @JvmStatic
    fun launchPurchases(onLaunched: MNAction)
    {
        FragmentNavigator.showFragment(SettingsPurchasesFragment())
        MNCallback.safeInvoke(onLaunched)
    }

    /** The member's billing details, kept on the web. */
    @JvmStatic
    fun launchBillingInfo(onClosed: MNAction)
    {
        WebUiNavigator.inNetwork().billingInfo().show(onClosed, onClosed)
    }

    /**
     * The purchase of the plan's bundle, where it can be cancelled. A failed fetch shows its error,
     * then goes to [onError], or without one ends the caller's wait through [onLaunched].
     */
    @JvmStatic
    fun launchPlanInfo(bundleId: Long, onError: MNConsumer<CommandError>? = null, onLaunched: MNAction)
    {
        NetworkPresenter.getPurchasedBundle(MBApplication.getMainActivity(), bundleId,
                                            { purchase ->
                                                SettingsCancelFragment.create(purchase)?.let { FragmentNavigator.showFragment(it) }
                                                MNCallback.safeInvoke(onLaunched)
                                            },
                                            { error ->
                                                DialogUtil.showError(error)
                                                if (onError != null) onError.accept(error) else MNCallback.safeInvoke(onLaunched)
                                            })
    }

    /** The confirm screen for the plan; [onDismissed] gets what it returned when it closes. */
    @JvmStatic
    fun beginPaymentFlow(bundle: BundleData, plan: PlanData, onStarted: MNAction, onDismissed: MNConsumer<Intent>)
    {
        FragmentNavigator.showFragment(PaymentConfirmFragment.create(bundle, plan))
        FullScreenContainerDialog.getInstance()?.addOnDismissListener(onDismissed)
        MNCallback.safeInvoke(onStarted)
    }

    /** The card the form holds, or null (with the form's errors shown) when it isn't valid. */
    @JvmStatic
    fun buildAndValidateCard(paymentSelector: PaymentSelectorComposite, fragment: MBFragment): Card?
    {
        val card = paymentSelector.buildValidatedCard()
        if (card == null) Timber.d("Card form of ${fragment.fragmentTag} is not valid")
        return card
    }

    @JvmStatic
    fun buyBundle(handler: SubscriptionHandler, bundle: BundleData, planId: Long, card: Card?,
                  onSuccess: MNAction, onError: MNConsumer<CommandError>)
    {
        val body = HashMap<String, Any?>()
        body["bundle_id"] = bundle.id
        body["plan_id"] = planId
        body["card"] = card
        // A declined payment (402) is the purchase's own error, not a lapsed subscription.
        NetworkPresenter.request(handler, "POST", "payments", body, Any::class.java,
                                 MNConsumer<Any> { MNCallback.safeInvoke(onSuccess) }, onError, false)
    }

    @JvmStatic
    fun fetchCustomerData(onLoaded: MNConsumer<CustomerData>)
    {
        NetworkPresenter.request(MBApplication.getMainActivity(), "GET", "payments/customer", null, CustomerData::class.java,
                                 onLoaded,
                                 MNConsumer {
                                     Timber.w("No saved customer data: ${it.message}")
                                     MNCallback.safeInvoke(onLoaded, CustomerData())
                                 }, false)
    }

    /** Card challenges are not issued by the billing stand-in: results are only logged. */
    @JvmStatic
    fun handleStripeCallback(fragment: MBFragment, requestId: String, result: Serializable?)
    {
        Timber.v("Payment result for ${fragment.fragmentTag}: $requestId = $result")
    }

    /** After a purchase or a cancellation: the network, the member and the feed are refreshed. */
    @JvmStatic
    fun onBundleBuyOrCancel(onDone: MNAction)
    {
        LoadingDialog.showDark()
        App.refresh(MBApplication.getMainActivity(), { refreshed ->
            LoadingDialog.close()
            Timber.d("Refreshed after purchase change: $refreshed")
            MNCallback.safeInvoke(onDone)
        }, true, true, true)
    }
}
