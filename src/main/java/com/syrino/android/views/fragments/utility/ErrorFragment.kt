/*
 * Shows a message and one button whose action depends on the type argument. Type 3 makes it an
 * upgrade button that opens the store listing; any other value makes it Try Again, which asks App
 * to reboot. Both arguments are read from the fragment's arguments each time they are used, as set
 * by create.
 */
package com.syrino.android.views.fragments.utility

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.presenters.App
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.views.fragments.MBFragment
import timber.log.Timber

/**
 * A screen that stands for the whole app when it can't go on. Type 2: an error (connection lost,
 * maintenance, terminal failure) with Try Again, which reboots the app. Type 3: this version
 * must be upgraded, with a button to the store.
 */
class ErrorFragment : MBFragment()
{
    /**
     * An absent message shows as empty text.
     */
    private val message: String
        get() = getArgumentSafe(ARGUMENT_MESSAGE, "")
    /**
     * Without a type argument it is 2, so the button offers Try Again.
     */
    private val type: Int
        get() = getArgumentSafe(ARGUMENT_TYPE, 2)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_error, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.error_message).text = message
        val button = view.findViewById<Button>(R.id.error_button)
        if (type == 3)
        {
            button.setText(R.string.upgrade_app)
            button.setOnClickListener { openStore() }
        }
        else
        {
            button.setText(R.string.try_again)
            button.setOnClickListener { retry(button) }
        }
    }

    private fun retry(button: Button)
    {
        // Disabled while the reboot runs, so repeated taps don't start another. It is enabled
        // again only if the view still exists when the callback comes.
        button.isEnabled = false
        App.reboot(this, { rebooted ->
            Timber.d("Reboot from error screen: $rebooted")
            if (isViewAvailable()) button.isEnabled = true
        })
    }

    private fun openStore()
    {
        // The market scheme with this app's package name points to its store page.
        AppUtil.launchBrowser("market://details?id=" + AppUtil.getPackageName())
    }

    /**
     * The screen cannot be swiped away, so its button is the only way on.
     */
    override fun canSwipeToDismiss(): Boolean = false

    companion object
    {
        private const val ARGUMENT_MESSAGE = "message"
        private const val ARGUMENT_TYPE = "type"

        @JvmStatic
        fun create(message: String, type: Int): ErrorFragment = ErrorFragment().apply {
            arguments = Bundle().apply {
                putString(ARGUMENT_MESSAGE, message)
                putInt(ARGUMENT_TYPE, type)
            }
        }
    }
}
