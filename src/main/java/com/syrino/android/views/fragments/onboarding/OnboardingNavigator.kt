package com.syrino.android.views.fragments.onboarding

import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.views.fragments.CameraFragment
import com.syrino.android.views.fragments.MBFragment
import com.syrino.android.views.fragments.bootstrap.SplashFragment
import com.syrino.android.views.fragments.onboarding.signin.ForgotPasswordFragment
import com.syrino.android.views.fragments.onboarding.signin.SignInEmailFragment
import com.syrino.android.views.fragments.onboarding.signin.SignInPasswordFragment
import com.syrino.android.views.fragments.onboarding.signup.SignUpFragment
import com.syrino.android.views.fragments.payment.ExpiredSubscriptionPopup
import com.syrino.android.views.fragments.settings.StrictPrivacyPopup
import com.syrino.android.views.navigation.FragmentNavigator
import timber.log.Timber

/**
 * Picks the screen of an onboarding step within a flow (Onboarding names the flows) and shows it.
 * The first screen of a flow replaces everything before it.
 */
class OnboardingNavigator private constructor(val flow: Int)
{
    private var fragment: MBFragment? = null
    private var clearStack = false

    /** The splash that boots the app; a relaunch shows it without booting again. */
    fun splash(isRelaunch: Boolean) = step(SplashFragment.create(isRelaunch), true)

    fun signInEmail(showBack: Boolean) = step(SignInEmailFragment.create(showBack), !showBack)

    fun signInPassword() = step(SignInPasswordFragment.create(), false)

    fun forgotPassword() = step(ForgotPasswordFragment.create(), false)

    fun signUp() = step(SignUpFragment.create(), false)

    fun privacyTerms() = step(StrictPrivacyPopup.create(StrictPrivacyPopup.Type.ONBOARDING), false)

    fun avatar() = step(CameraFragment.createForOnboarding(), false)

    /** A lapsed payment on the network: its plans, shown so that one is chosen again. */
    fun planSelectionRecovery() = step(ExpiredSubscriptionPopup.create(SpaceInfo.createFromCurrentNetwork()), false)

    fun show()
    {
        val target = fragment ?: return
        Timber.d("Onboarding flow $flow: ${target.javaClass.simpleName}")
        FragmentNavigator.showFragment(target, clearStack, if (clearStack) 3 else 1)
    }

    private fun step(fragment: MBFragment, clearStack: Boolean): OnboardingNavigator
    {
        this.fragment = fragment
        this.clearStack = clearStack
        return this
    }

    companion object
    {
        @JvmStatic
        fun flow(flow: Int) = OnboardingNavigator(flow)
    }
}
