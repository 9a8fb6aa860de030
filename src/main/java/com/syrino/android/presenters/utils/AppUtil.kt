package com.syrino.android.presenters.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.pm.PackageInfoCompat
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.configs.Config
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.models.data.content.Comment
import com.syrino.android.models.utils.ToastUtil
import com.syrino.android.views.dialogs.LoadingDialog
import com.syrino.android.presenters.callbacks.MNAction
import timber.log.Timber

/**
 * The app's ways to the device: UI thread, keyboard, browser, maps, clipboard, and its own build.
 * (The complete form: it replaces src/.../AppUtil.kt once LoadingDialog, PostCard, Comment and
 * ToastUtil are in src.)
 */
object AppUtil
{
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val context: Context get() = MBApplication.getContext()

    private val activity: Activity? get() = runCatching { MBApplication.getMainActivity() }.getOrNull()

    //region Threads
    /** Runs the action now when on the UI thread, else posts it there. */
    @JvmStatic
    fun runOnUiThread(action: MNAction)
    {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run() else mainHandler.post { action.run() }
    }

    @JvmStatic
    fun runAfterDelay(delayMillis: Long, action: MNAction)
    {
        mainHandler.postDelayed({ action.run() }, delayMillis)
    }
    //endregion

    //region Keyboard and focus
    @JvmStatic
    fun hideKeyboard()
    {
        val window = activity?.window ?: return
        val view = window.currentFocus ?: window.decorView
        inputMethodManager().hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Shows the keyboard for the view, or for the view that has the focus. */
    @JvmStatic
    @JvmOverloads
    fun showKeyboard(view: View? = null)
    {
        val target = view?.also { it.requestFocus() } ?: activity?.currentFocus ?: return
        inputMethodManager().showSoftInput(target, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun clearCurrentFocus()
    {
        activity?.currentFocus?.clearFocus()
    }

    private fun inputMethodManager() = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    //endregion

    //region Other apps
    @JvmStatic
    fun launchBrowser(url: String?)
    {
        if (url.isNullOrBlank()) return
        startOutside(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    @JvmStatic
    fun launchMap(address: String?)
    {
        if (address.isNullOrBlank()) return
        startOutside(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))))
    }

    /** Opens the share sheet for a text, such as a link. */
    @JvmStatic
    fun launchShareCard(text: String)
    {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        startOutside(Intent.createChooser(send, null))
    }

    private fun startOutside(intent: Intent)
    {
        try
        {
            val starter = activity ?: context.also { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            starter.startActivity(intent)
        }
        catch (e: Exception)
        {
            Timber.w(e, "No app for %s", intent)
        }
    }

    /** Shares the post's web address. */
    @JvmStatic
    fun launchShareCard(card: PostCard) = launchShareCard(postLink(card.postId))

    /** Shares the comment's web address. */
    @JvmStatic
    fun launchShareCard(comment: Comment) = launchShareCard(postLink(comment.postId) + "/comments/" + comment.id)

    private fun postLink(postId: Long) = "${Config.serverUrl}/spaces/${Community.current().id}/posts/$postId"

    /** Copies the text; with [showToast] a toast says so. */
    @JvmStatic
    @JvmOverloads
    fun setClipboardText(text: String, label: String? = null, showToast: Boolean = true)
    {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label ?: text, text))
        if (showToast) ToastUtil.showNeutral(R.string.copied_to_clipboard)
    }

    /** Closes the app-wide loading dialog, wherever it was opened. */
    @JvmStatic
    fun closeGlobalLoadingDialogs() = LoadingDialog.close()
    //endregion

    //region Device
    @JvmStatic
    fun loadLocalBitmap(uri: String): Bitmap? =
        runCatching { context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it) } }
            .onFailure { Timber.w(it, "Could not read the image %s", uri) }
            .getOrNull()

    @JvmStatic
    fun hasCameraFront(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)

    @JvmStatic
    fun hasCameraRear(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)

    @JvmStatic
    fun getLocationService(): LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    //endregion

    //region This build
    @JvmStatic
    fun getPackageName(): String = context.packageName

    @JvmStatic
    fun getVersion(): String = packageInfo()?.versionName ?: ""

    @JvmStatic
    fun getBuildNumber(): Long = packageInfo()?.let { PackageInfoCompat.getLongVersionCode(it) } ?: 0L

    /** The processor architecture this build runs on, e.g. "arm64-v8a". */
    @JvmStatic
    fun getArchitectureName(): String = Build.SUPPORTED_ABIS.firstOrNull() ?: ""

    private fun packageInfo() = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
    //endregion
}
