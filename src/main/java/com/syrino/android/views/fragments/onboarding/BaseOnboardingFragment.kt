/*
 * Wraps the content view of FullComponentFragment between a right-aligned title bar (a spinner and
 * one button) and a footer with Back, a progress bar, a spinner and Next. All of these views are
 * created in onCreateView, so footerNavBar and the toggle and set methods may only be used after
 * it has run. Clicks on the title button and on Next go to the open hooks that subclasses
 * override. continueOnboarding passes this step to Onboarding.continueFrom, which chooses the
 * backend work by the step's type.
 */
package com.syrino.android.views.fragments.onboarding

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.syrino.android.R
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.FragmentNavigator

/**
 * An onboarding step: a title bar with one button, the step's components, and a footer with
 * Back, the flow's progress and Next. Continuing hands the step to Onboarding.
 */
abstract class BaseOnboardingFragment : FullComponentFragment()
{
    /** The footer: Back, the progress of the flow, and Next (with its spinner). */
    inner class FooterNavBar(context: Context)
    {
        val view = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        private val backButton = Button(context).apply { setText(R.string.back) }
        /**
         * Has a maximum of 100, so setProgress takes a percentage.
         */
        private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        /**
         * The spinner starts hidden and only replaces Next while a step is loading.
         */
        private val nextSpinner = ProgressBar(context).apply { visibility = View.GONE }
        private val nextButton = Button(context).apply { setText(R.string.next) }

        val isNextButtonEnabled: Boolean
            get() = nextButton.isEnabled

        init
        {
            view.addView(backButton)
            // Weight 1 with a width of 0 lets the progress bar fill the space between the buttons.
            view.addView(progressBar, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { gravity = android.view.Gravity.CENTER_VERTICAL })
            view.addView(nextSpinner)
            view.addView(nextButton)
            // Back starts hidden; a step shows it with showBackButton.
            backButton.visibility = View.GONE
            backButton.setOnClickListener { FragmentNavigator.handleBackPressed() }
            nextButton.setOnClickListener { onNextButtonClicked() }
        }

        fun setProgress(progress: Int)
        {
            progressBar.progress = progress
        }

        fun showBackButton(show: Boolean)
        {
            backButton.visibility = if (show) View.VISIBLE else View.GONE
        }

        fun showNextButton(show: Boolean)
        {
            nextButton.visibility = if (show) View.VISIBLE else View.GONE
        }

        fun enableNextButton(enable: Boolean)
        {
            nextButton.isEnabled = enable
        }

        fun showLoadingNextButton(loading: Boolean)
        {
            nextSpinner.visibility = if (loading) View.VISIBLE else View.GONE
            // INVISIBLE keeps Next's place in the row while the spinner shows. Ending the loading
            // state always makes Next visible, even after an earlier showNextButton(false).
            nextButton.visibility = if (loading) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Can only be assigned here and is set in onCreateView.
     */
    lateinit var footerNavBar: FooterNavBar
        private set
    private lateinit var titleBar: LinearLayout
    private lateinit var titleButton: Button
    private lateinit var titleSpinner: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val context = inflater.context
        footerNavBar = FooterNavBar(context)
        titleSpinner = ProgressBar(context).apply { visibility = View.GONE }
        titleButton = Button(context).apply { setOnClickListener { onTitleBarButtonClicked() } }
        titleBar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.END
            addView(titleSpinner)
            addView(titleButton)
        }
        // The step's own components come from the parent class's view and go between the title bar
        // and the footer.
        val content = super.onCreateView(inflater, container, savedInstanceState)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.color.main_color)
            addView(titleBar)
            // Assumes the parent class returns a view. Height 0 with weight 1 gives the content
            // the space left between the title bar and the footer.
            addView(content!!, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(footerNavBar.view)
        }
    }

    open fun onTitleBarButtonClicked() {}

    open fun onNextButtonClicked() {}

    fun toggleTitleBar(show: Boolean)
    {
        titleBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun toggleTitleButton(show: Boolean)
    {
        titleButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setTitleButton(text: String)
    {
        titleButton.text = text
    }

    fun toggleTitleSpinner(show: Boolean)
    {
        titleSpinner.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun getUserCredentials(): Onboarding.UserCredentials = Onboarding.getUserCredentials()

    fun branchOnboarding(code: Int) = Onboarding.branch(code)

    /** Hands this step to Onboarding: success moves the flow on, errors come back here. */
    fun continueOnboarding(onSuccess: MNAction, onError: MNConsumer<CommandError>) =
        Onboarding.continueFrom(this, onSuccess, onError)

    /**
     * Reduces the step's outcome to true on success and false on any error, dropping the
     * CommandError.
     */
    fun continueOnboarding(onResult: MNConsumer<Boolean>) =
        Onboarding.continueFrom(this, { MNCallback.safeInvoke(onResult, true) }, { MNCallback.safeInvoke(onResult, false) })
}
