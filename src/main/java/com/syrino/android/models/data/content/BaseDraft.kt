/*
 * Keeps a post draft's text along with its attachment state, which is either a link found in the
 * text or an uploaded image or file. updateContent scans the text for URLs to choose pendingLink.
 * resolveLink then turns that link into newLink over the network, and uploadAsset turns
 * pendingAsset into newAsset; each uses its own in-progress flag to refuse a second concurrent
 * run. deleteAttachment clears new attachments, flags any existing one for deletion and blacklists
 * the removed link. Subclasses report the existing attachment and the image upload settings.
 */
package com.syrino.android.models.data.content

import com.syrino.android.models.data.FileInfo
import com.syrino.android.models.json.data.AssetData
import com.syrino.android.models.json.data.EmbeddedLinkData
import com.syrino.android.models.utils.HtmlUtil
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.models.utils.UrlUtil
import com.syrino.android.presenters.AssetHandler
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.presenters.utils.SubscriptionHandler

import timber.log.Timber

abstract class BaseDraft {
    var isEditing = false
        protected set

    private var resolvingLink = false
    private var uploadingAsset = false
    /**
     * This is set only by deleteAttachment when an existing attachment is present; while it is
     * true, existing attachments stop counting in hasAnyLink, hasAnyImage and hasAnyFile.
     */
    var deleteExistingAttachment = false

    private var pendingLink: String = ""
    var pendingAsset: FileInfo = FileInfo.empty()

    var newLink: EmbeddedLinkData = EmbeddedLinkData()
        private set

    var newAsset: AssetData = AssetData()
        private set

    /**
     * Holds URLs the user removed as attachments; updateContent skips them when choosing
     * pendingLink and drops entries whose URL has left the text.
     */
    private val blacklistedLinks = mutableMapOf<String, Boolean>()
    var content: String = ""
        protected set

    fun hasContent() = content.isNotEmpty()
    abstract val isDirty: Boolean
    val isPendingOperation get() = isResolvingLink || isUploadingAsset()
    val isResolvingLink get() = resolvingLink
    fun isUploadingAsset() = uploadingAsset

    val hasAnyAttachment: Boolean
        get() = hasAnyLink || hasAnyImage || hasAnyFile
    val hasExistingAttachment: Boolean
        get() = hasExistingLink || hasExistingFile || hasExistingImage
    val hasNewAttachment: Boolean
        get() = hasResolvedLink || hasUploadedImageAsset || hasUploadedFileAsset

    /**
     * A resolved new link always counts, while an existing link counts only until it is marked for
     * deletion.
     */
    val hasAnyLink: Boolean
        get() = hasResolvedLink || (hasExistingLink && !deleteExistingAttachment)
    val hasAnyImage: Boolean
        get() = hasUploadedImageAsset || (hasExistingImage && !deleteExistingAttachment)
    val hasAnyFile: Boolean
        get() = hasUploadedFileAsset || (hasExistingFile && !deleteExistingAttachment)

    val hasPendingLink: Boolean
        get() = pendingLink.isNotBlank()

    val hasResolvedLink: Boolean
        get() = !newLink.isEmpty()
    val hasPendingAsset: Boolean
        get() = !pendingAsset.isEmpty()
    val hasPendingImageAsset: Boolean
        get() = !pendingAsset.isEmpty() && pendingAsset.isImage

    val hasPendingFileAsset: Boolean
        get() = !pendingAsset.isEmpty() && !pendingAsset.isImage

    val hasUploadedAsset: Boolean
        get() = !newAsset.isEmpty()
    val hasUploadedImageAsset: Boolean
        get() = !newAsset.isEmpty() && newAsset.isImage

    val hasUploadedFileAsset: Boolean
        get() = !newAsset.isEmpty() && !newAsset.isImage

    /**
     * Pending items that are not yet resolved or uploaded don't make the attachment dirty; only
     * new results or a deletion flag do.
     */
    fun isAttachmentDirty() = hasResolvedLink || hasUploadedAsset || deleteExistingAttachment
    abstract val imageAssetStyle: String
    abstract val supportsMainImageAsset: Boolean

    fun deleteAttachment() {
        Timber.d("Deleting Attachment...")

        // Deletion is flagged only when something exists to delete, so a draft without an existing
        // attachment doesn't become attachment-dirty.
        if (hasExistingLink || hasExistingImage || hasExistingFile) {
            Timber.d("Marking flag to delete existing content attachment.")
            deleteExistingAttachment = true
        }

        pendingLink = ""
        pendingAsset = FileInfo.empty()

        // Blacklisting the removed URL stops updateContent from picking the same link again while
        // it is still in the text.
        if (newLink.isNotEmpty()) {
            Timber.d("Contextual Blacklisting Link: ${newLink.url}")
            blacklistedLinks[newLink.url] = true
        }
        newLink = EmbeddedLinkData()
        newAsset = AssetData()
    }

