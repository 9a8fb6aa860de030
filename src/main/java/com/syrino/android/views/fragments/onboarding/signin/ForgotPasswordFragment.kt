/*
 * Onboarding step that asks for an email address, prefilled from the shared user credentials, and
 * continues the onboarding flow with it. onSetupComponents builds the prompt and the email field,
 * and points the field's Done and text-change handlers back at this fragment. Done and Next both
 * end in onNextButtonClicked, which stores the address and calls continueOnboarding.
 * onContinueResult then ends the loading state and, on failure, marks the field invalid.
 */
package com.syrino.android.views.fragments.onboarding.signin

import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.generic.EditModel
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.views.component.generic.DividerComponent
import com.syrino.android.views.component.generic.EditComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.fragments.onboarding.BaseOnboardingFragment
import com.syrino.android.views.fragments.onboarding.Onboarding
import timber.log.Timber

class ForgotPasswordFragment : BaseOnboardingFragment()
{
    /**
     * Assigned in onSetupComponents; because it is lateinit, reading it from a handler before
     * setup throws.
     */
    private lateinit var emailField : EditComponent

    override fun onSetupComponents()
    {
        toggleTitleBar(false)

        footerNavBar.apply {
            setProgress(Onboarding.progress)
            showBackButton(true)
            showNextButton(true)
        }

        addBodyComponent(DividerComponent.spaceDivider(getDp(R.dimen.pixel_30dp)))

        addBodyComponent(TextComponent.create(R.string.enter_email_for_link, 2109952)
            .withDefaultHorizontalMargins())

        addBodyComponent(DividerComponent.spaceDivider20dp())
        emailField = EditComponent(EditModel()).apply {
            model.apply {
                setHintText(R.string.email_lowercase)
                setInputLimit(254)
                // A null stored email becomes an empty field rather than being passed through.
                setInputText(getUserCredentials().email ?: "")
            }

            style = EditComponent.Style.ONBOARDING
            inputStyle = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            imeOptions = EditorInfo.IME_ACTION_DONE
            editorActionHandler = this@ForgotPasswordFragment::handleEditorAction
            textChangeHandler = this@ForgotPasswordFragment::onEmailTextChanged
            withDefaultHorizontalMargins()
        }
        addBodyComponent(emailField)

        // Focus and keyboard are requested 500 ms later, after the field has been added to the
        // body, rather than at once.
        runWithDelay({
            emailField.requestFocus()
            AppUtil.showKeyboard()
        }, 500L)
    }

    private fun handleEditorAction(
        editComponent: EditComponent,
        actionId: Int,
        event: KeyEvent?
    ): Boolean
    {
        // Only Done is consumed; returning false leaves any other action to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            Timber.d("Email Field Done")
            onNextButtonClicked()
            return true
        }
        return false
    }

    private fun onEmailTextChanged(component: EditComponent, s: String)
    {
        // Next is enabled only while the field holds text, and any earlier error is cleared as
        // soon as the user edits.
        footerNavBar.enableNextButton(!emailField.isEmpty())
        emailField.model.clearErrorText()
    }

    override fun onNextButtonClicked()
    {
        AppUtil.hideKeyboard()
        footerNavBar.showLoadingNextButton(true)
        // The address is written to the shared credentials before continueOnboarding runs, and
        // Next shows loading until onContinueResult is called.
        getUserCredentials().email = emailField.inputText

        continueOnboarding(this::onContinueResult)
    }

    private fun onContinueResult(success: Boolean)
    {
        footerNavBar.showLoadingNextButton(false)

        // Success needs nothing more here; any failure is shown as an invalid email, whatever its
        // cause.
        if (!success)
        {
            emailField.model.apply {
                setErrorText(getString(R.string.error_email_invalid))
                markDirty()
            }
        }
    }

    companion object
    {
        @JvmStatic
        fun create(): ForgotPasswordFragment
        {
            return ForgotPasswordFragment()
        }
    }

}
