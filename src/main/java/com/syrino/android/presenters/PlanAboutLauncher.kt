/*
 * Builds a one-shot request that shows a plan's product list. The with* setters configure it, and
 * go fetches the bundle by id; then show opens the popup on the bundle's suggested plan, or fail
 * hands the error on. The spinner flag decides both whether go opens the loading dialog and
 * whether show or fail closes it.
 */
package com.syrino.android.presenters

import android.content.Intent
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.json.data.finance.BundleData
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.views.dialogs.LoadingDialog
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.about.plans.ProductListPopup
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.utils.DialogUtil

/** Opens the about page of a paid plan (its bundle's products, on the suggested plan). */
class PlanAboutLauncher private constructor(private val bundleId: Long)
{
    private var spinner = false
    private var onSuccess: MNAction = MNAction {}
    /**
     * By default a fetch error is shown in a dialog; withErrorHandler replaces that, so a custom
     * handler must show the error itself if it is wanted.
     */
    private var onError: MNConsumer<CommandError> = MNConsumer { DialogUtil.showError(it) }
    /**
     * Null means no dismiss listener is attached.
     */
    private var onDismiss: MNConsumer<Intent>? = null

    /**
     * Each setter returns this, so calls chain, e.g. forBundle(7).withSpinner(true).go().
     */
    fun withSpinner(spinner: Boolean) = apply { this.spinner = spinner }
    fun withSuccessHandler(onSuccess: MNAction) = apply { this.onSuccess = onSuccess }
    fun withErrorHandler(onError: MNConsumer<CommandError>) = apply { this.onError = onError }
    /** Told when the plan page is closed, with what it returned (e.g. Key::payment_success). */
    fun withDismissHandler(onDismiss: MNConsumer<Intent>) = apply { this.onDismiss = onDismiss }

    fun go()
    {
        if (spinner) LoadingDialog.showDark()
        // Both outcomes go through show or fail, and each closes the spinner before calling back.
        NetworkPresenter.getBundle(MBApplication.getMainActivity(), bundleId, { show(it) }, { fail(it) })
    }

    private fun show(bundle: BundleData)
    {
        if (spinner) LoadingDialog.close()
        FragmentNavigator.showFragment(ProductListPopup.forBundle(bundle, bundle.suggestedPlan))
        // Added after the fragment is shown, to whichever container instance exists then; with no
        // instance, onDismiss is never called.
        onDismiss?.let { FullScreenContainerDialog.getInstance()?.addOnDismissListener(it) }
        MNCallback.safeInvoke(onSuccess)
    }

    private fun fail(error: CommandError)
    {
        if (spinner) LoadingDialog.close()
        MNCallback.safeInvoke(onError, error)
    }

    companion object
    {
        // The only way to create a launcher, since the constructor is private.
        @JvmStatic
        fun forBundle(bundleId: Long) = PlanAboutLauncher(bundleId)
    }
}
