/*
 * Sends attachments to the server and saves server files to the device. Both upload paths wrap the
 * FileInfo in an InputStreamRequestBody and hand it, with the file name, to NetworkPresenter,
 * which reports an AssetData or a CommandError through the callbacks. Downloads are queued with
 * Android's DownloadManager and complete under the system's control, not the app's.
 */
package com.syrino.android.presenters

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.data.FileInfo
import com.syrino.android.models.json.data.AssetData
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.InputStreamRequestBody
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.SubscriptionHandler
import timber.log.Timber

/** Files attached to posts and comments: uploads (streamed from their content URI) and downloads. */
object AssetHandler
{
    /** An image, uploaded in the given style; [isMainImage] when it may become the post's main image. */
    @JvmStatic
    fun uploadAsset(handler: SubscriptionHandler, file: FileInfo, style: String, isMainImage: Boolean,
                    onSuccess: MNConsumer<AssetData>, onError: MNConsumer<CommandError>)
    {
        Timber.d("Uploading image ${file.name} ($style)")
        // style and isMainImage are passed through unchanged. Files that are not images go through
        // uploadFile, which takes neither.
        NetworkPresenter.uploadAsset(handler, InputStreamRequestBody(file), file.name, style, isMainImage, onSuccess, onError)
    }

    @JvmStatic
    fun uploadFile(handler: SubscriptionHandler, file: FileInfo, onSuccess: MNConsumer<AssetData>, onError: MNConsumer<CommandError>)
    {
        Timber.d("Uploading file ${file.name}")
        NetworkPresenter.uploadFile(handler, InputStreamRequestBody(file), file.name, onSuccess, onError)
    }

    /** Saves the attachment to Downloads through the system's download manager. */
    @JvmStatic
    fun downloadFileInBackground(asset: AssetData)
    {
        // The file is saved under the asset's own file name in the public Downloads folder. Its
        // notification stays after the download completes.
        val request = DownloadManager.Request(Uri.parse(asset.url))
            .setTitle(asset.fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, asset.fileName)
        val manager = MBApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns the download's id, which is only logged here; nothing in this code
        // follows the download's progress or result.
        Timber.d("Downloading ${asset.url}: ${manager.enqueue(request)}")
    }
}
