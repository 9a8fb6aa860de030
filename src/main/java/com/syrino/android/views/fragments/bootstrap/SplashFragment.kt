/*
 * First screen of the app: it inflates the splash layout and, unless created as a relaunch, asks
 * App to continue booting with a minimum time for the splash to stay shown. The result callback
 * only shows or hides the progress indicator.
 */
package com.syrino.android.views.fragments.bootstrap

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syrino.android.R
import com.syrino.android.presenters.App
import com.syrino.android.views.fragments.MBFragment
import timber.log.Timber

/**
 * The splash screen: shown first (App.beginBoot), it continues the boot and stays up at least
 * MINIMUM_SPLASH_TIME. On a relaunch the boot is not continued from here.
 */
class SplashFragment : MBFragment()
{
    /**
     * Keeps a recreated view on the same instance from starting the boot a second time.
     */
    private var bootStarted = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_splash, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // A relaunch splash never continues the boot from here.
        if (bootStarted || getArgumentSafe(ARGUMENT_RELAUNCH, false)) return
        bootStarted = true
        App.continueBoot(this, { onBootResult(it) }, MINIMUM_SPLASH_TIME)
    }

    private fun onBootResult(continues: Boolean)
    {
        Timber.d("Boot continues: $continues")
        // The view may be gone when the boot answers; the safe-call chain then skips it. False
        // hides the progress indicator.
        view?.findViewById<View>(R.id.splash_progress)?.visibility = if (continues) View.VISIBLE else View.GONE
    }

    companion object
    {
        const val ARGUMENT_RELAUNCH = "relaunch"
        const val MINIMUM_SPLASH_TIME = 1000L

        @JvmStatic
        fun create(isRelaunch: Boolean): SplashFragment = SplashFragment().apply {
            arguments = Bundle().apply { putBoolean(ARGUMENT_RELAUNCH, isRelaunch) }
        }
    }
}
