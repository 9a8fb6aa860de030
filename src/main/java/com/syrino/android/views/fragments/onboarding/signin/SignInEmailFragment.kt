/*
 * Onboarding sign-in step that collects an email address, checks its format locally and continues
 * onboarding with it, while offering social sign-in branches and a title button that starts
 * request access or branches to sign-up. onSetupComponents builds the title, the email field, a
 * hidden request-access link and a container of social buttons, and binds a keyboard listener that
 * toggles that container. Next and the keyboard's Done both reach onNextButtonClicked, which
 * validates the address before submitEmail stores it, clears the password and calls
 * continueOnboarding with success and error callbacks. handleSignInError maps server status codes
 * to field errors and can reveal the request-access link, whose click goes through
 * handleSignInErrorAction.
 */
package com.syrino.android.views.fragments.onboarding.signin

import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import com.syrino.android.R
import com.syrino.android.databinding.SocialButtonLayoutBinding
import com.syrino.android.extensions.ColorPainter
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.isValidColor
import com.syrino.android.extensions.safePost
import com.syrino.android.models.component.generic.ContainerModel
import com.syrino.android.models.component.generic.EditModel
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.models.constants.SpacePrivacy
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.Analytics
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.views.component.generic.ContainerComponent
import com.syrino.android.views.component.generic.DividerComponent
import com.syrino.android.views.component.generic.EditComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.generic.ViewComponent
import com.syrino.android.views.fragments.onboarding.BaseOnboardingFragment
import com.syrino.android.views.fragments.onboarding.Onboarding
import com.syrino.android.views.navigation.SingleInstanceNavigation
import com.syrino.android.views.utils.KeyboardHandler
import timber.log.Timber

@SingleInstanceNavigation
class SignInEmailFragment : BaseOnboardingFragment()
{
    /**
     * Placeholder instances that onSetupComponents replaces; handlers read the property when they
     * run, so they see the replacement.
     */
    private var emailField = EditComponent(EditModel())
    private var requestAccessText = TextComponent(TextModel())
    /**
     * Kept for the fragment's lifetime; onSetupComponents clears its children before adding them
     * again, so repeated setup does not stack duplicate buttons.
     */
    private val socialButtonContainer = ContainerComponent(ContainerModel())

    override fun onTitleBarButtonClicked()
    {
        super.onTitleBarButtonClicked()
        // Private communities (the one being onboarded, as the button's label) start request
        // access, with the title spinner shown until the callback. All others clear the bundle
        // and plan and branch to sign-up.
        if (Community.intermediate(true).isPrivate)
        {
            Timber.d("Beginning Request Access")
            toggleTitleSpinner(true)
            Onboarding.beginRequestAccess(MNConsumer<Boolean> {
                toggleTitleSpinner(false)
            })
        }
        else
        {
            Timber.d("Branching to Sign Up")
            getUserCredentials().clearBundleAndPlan()

            branchOnboarding(100)
        }
    }

    override fun onNextButtonClicked()
    {
        super.onNextButtonClicked()

        // A disabled Next, for example after a rejected address, makes this a no-op, including
        // when reached from the keyboard's Done action.
        if (!footerNavBar.isNextButtonEnabled)
        {
            return
        }

        // Stale errors are cleared before validation, so a valid address reaches submitEmail with
        // a clean field.
        emailField.model
            .clearErrorText()
            .markDirty()

        if (!StringUtil.isValidEmailAddress(emailField.inputText))
        {
            Timber.d("Invalid Email Address")
            emailField.model
                .setErrorText(R.string.error_email_invalid)
                .markDirty()
            renderAndPopulate()
            // Next stays disabled until the text changes, since onEmailTextChanged re-enables it
            // for any non-empty text.
            footerNavBar.enableNextButton(false)
            return
        }

        AppUtil.hideKeyboard()
        submitEmail()
    }

