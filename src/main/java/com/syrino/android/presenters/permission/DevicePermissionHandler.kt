package com.syrino.android.presenters.permission

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.syrino.android.contexts.MBApplication
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.views.utils.DialogHelper
import timber.log.Timber

/**
 * Device permissions: granted ones answer at once; others are asked of the user through the main
 * activity, and the answer (all granted or not) comes back when the user decides.
 */
object DevicePermissionHandler
{
    enum class Permission(val manifestNames: Array<String>)
    {
        LOCATION(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)),
        CAMERA(arrayOf(Manifest.permission.CAMERA)),
        CONTACTS(arrayOf(Manifest.permission.READ_CONTACTS))
    }

    private class PendingRequest(val permissions: Array<out Permission>, val showDeniedDialog: Boolean, val onResult: MNConsumer<Boolean>)

    private var nextRequestCode = 7100
    private val pending = HashMap<Int, PendingRequest>()

    @JvmStatic
    fun handlePermission(onResult: MNConsumer<Boolean>, vararg permissions: Permission) = handlePermission(true, onResult, *permissions)

    /** With [showDeniedDialog], a refusal is explained to the user before the result comes back. */
    @JvmStatic
    fun handlePermission(showDeniedDialog: Boolean, onResult: MNConsumer<Boolean>, vararg permissions: Permission)
    {
        val activity = MBApplication.getMainActivity()
        val missing = permissions.flatMap { it.manifestNames.asList() }
            .filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty())
        {
            MNCallback.safeInvoke(onResult, true)
            return
        }
        val requestCode = nextRequestCode++
        pending[requestCode] = PendingRequest(permissions, showDeniedDialog, onResult)
        Timber.d("Requesting permissions $missing")
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
    }

    /** The user's answer, handed on by the main activity. */
    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray)
    {
        val request = pending.remove(requestCode) ?: return
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (!granted && request.showDeniedDialog)
        {
            DialogHelper.showPermissionDeniedDialog(request.permissions.first())
        }
        MNCallback.safeInvoke(request.onResult, granted)
    }
}
