/*
 * Turns a link, an uploaded asset or a draft's attachment into the fields one media preview shows,
 * and carries the close button's flag and listener. Each populate method overwrites all six
 * display fields, so a reused model keeps nothing from its last source, while size and the close
 * button stay as set. populateFromDraft picks one source by priority and delegates to the other
 * two.
 */
package com.syrino.android.models.component.content.feed

import android.net.Uri
import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.content.BaseDraft
import com.syrino.android.models.json.data.AssetData
import com.syrino.android.models.json.data.EmbeddedLinkData
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback

/**
 * A link preview, an image or a file attached to a post, comment or draft. Types: 0 link, 1 video
 * link, 2 image, 3 file. Size 1 is the compact form.
 */
class EmbeddedMediaModel : BaseComponentModel<EmbeddedMediaModel>()
{
    companion object
    {
        // Matched against the end of the link's host, so a subdomain such as m.youtube.com also
        // counts as a video link.
        private val VIDEO_HOSTS = listOf("youtube.com", "youtu.be", "vimeo.com")
    }

    var type = 0
        private set
    var size = 0
        private set
    var imageUrl = ""
        private set
    var title = ""
        private set
    var description = ""
        private set
    var faviconUrl = ""
        private set
    var faviconTitle = ""
        private set
    var showCloseButton = false
        private set
    private var onCloseButtonClick: MNAction? = null

    fun isAnyLink() = type == 0 || type == 1
    fun isVideoLink() = type == 1
    fun isImage() = type == 2
    fun isFile() = type == 3

    fun setSize(size: Int): EmbeddedMediaModel
    {
        this.size = size
        return this
    }

    fun toggleCloseButton(show: Boolean): EmbeddedMediaModel
    {
        showCloseButton = show
        return this
    }

    fun setOnCloseButtonClickListener(listener: MNAction): EmbeddedMediaModel
    {
        onCloseButtonClick = listener
        return this
    }

    fun signalOnCloseButtonClick()
    {
        MNCallback.safeInvoke(onCloseButtonClick)
    }

    fun populateFromEmbeddedLink(link: EmbeddedLinkData): EmbeddedMediaModel
    {
        // A URL with no host gives a null host, which becomes empty. The prefix is dropped so the
        // favicon title shows the bare domain.
        val host = Uri.parse(link.url).host.orEmpty().removePrefix("www.")
        type = if (VIDEO_HOSTS.any { host.endsWith(it) }) 1 else 0
        imageUrl = link.imageUrl
        title = link.title
        description = link.description
        faviconUrl = ""
        // No favicon is sent, so the domain stands in its place.
        faviconTitle = host
        return this
    }

    fun populateFromAsset(asset: AssetData, isImage: Boolean): EmbeddedMediaModel
    {
        type = if (isImage) 2 else 3
        // Only images get a preview URL; a file shows its name, with its content type as the
        // description.
        imageUrl = if (isImage) asset.url else ""
        title = asset.fileName
        description = if (isImage) "" else asset.contentType
        faviconUrl = ""
        faviconTitle = ""
        return this
    }

    /**
     * A new link or upload wins over what the draft already had.
     */
    fun populateFromDraft(draft: BaseDraft): EmbeddedMediaModel = when
    {
        // Order matters: a freshly resolved link or upload wins, then the draft's existing link,
        // then its image. The last branch runs even when the draft has no file, giving an empty
        // file preview from a default AssetData.
        draft.hasResolvedLink -> populateFromEmbeddedLink(draft.newLink)
        // The asset's own isImage flag picks type 2 or type 3.
        draft.hasUploadedAsset -> populateFromAsset(draft.newAsset, draft.newAsset.isImage)
        draft.hasExistingLink -> populateFromEmbeddedLink(draft.getExistingLink() ?: EmbeddedLinkData())
        draft.hasExistingImage -> populateFromAsset(draft.getExistingImage() ?: AssetData(), true)
        else -> populateFromAsset(draft.getExistingFile() ?: AssetData(), false)
    }
}