    abstract val hasExistingLink: Boolean
    abstract fun getExistingLink(): EmbeddedLinkData?
    abstract val hasExistingImage: Boolean
    abstract fun getExistingImage(): AssetData?
    abstract val hasExistingFile: Boolean
    abstract fun getExistingFile(): AssetData?

    open fun updateContent(input: String) {
        // Newlines are converted to breaks before trimming, so URL detection and finalizeContent
        // both work on this converted form.
        content = HtmlUtil.replaceNewlineWithBreak(input).trim()
        var foundPendingLink = ""

        // Link detection runs only when there is no attachment; with one present, any pending link
        // is discarded.
        if (!hasAnyAttachment) {
            val foundUrls = UrlUtil.findUrlsInString(content)

            if (foundUrls.isNotEmpty()) {
                // Forget blacklisted links that are no longer in the content
                blacklistedLinks
                    .entries
                    .retainAll { foundUrls.contains(it.key) }

                // For example, with URLs a and b in the text and a blacklisted, a's entry is kept
                // and b becomes pendingLink; if both are blacklisted, pendingLink is empty.
                foundPendingLink = foundUrls.firstOrNull { !HackUtil.getOrDefault(blacklistedLinks, it, false) } ?: ""
            } else {
                // With no URLs left in the text, every blacklist entry is stale.
                blacklistedLinks.clear()
            }

            pendingLink = foundPendingLink
        } else {
            pendingLink = ""
        }
    }

    open fun finalizeContent(): String {
        val trimmedContent = StringUtil.removeJunk(content)

        // When the text is nothing but the resolved link's URL, it finalizes to an empty string
        // and newLink carries the content.
        return if (newLink.isNotEmpty() && trimmedContent == newLink.url) {
            ""
        } else {
            trimmedContent
        }
    }

    fun resolveLink(handler: SubscriptionHandler, onComplete: MNAction) {
        // Both early exits still call onComplete, so a call made during a resolution completes at
        // once without waiting for it.
        if (resolvingLink || !hasPendingLink) {
            MNCallback.safeInvoke(onComplete)
            return
        }

        Timber.d("Resolving Pending Link: $pendingLink...")
        resolvingLink = true

        NetworkPresenter.resolveEmbeddedLink(
            handler,
            pendingLink,
            "default",
            { _, embeddedLinkData ->
                Timber.d("Resolved Embedded Link!")
                newLink = embeddedLinkData
                resolvingLink = false

                MNCallback.safeInvoke(onComplete)
            },
            { _, _ ->
                resolvingLink = false
                // Failures are swallowed: newLink is unchanged and pendingLink remains, so a later
                // call retries the same link.
                MNCallback.safeInvoke(onComplete)
            }
        )
    }

    fun uploadAsset(handler: SubscriptionHandler, onSuccess: MNAction, onError: MNConsumer<CommandError>) {
        // An upload already in progress, or nothing pending, is reported through onSuccess
        // immediately.
        if (uploadingAsset || !hasPendingAsset) {
            MNCallback.safeInvoke(onSuccess)
            return
        }

        // Success consumes the pending file and clears any resolved link, so the uploaded asset
        // replaces the link as the attachment.
        val completeConsumer = MNConsumer<AssetData> {
            pendingAsset = FileInfo.empty()
            newAsset = it
            uploadingAsset = false
            newLink = EmbeddedLinkData()
            MNCallback.safeInvoke(onSuccess)
        }

        val errorConsumer = MNConsumer<CommandError> {
            // A failed upload drops the pending asset. Retrying needs a new pendingAsset.
            pendingAsset = FileInfo.empty()
            uploadingAsset = false
            MNCallback.safeInvoke(onError, it)
        }

        // The flag is set before the upload starts, so any call made during the upload takes the
        // early return.
        uploadingAsset = true

        // Images go through uploadAsset with the subclass's style and main-image flag, and every
        // other file goes through uploadFile.
        if (hasPendingImageAsset) {
            AssetHandler.uploadAsset(
                handler,
                pendingAsset,
                imageAssetStyle,
                supportsMainImageAsset,
                completeConsumer,
                errorConsumer
            )
        } else {
            AssetHandler.uploadFile(
                handler,
                pendingAsset,
                completeConsumer,
                errorConsumer
            )
        }
    }
}
