package com.syrino.android.models.data.content

import com.syrino.android.models.json.data.AssetData
import com.syrino.android.models.json.data.EmbeddedLinkData

/**
 * The comment being written on a post: a new comment, a reply to one, or an edit of one. One draft
 * exists at a time (current()).
 */
class DraftComment private constructor(
    val postId: Long,
    private val original: Comment?,
    val replyTo: Comment?) : BaseDraft()
{
    init
    {
        isEditing = original != null
        original?.let { content = it.text }
    }

    /** The comment being edited; 0 for a new one. */
    val originalId: Long
        get() = original?.id ?: 0
    val isReply: Boolean
        get() = replyTo != null
    /** New replies go under the replied comment's thread. */
    val parentId: Long
        get() = original?.parentId ?: replyTo?.let { if (it.isParent) it.id else it.parentId } ?: 0
    val replyingToName: String
        get() = replyTo?.creator?.name ?: ""

    override val isDirty: Boolean
        get() = content != (original?.text ?: "") || isAttachmentDirty() || hasPendingAsset || hasPendingLink
    override val imageAssetStyle: String
        get() = "comment"
    override val supportsMainImageAsset: Boolean
        get() = false

    override val hasExistingLink: Boolean
        get() = original?.embeddedLink?.isNotEmpty() ?: false
    override fun getExistingLink(): EmbeddedLinkData? = original?.embeddedLink
    override val hasExistingImage: Boolean
        get() = original?.asset?.let { !it.isEmpty() && it.isImage } ?: false
    override fun getExistingImage(): AssetData? = original?.asset?.takeIf { it.isImage }
    override val hasExistingFile: Boolean
        get() = original?.asset?.let { !it.isEmpty() && !it.isImage } ?: false
    override fun getExistingFile(): AssetData? = original?.asset?.takeIf { !it.isImage }

    companion object
    {
        private var current = DraftComment(0, null, null)

        @JvmStatic
        fun current(): DraftComment = current

        @JvmStatic
        fun clear()
        {
            current = DraftComment(current.postId, null, null)
        }

        @JvmStatic
        fun create(postId: Long): DraftComment
        {
            // Keeps an unsent draft of the same post.
            if (current.postId != postId || current.isEditing || current.isReply) current = DraftComment(postId, null, null)
            return current
        }

        @JvmStatic
        fun createReply(postId: Long, comment: Comment): DraftComment =
            DraftComment(postId, null, comment).also { current = it }

        @JvmStatic
        fun edit(postId: Long, comment: Comment): DraftComment =
            DraftComment(postId, comment, null).also { current = it }
    }
}
