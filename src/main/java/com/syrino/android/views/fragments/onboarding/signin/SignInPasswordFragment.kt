/*
 * Collects the password for a sign-in whose email an earlier step stored in the shared
 * credentials, and hands it on to the onboarding sequence. Next writes the typed password into
 * those credentials, shows the loading Next button and calls continueOnboarding. Success only ends
 * the loading state; failure also marks the field with a wrong-password error. The reset link
 * pushes a screen onto the current flow.
 */
package com.syrino.android.views.fragments.onboarding.signin

import android.text.InputType
import com.syrino.android.R
import com.syrino.android.models.component.generic.EditModel
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.views.component.generic.EditComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.fragments.onboarding.BaseOnboardingFragment
import com.syrino.android.views.fragments.onboarding.Onboarding
import com.syrino.android.views.fragments.onboarding.OnboardingNavigator

/** The password step of sign-in, after SignInEmailFragment; it links to the password reset. */
class SignInPasswordFragment : BaseOnboardingFragment()
{
    private val passwordField = EditComponent(EditModel())
    private val forgotText = TextComponent(TextModel())

    override fun onSetupComponents()
    {
        toggleTitleBar(false)
        footerNavBar.setProgress(Onboarding.progress)
        footerNavBar.showBackButton(true)

        passwordField.model.setHintText(R.string.password)
        passwordField.inputStyle = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        addBodyComponent(passwordField.withDefaultHorizontalMargins())

        forgotText.model.setText(R.string.forgot_password).setOnClickHandler {
            // The flow comes from Onboarding.currentFlow, so the reset screen joins whatever flow
            // this step is in; forgotPassword does not clear the stack, so Back returns here.
            OnboardingNavigator.flow(Onboarding.currentFlow).forgotPassword().show()
        }
        addBodyComponent(forgotText.withDefaultHorizontalMargins())
    }

    override fun onNextButtonClicked()
    {
        AppUtil.hideKeyboard()
        // Clears the previous attempt's error first, so a retry starts without the old message.
        passwordField.model.clearErrorText().markDirty()
        getUserCredentials().password = passwordField.inputText
        footerNavBar.showLoadingNextButton(true)
        // The first callback runs on success and the second on failure; both end the loading state
        // of Next.
        continueOnboarding({ footerNavBar.showLoadingNextButton(false) }, { onSignInFailed(it) })
    }

    private fun onSignInFailed(error: CommandError)
    {
        footerNavBar.showLoadingNextButton(false)
        // Every failure shows the same wrong-password text, whatever the CommandError holds.
        passwordField.model.setErrorText(R.string.error_password_wrong).markDirty()
    }

    companion object
    {
        @JvmStatic
        fun create(): SignInPasswordFragment = SignInPasswordFragment()
    }
}
