package com.syrino.android.views.dialogs

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.utils.SubscriptionHandler
import com.syrino.android.views.navigation.FragmentNavigator

/**
 * The base of the app's dialogs: its dismiss listeners get the intent the dialog returns (empty
 * unless returnIntent is set), and dismissal can be turned off while it works.
 */
open class MBDialog : DialogFragment(), SubscriptionHandler
{
    var returnIntent: Intent? = null
    private val dismissListeners = ArrayList<MNConsumer<Intent>>()
    private var dismissEnabled = true
    private var dismissed = false

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        isCancelable = dismissEnabled
    }

    fun addOnDismissListener(listener: MNConsumer<Intent>)
    {
        dismissListeners.add(listener)
    }

    /** With false, back and touches outside no longer close the dialog (dismiss() still does). */
    fun enableDismiss(enable: Boolean)
    {
        dismissEnabled = enable
        isCancelable = enable
    }

    fun isDismissEnabled(): Boolean = dismissEnabled

    open fun show()
    {
        FragmentNavigator.showDialog(this)
    }

    override fun dismiss()
    {
        if (!isAdded || dismissed) return
        dismissAllowingStateLoss()
    }

    override fun onDismiss(dialog: DialogInterface)
    {
        super.onDismiss(dialog)
        if (dismissed) return
        dismissed = true
        val intent = returnIntent ?: Intent()
        dismissListeners.forEach { MNCallback.safeInvoke(it, intent) }
    }
}
