package com.syrino.android.views.fragments.onboarding

import android.graphics.Bitmap
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.getString
import com.syrino.android.models.json.data.space.CommunityData
import com.syrino.android.models.json.data.UserData
import com.syrino.android.models.json.data.finance.BundleData
import com.syrino.android.models.json.data.finance.PlanData
import com.syrino.android.presenters.App
import com.syrino.android.presenters.AppSession
import com.syrino.android.presenters.PlanAboutLauncher
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.SubscriptionHandler
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.fragments.onboarding.signin.ForgotPasswordFragment
import com.syrino.android.views.fragments.onboarding.signin.SignInEmailFragment
import com.syrino.android.views.fragments.onboarding.signin.SignInPasswordFragment
import com.syrino.android.views.fragments.onboarding.signup.SignUpFragment
import com.syrino.android.views.utils.DialogUtil
import timber.log.Timber

/**
 * Onboarding: the flows that lead to a signed-in session (or explain why there is none), the
 * credentials gathered along the way, and the steps that go through the backend.
 *
 * Flows: 10 launch (and relaunch), 11 sign in to another or the previous network, 12 request
 * access, 13 create a network. Branches: 100 sign up, 201 Facebook, 202 LinkedIn, 203 Google.
 */
object Onboarding
{
    /** What the member entered during onboarding. */
    class UserCredentials
    {
        var email = ""
        var password = ""
        var fullName = ""
        var avatarBitmap: Bitmap? = null
            private set
        var privacyTermsAccepted = false
        var bundle: BundleData? = null
        var plan: PlanData? = null

        fun setAvatarBitmap(bitmap: Bitmap)
        {
            avatarBitmap = bitmap
        }

        fun clearPassword()
        {
            password = ""
        }

        fun clearBundleAndPlan()
        {
            bundle = null
            plan = null
        }
    }

    @JvmStatic
    var currentFlow = 0
        private set

    /** How far the flow is, in percent, for the footer's progress bar. */
    @JvmStatic
    var progress = 0
        private set

    private var userCredentials = UserCredentials()

    @JvmStatic
    @get:JvmName("isActiveFlow")
    val isActive: Boolean
        get() = currentFlow != 0

    @JvmStatic
    fun isActive(): Boolean = currentFlow != 0

    @JvmStatic
    fun getUserCredentials(): UserCredentials = userCredentials

    @JvmStatic
    fun getCurrentFlowOrDefault(defaultFlow: Int): Int = if (isActive()) currentFlow else defaultFlow

    //region Flows
    @JvmStatic
    fun beginLaunch() = beginSignInFlow(10, false)

    @JvmStatic
    fun beginRelaunch()
    {
        userCredentials = UserCredentials()
        beginSignInFlow(10, false)
    }

    @JvmStatic
    fun beginSignIn() = beginSignInFlow(11, true)

    /** After an expired session: sign in again to the network that expired, email kept. */
    @JvmStatic
    fun beginSignInPreviousNetwork() = beginSignInFlow(11, false)

    @JvmStatic
    fun beginPaymentRecovery()
    {
        OnboardingNavigator.flow(getCurrentFlowOrDefault(10))
            .planSelectionRecovery()
            .show()
    }

    @JvmStatic
    fun beginAccountRemoved() = endWithMessage(R.string.account_removed_title, R.string.account_removed_message)

    @JvmStatic
    fun beginAccountBanned() = endWithMessage(R.string.account_banned_title, R.string.account_banned_message)

    @JvmStatic
    fun beginAccountIncomplete() = endWithMessage(R.string.account_incomplete_title, R.string.account_incomplete_message)

    /** A network is created on the web; the app signs in to it afterwards. */
    @JvmStatic
    fun beginCreateNetwork()
    {
        currentFlow = 13
        WebUiNavigator.inNetwork().createNetwork().show()
    }

    /** Asks the network's hosts to let the member in. Reports whether the request went out. */
    @JvmStatic
    fun beginRequestAccess(onResult: MNConsumer<Boolean>)
    {
        val network = AppSession.currentNetwork
        if (network == null || !AppSession.isLoggedIn())
        {
            Timber.w("Request access needs a signed-in member")
            DialogUtil.showInfo(R.string.request_access_sign_in_first.getString(), "") { MNCallback.safeInvoke(onResult, false) }
            return
        }
        currentFlow = 12
        NetworkPresenter.requestInviteForSpace(MBApplication.getMainActivity(), network.id,
                                               { onAccessRequested(onResult) },
                                               { error -> onAccessRequestFailed(onResult, error) })
    }

    private fun onAccessRequested(onResult: MNConsumer<Boolean>)
    {
        currentFlow = 0
        DialogUtil.showInfo(R.string.request_access_sent.getString(), "")
        MNCallback.safeInvoke(onResult, true)
    }

    private fun onAccessRequestFailed(onResult: MNConsumer<Boolean>, error: CommandError)
    {
        currentFlow = 0
        DialogUtil.showError(error) { MNCallback.safeInvoke(onResult, false) }
    }

    /** The about screen of a plan from outside the network (external bundle links). */
    @JvmStatic
    fun launchPlanAbout(onResult: MNConsumer<Boolean>, bundle: BundleData)
    {
        userCredentials.bundle = bundle
        PlanAboutLauncher.forBundle(bundle.id)
            .withSuccessHandler { MNCallback.safeInvoke(onResult, true) }
            .withErrorHandler { MNCallback.safeInvoke(onResult, false) }
            .go()
    }

