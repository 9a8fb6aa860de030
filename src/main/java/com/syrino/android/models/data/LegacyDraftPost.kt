package com.syrino.android.models.data

import com.syrino.android.models.json.data.AssetData

/**
 * The post being written in the post screen: its type, text, tags and the image or file to attach.
 */
class LegacyDraftPost
{
    var postType: String = "tip"
    /** A question is a hot/cold poll: its members answer on a scale, with no choices to write. */
    var pollType: String = ""
    var postId: Long = 0
    var title: String = ""
    var text: String = ""
    val tags: MutableList<Tag> = mutableListOf()
    var pendingImage: FileInfo? = null
    var pendingFile: FileInfo? = null
    var imageAsset: AssetData? = null

    fun reset()
    {
        postType = "tip"
        pollType = ""
        postId = 0
        title = ""
        text = ""
        tags.clear()
        pendingImage = null
        pendingFile = null
        imageAsset = null
    }

    fun setupQuestion()
    {
        postType = "poll"
        pollType = "continuous"
    }

    fun addTag(tag: Tag)
    {
        if (tags.none { it.id == tag.id }) tags.add(tag)
    }

    /** Starts an edit of the card's post. */
    fun updateWithFeedCard(card: FeedCard)
    {
        reset()
        postId = card.postId
        postType = card.postType
        title = card.postTitle
        text = card.postText
        tags.addAll(card.post.tags)
        imageAsset = card.postData.assets.firstOrNull { it.isImage }
    }

    fun hasImage(): Boolean = pendingImage != null || imageAsset != null

    fun removePendingImage()
    {
        pendingImage = null
    }

    fun removeImageAsset()
    {
        imageAsset = null
    }
}
