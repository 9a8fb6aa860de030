/*
 * Every call builds an Intent for another app or screen. Share starts a chooser from the
 * fragment's activity, or hands the link to AppUtil.launchShareCard when there is none. The photo
 * picker and the camera go through ResultFragment, which is added to the caller as a child, starts
 * the activity for result, removes itself when the answer arrives and reports it once. invite
 * fetches the space before it opens the web page.
 */
package com.syrino.android.presenters.utils

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.data.FileInfo
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.callbacks.MNOptional
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.navigation.FragmentNavigator
import timber.log.Timber

/**
 * What the app hands to other apps and screens: the share sheet, the photo picker and the camera
 * (answered with the picked file, or an empty MNOptional when the user backs out), and the invite
 * page of a space.
 */
object ExternalServiceHelper
{
    @JvmStatic
    fun share(fragment: Fragment?, link: String)
    {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
        val chooser = Intent.createChooser(send, null)
        val activity = fragment?.activity
        if (activity == null) AppUtil.launchShareCard(link) else startSafely(activity, chooser)
    }

    @JvmStatic
    fun openPhotoGallery(fragment: Fragment, onResult: MNConsumer<MNOptional<FileInfo>>) = openPhotoGallery(fragment, 0, onResult)

    @JvmStatic
    fun openPhotoGallery(fragment: Fragment, requestCode: Int, onResult: MNConsumer<MNOptional<FileInfo>>)
    {
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        // A cancel gives null data, and an OK answer without a Uri gives an Intent with no data;
        // both end as an empty MNOptional.
        ResultFragment.start(fragment, pick, requestCode) { data -> onResult.accept(MNOptional(data?.data?.let { FileInfo.fromUri(it) })) }
    }

    /** The photo is written to a new entry of the media store, which the camera fills. */
    @JvmStatic
    fun openCameraToTakePhoto(fragment: Fragment, onResult: MNConsumer<MNOptional<FileInfo>>)
    {
        val values = ContentValues().apply { put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg") }
        // If the media store insert throws, output is null and the camera gets no EXTRA_OUTPUT
        // Uri.
        val output: Uri? = runCatching {
            fragment.requireContext().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }.getOrNull()
        val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
        ResultFragment.start(fragment, capture, 1) { data ->
            if (data == null) output?.let { runCatching { fragment.context?.contentResolver?.delete(it, null, null) } }
            // With EXTRA_OUTPUT the camera writes to output, so that Uri wins; data.data is used
            // only when the insert gave no Uri.
            val photo = if (data == null) null else output ?: data.data
            onResult.accept(MNOptional(photo?.let { FileInfo.fromUri(it) }))
        }
    }

    /** Opens the invite page of the space (the network's when the ids agree), on the given tab. */
    @JvmStatic
    fun invite(networkId: Long, spaceId: Long, tabType: String?, onSuccess: MNAction, onError: MNConsumer<CommandError>)
    {
        SpaceInfo.fetchFromSpaceId(FragmentNavigator.getCurrentFragment(), spaceId, { space ->
            val navigator = if (spaceId == networkId) WebUiNavigator.inNetwork() else WebUiNavigator.inSpace(space)
            // A null tab becomes an empty string, and a failure to show the page reaches onError
            // as a generic error_try_again.
            navigator.invite(tabType ?: "").show(onSuccess, MNAction {
                MNCallback.safeInvoke(onError, CommandError.genericClientError(R.string.error_try_again.getString()))
            })
        }, onError)
    }

    private fun startSafely(activity: Activity, intent: Intent)
    {
        try
        {
            activity.startActivity(intent)
        }
        catch (e: Exception)
        {
            Timber.w(e, "No app for %s", intent)
        }
    }

    /** A fragment without a view that starts the other app and hands its answer back once. */
    class ResultFragment : Fragment()
    {
        private var onAnswer: ((Intent?) -> Unit)? = null

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
        {
            val answer = onAnswer
            // Cleared before the call so a later result can't answer a second time.
            onAnswer = null
            // commitAllowingStateLoss because the result can arrive after the host's state was
            // saved.
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            // RESULT_OK with no data still yields a non-null Intent, so callers tell success from
            // cancel by null alone.
            answer?.invoke(if (resultCode == Activity.RESULT_OK) data ?: Intent() else null)
        }

        companion object
        {
            fun start(host: Fragment, intent: Intent, requestCode: Int, onAnswer: (Intent?) -> Unit)
            {
                val fragment = ResultFragment().also { it.onAnswer = onAnswer }
                // commitNow attaches the fragment before startActivityForResult, which needs it
                // attached.
                host.childFragmentManager.beginTransaction().add(fragment, "external_result").commitNow()
                try
                {
                    // Fragment request codes must fit in 16 bits, so the higher bits are dropped.
                    fragment.startActivityForResult(intent, requestCode and 0xFFFF)
                }
                catch (e: Exception)
                {
                    Timber.w(e, "No app for %s", intent)
                    // When no app takes the intent, a cancel is reported at once, which also
                    // removes the fragment; with no camera app, for example, the caller gets an
                    // empty MNOptional.
                    fragment.onActivityResult(requestCode, Activity.RESULT_CANCELED, null)
                }
            }
        }
    }
}