    override fun onSetupComponents()
    {
        val network = SpaceInfo.createFromIntermediateNetwork()

        toggleTitleBar(true)
        // Secret networks get no title button. For the others the label follows the privacy:
        // public and paid both show create account, private shows request to join, and any other
        // value leaves the label empty.
        toggleTitleButton(!network.isSecret)

        val titleText = when (network.privacy)
        {
            SpacePrivacy.PUBLIC  -> getString(R.string.create_account)
            SpacePrivacy.PAID    -> getString(R.string.create_account)
            SpacePrivacy.PRIVATE -> getString(R.string.request_to_join)
            else                 -> ""
        }

        setTitleButton(titleText)

        footerNavBar.setProgress(Onboarding.progress)
        // Reads the flag stored by create and defaults to false when the fragment was built
        // without it.
        footerNavBar.showBackButton(getArgumentSafe("show_back", false))

        addBodyComponent(TextComponent.create(R.string.sign_in, 2097184).apply {
            withTopMarginRes(R.dimen.pixel_30dp)
            withBottomMarginRes(R.dimen.pixel_20dp)
        })

        emailField = EditComponent(EditModel()).apply {
            style = EditComponent.Style.ONBOARDING
            inputStyle = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            imeOptions = EditorInfo.IME_ACTION_DONE
            editorActionHandler = this@SignInEmailFragment::handleEditorAction
            // Inside apply, this is the EditComponent itself, so onEmailTextChanged receives the
            // field as both arguments.
            textChangeHandler = { view, text -> onEmailTextChanged(this, view, text) }
            model.apply {
                setHintText(R.string.email_lowercase)
                setInputLimit(254)
                setInputText(getUserCredentials().email)
            }
        }
        addBodyComponent(emailField)

        // Next starts enabled only when the prefilled email is non-empty.
        footerNavBar.enableNextButton(!emailField.isEmpty())

        requestAccessText = TextComponent.create(R.string.request_access_arrow, 60).apply {
            withTopMarginRes(R.dimen.pixel_20dp)
            model.setOnClickHandler { onRequestAccessClicked(it) }
        }
        addBodyComponent(requestAccessText)
        // The link is added but hidden; only a 403 on a private community in handleSignInError
        // shows it, and any edit hides it again.
        requestAccessText.model.invisible()

        addBodyComponent(socialButtonContainer)
        socialButtonContainer.clearChildren()
        socialButtonContainer.addChild(DividerComponent.lineDividerDarkBgFull())
        socialButtonContainer.addChild(TextComponent.create(R.string.group_alternate_login, 2097184))
        socialButtonContainer.addChild(createSocialButton(R.string.sign_in_with_google, R.drawable.googleg_standard_color_18, null, this::onGoogleSignInClicked))
        socialButtonContainer.addChild(createSocialButton(R.string.sign_in_with_facebook, R.drawable.com_facebook_button_icon, getColor(R.color.com_facebook_blue), this::onFacebookSignInClicked))
        socialButtonContainer.addChild(createSocialButton(R.string.sign_in_with_linkedin, R.drawable.linkedin_login_54, getColor(R.color.linkedin_branding), this::onLinkedInSignInClicked))

        withBodyMargins(getDp(R.dimen.pixel_20dp), getDp(R.dimen.pixel_20dp), null, null)
        AppUtil.hideKeyboard()
        // The keyboard listener passes its visibility flag straight to toggleSocialButtons, so the
        // container's gone state follows the keyboard.
        KeyboardHandler.bindKeyboardListener(rootView, this) { visible -> toggleSocialButtons(visible) }

        Analytics.sendGAScreen("Email Login")
    }

