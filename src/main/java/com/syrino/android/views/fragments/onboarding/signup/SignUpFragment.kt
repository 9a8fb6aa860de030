/*
 * Runs the sign-up form and then steps through the screens that follow it. Edits keep Next enabled
 * only while all three fields have text; Next checks the email, copies the fields into the shared
 * credentials and calls continueSignUp. That method shows the terms screen until they are
 * accepted, then the camera until an avatar bitmap exists, and only then calls continueOnboarding.
 * Each of those screens comes back through onUpdateFragmentView, which calls continueSignUp again
 * while stepShown says this form opened one of them.
 */
package com.syrino.android.views.fragments.onboarding.signup

import android.content.Intent
import com.syrino.android.R
import com.syrino.android.models.component.generic.EditModel
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.views.component.generic.EditComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.fragments.onboarding.BaseOnboardingFragment
import com.syrino.android.views.fragments.onboarding.Onboarding
import com.syrino.android.views.fragments.onboarding.OnboardingNavigator
import com.syrino.android.views.utils.DialogUtil
import timber.log.Timber

/**
 * Sign-up (branch 100): email, name and password, then the terms and the avatar, each on its own
 * screen; once all are given, Onboarding creates the member and signs in.
 */
class SignUpFragment : BaseOnboardingFragment()
{
    private val emailField = EditComponent(EditModel())
    private val nameField = EditComponent(EditModel())
    private val passwordField = EditComponent(EditModel())
    // Set while the terms or the camera are shown, so that only their return moves the flow on.
    private var stepShown = false

    override fun onSetupComponents()
    {
        toggleTitleBar(false)
        footerNavBar.setProgress(Onboarding.progress)
        footerNavBar.showBackButton(true)

        addBodyComponent(TextComponent.create(R.string.create_account, 2097184).withDefaultHorizontalMargins())
        // The fields are filled from the credentials, so values typed before leaving the form come
        // back when it is rebuilt.
        emailField.model.setHintText(R.string.email_lowercase).setInputText(getUserCredentials().email)
        nameField.model.setHintText(R.string.full_name).setInputText(getUserCredentials().fullName)
        nameField.inputStyle = EditComponent.InputStyle.CAP_WORDS
        passwordField.model.setHintText(R.string.password)
        passwordField.inputStyle = EditComponent.InputStyle.PASSWORD
        for (field in listOf(emailField, nameField, passwordField))
        {
            field.textChangeHandler = { _, _ -> onFormChanged() }
            addBodyComponent(field.withDefaultHorizontalMargins())
        }
        // Sets Next for the prefilled values before any edit happens.
        onFormChanged()
    }

    /** As on the sign-in form, Next stays disabled while a field is empty. */
    private fun onFormChanged() = footerNavBar.enableNextButton(listOf(emailField, nameField, passwordField).none { it.isEmpty() })

    override fun onNextButtonClicked()
    {
        // Nothing happens while Next is disabled, that is while a field is empty or after a
        // rejected email.
        if (!footerNavBar.isNextButtonEnabled) return
        emailField.model.clearErrorText().markDirty()
        if (!StringUtil.isValidEmailAddress(emailField.inputText))
        {
            Timber.d("Invalid Email Address")
            emailField.model.setErrorText(R.string.error_email_invalid).markDirty()
            renderAndPopulate()
            // Next stays off until the next edit, when onFormChanged enables it again if no field
            // is empty.
            footerNavBar.enableNextButton(false)
            return
        }
        AppUtil.hideKeyboard()
        getUserCredentials().apply {
            email = emailField.inputText
            fullName = nameField.inputText
            password = passwordField.inputText
        }
        continueSignUp()
    }

    /** Back from the terms (accepted) or the camera (a picture taken or picked): the next step. */
    override fun onUpdateFragmentView(intent: Intent)
    {
        // Returns from screens that this form did not open are ignored.
        if (!stepShown) return
        stepShown = false
        // continueSignUp reads the credentials again, so after the terms it moves on to the camera
        // only once privacyTermsAccepted is set.
        if (intent.getBooleanExtra("Key::accepted_tos", false) || getUserCredentials().avatarBitmap != null) continueSignUp()
    }

    private fun continueSignUp()
    {
        val credentials = getUserCredentials()
        // True exactly when one of the two screens below is about to open; for example, with the
        // terms accepted but no avatar it is true and the camera opens.
        stepShown = !credentials.privacyTermsAccepted || credentials.avatarBitmap == null
        when
        {
            // Flow 100 is the sign-up branch; the terms are shown before the avatar.
            !credentials.privacyTermsAccepted -> OnboardingNavigator.flow(100).privacyTerms().show()
            credentials.avatarBitmap == null -> OnboardingNavigator.flow(100).avatar().show()
            else ->
            {
                footerNavBar.showLoadingNextButton(true)
                continueOnboarding({ footerNavBar.showLoadingNextButton(false) }, { onSignUpFailed(it) })
            }
        }
    }

    private fun onSignUpFailed(error: CommandError)
    {
        footerNavBar.showLoadingNextButton(false)
        DialogUtil.showError(error)
    }

    companion object
    {
        @JvmStatic
        fun create(): SignUpFragment = SignUpFragment()
    }
}