    private fun beginSignInFlow(flow: Int, showBack: Boolean)
    {
        Timber.d("Onboarding: sign-in flow $flow")
        currentFlow = flow
        progress = 0
        OnboardingNavigator.flow(flow).signInEmail(showBack).show()
    }

    /** The account can't go on: the message, then back to sign-in, signed out. */
    private fun endWithMessage(title: Int, message: Int)
    {
        currentFlow = 10
        DialogUtil.showInfo(title.getString(), message.getString()) {
            AppSession.terminateSession(MBApplication.getMainActivity(), false) { beginRelaunch() }
        }
    }
    //endregion

    //region Steps
    /** Runs the step that the screen stands for. */
    @JvmStatic
    fun continueFrom(step: BaseOnboardingFragment, onSuccess: MNAction, onError: MNConsumer<CommandError>)
    {
        when (step)
        {
            is SignInEmailFragment -> submitEmail(step, onSuccess, onError)
            is SignInPasswordFragment -> submitPassword(step, onSuccess, onError)
            is SignUpFragment -> submitSignUp(step, onSuccess, onError)
            is ForgotPasswordFragment -> requestPasswordReset(step) { sent ->
                if (sent) MNCallback.safeInvoke(onSuccess) else MNCallback.safeInvoke(onError, CommandError.genericClientError(null))
            }
            else -> MNCallback.safeInvoke(onSuccess)
        }
    }

    /** The email step: the network learns whether the account exists, then the password is asked. */
    @JvmStatic
    fun submitEmail(handler: SubscriptionHandler, onSuccess: MNAction, onError: MNConsumer<CommandError>)
    {
        val network = AppSession.currentNetwork ?: return MNCallback.safeInvoke(onError, CommandError.genericClientError(null))
        NetworkPresenter.request(handler, "POST", "networks/${network.id}/sessions", mapOf("email" to userCredentials.email),
                                 SignInData::class.java,
                                 MNConsumer<SignInData> {
                                     progress = 50
                                     MNCallback.safeInvoke(onSuccess)
                                     OnboardingNavigator.flow(currentFlow).signInPassword().show()
                                 }, onError, false)
    }

    /** The password step: on success the session starts and is validated, then the core launches. */
    @JvmStatic
    fun submitPassword(handler: SubscriptionHandler, onSuccess: MNAction, onError: MNConsumer<CommandError>)
    {
        val network = AppSession.currentNetwork ?: return MNCallback.safeInvoke(onError, CommandError.genericClientError(null))
        val body = mapOf("email" to userCredentials.email, "password" to userCredentials.password)
        NetworkPresenter.request(handler, "POST", "networks/${network.id}/sessions", body, SignInData::class.java,
                                 MNConsumer<SignInData> { onSignedIn(it, onSuccess, onError) }, onError, false)
    }

    private fun onSignedIn(data: SignInData, onSuccess: MNAction, onError: MNConsumer<CommandError>)
    {
        if (data.token == null || data.network == null || data.user == null)
        {
            MNCallback.safeInvoke(onError, CommandError.genericClientError(null))
            return
        }
        AppSession.startSession(data.token, data.network, data.user)
        userCredentials.clearPassword()
        progress = 100
        currentFlow = 0
        MNCallback.safeInvoke(onSuccess)
        App.beginSessionValidation { valid -> if (valid) App.launchAppCore(true) }
    }

    /** Sign-up: the member is created with the credentials, the accepted terms and the avatar, then signed in. */
    @JvmStatic
    fun submitSignUp(handler: SubscriptionHandler, onSuccess: MNAction, onError: MNConsumer<CommandError>)
    {
        val network = AppSession.currentNetwork ?: return MNCallback.safeInvoke(onError, CommandError.genericClientError(null))
        NetworkPresenter.createMember(handler, network.id, userCredentials.email, userCredentials.password, userCredentials.fullName,
                                      userCredentials.privacyTermsAccepted, userCredentials.avatarBitmap, SignInData::class.java,
                                      MNConsumer<SignInData> { onSignedIn(it, onSuccess, onError) }, onError)
    }

    /** Sends the password reset email for the entered address. */
    @JvmStatic
    fun requestPasswordReset(handler: SubscriptionHandler, onResult: MNConsumer<Boolean>)
    {
        val network = AppSession.currentNetwork ?: return MNCallback.safeInvoke(onResult, false)
        NetworkPresenter.request(handler, "POST", "networks/${network.id}/password-resets", mapOf("email" to userCredentials.email),
                                 Any::class.java,
                                 MNConsumer<Any> {
                                     DialogUtil.showInfo(R.string.reset_email_sent.getString(), userCredentials.email)
                                     MNCallback.safeInvoke(onResult, true)
                                 },
                                 MNConsumer { MNCallback.safeInvoke(onResult, false) }, false)
    }

    /** Other ways in than the email form. Social sign-in services can't be had here. */
    @JvmStatic
    fun branch(code: Int)
    {
        Timber.d("Onboarding branch $code")
        when (code)
        {
            100 -> OnboardingNavigator.flow(100).signUp().show()
            else -> DialogUtil.showError(R.string.error_social_sign_in_unavailable.getString())
        }
    }
    //endregion

    private class SignInData(val email: String?, val token: String?, val network: CommunityData?, val user: UserData?)
}