    private fun handleEditorAction(
        editComponent: EditComponent,
        actionId: Int,
        event: KeyEvent?
    ): Boolean
    {
        return if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            Timber.d("Email Field Done")
            onNextButtonClicked()
            true
        }
        else
        {
            false
        }
    }

    private fun onEmailTextChanged(
        component : EditComponent,
               view : EditComponent,
               text : String)
    {
        requestAccessText.model.invisible()
        // Uses the component passed in, which is the same emailField instance wired in
        // onSetupComponents.
        footerNavBar.enableNextButton(!component.isEmpty())
    }

    private fun onRequestAccessClicked(model: TextModel)
    {
        handleSignInErrorAction(model)
    }

    private fun onGoogleSignInClicked()
    {
        Timber.d("Branching to Sign In Google (Button Click)")
        branchOnboarding(203)
    }

    private fun onFacebookSignInClicked()
    {
        Timber.d("Branching to Sign In Facebook (Button Click)")
        branchOnboarding(201)
    }

    private fun onLinkedInSignInClicked()
    {
        Timber.d("Branching to Sign In LinkedIn (Button Click)")
        branchOnboarding(202)
    }

    private fun toggleSocialButtons(visible: Boolean)
    {
        // Deferred through safePost on the root view rather than applied directly inside the
        // keyboard callback.
        rootView.safePost({
            socialButtonContainer.model
                .toggleGone(visible)
        })
    }

    private fun submitEmail()
    {
        getUserCredentials().email = emailField.inputText
        // The password is cleared on every submission, so a changed address never carries an
        // earlier password forward.
        getUserCredentials().clearPassword()

        footerNavBar.showLoadingNextButton(true)

        // Success only stops the loading state; failures go to handleSignInError, which also stops
        // it.
        continueOnboarding(
            { this.stopLoading() },
            { error -> handleSignInError(error) })
    }

    private fun stopLoading()
    {
        footerNavBar.showLoadingNextButton(false)
    }

    private fun handleSignInError(error: CommandError)
    {
        footerNavBar.showLoadingNextButton(false)

        // Only 403 and 432 change the UI, and any other status just ends loading. For 403 the
        // result depends on the community: private shows the request-access link plus a
        // private-network error, secret shows a wrong-email error, and any other 403 shows
        // nothing.
        when (error.status)
        {
            403 ->
            {
                if (Community.intermediate().isPrivate)
                {
                    requestAccessText.model
                        .setText(R.string.request_access_arrow)
                        .show()
                        .markDirty()

                    emailField.model
                        .setErrorText(R.string.error_email_wrong_private_network)
                        .markDirty()

                    renderAndPopulate()
                }
                else if (Community.intermediate().isSecret)
                {
                    emailField.model
                        .setErrorText(R.string.error_email_wrong)
                        .markDirty()

                    renderAndPopulate()
                }
            }
            432 -> {
                emailField.model
                    .setErrorText(R.string.error_invite_pending_template)
                    .markDirty()

                renderAndPopulate()
            }
        }
    }

    private fun handleSignInErrorAction(model: TextModel)
    {
        // Public communities branch with the same code as the title button's non-private path.
        // Otherwise request access starts, with the link marked busy until its callback marks it
        // idle.
        if (Community.intermediate().isPublic)
        {
            Timber.d("Branching to sign up from sign in error")

            branchOnboarding(100)
        }
        else
        {
            Timber.d("Branching to request access from sign in error")
            model.markBusy()
            Onboarding.beginRequestAccess(MNConsumer<Boolean> { model.markIdle() })
        }
    }

    private fun createSocialButton(
        textRes     : Int,
        iconRes     : Int,
        tintColor   : Int?,
        clickListener: MNAction) : ViewComponent<LinearLayout>
    {
        // The container is passed only as the parent for layout parameters; attachToRoot is false,
        // so the view joins the UI only as a child component.
        val socialButtonLayout: LinearLayout =
            layoutInflater.inflate(R.layout.social_button_layout,
                                   socialButtonContainer.container as ViewGroup,
                                   false) as LinearLayout

        return ViewComponent<LinearLayout>(socialButtonLayout).apply {
            createView(layoutInflater, socialButtonContainer.rootView as ViewGroup)
            with(SocialButtonLayoutBinding.bind(wrappedView)) {
                // Every button's background is painted white, regardless of the tint argument.
                ColorPainter.paint(root.background, R.color.white)

                socialButtonText.text = getString(textRes)
                socialButtonIcon.setImageResource(iconRes)
                // The tint applies only when a colour is given and passes isValidColor; the Google
                // button passes null, so its icon keeps its own colours.
                if (tintColor != null && tintColor.isValidColor())
                    ColorPainter.paintColor(socialButtonIcon, tintColor)

                // Each click runs the given action, which for these buttons branches onboarding
                // with a fixed code.
                root.setOnClickListener { clickListener.run() }
            }
        }
    }

    companion object
    {
        @JvmStatic
        fun create(showBackButton : Boolean): SignInEmailFragment
        {
            val fragment = SignInEmailFragment()
            // Existing arguments are reused if present; the flag is stored as a Serializable
            // Boolean under the key that onSetupComponents reads.
            val arguments = fragment.arguments ?: Bundle()
            arguments.putSerializable("show_back", showBackButton)
            fragment.arguments = arguments
            return fragment
        }
    }
}
