/*
 * Models one comment mapped from JSON (the SerializedName keys name the snake_case fields) and
 * lets it change its own cheer and open its attachment. toggleCheer sends the flipped cheer to the
 * network and updates hasCheered and cheerCount only in the success callback, so a failed call
 * leaves the local state as it was. openAttachedMedia prefers a non-blank asset url over the
 * embedded link's url.
 */
package com.syrino.android.models.data.content

import com.google.gson.annotations.SerializedName
import com.syrino.android.models.data.User
import com.syrino.android.models.json.data.AssetData
import com.syrino.android.models.json.data.EmbeddedLinkData
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.models.utils.UrlUtil
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.SubscriptionHandler
import java.io.Serializable

/**
 * A comment on a post, or a reply to one (then with its parent's id). Comments carry text and at
 * most one attachment: an image, a file or a link.
 */
class Comment : Serializable
{
    @JvmField var id: Long = 0
    @SerializedName("post_id") @JvmField var postId: Long = 0
    // 0 marks a root comment, which isParent checks; a reply holds its parent's id.
    @SerializedName("parent_id") @JvmField var parentId: Long = 0
    @JvmField var text: String = ""
    @SerializedName("created_at") @JvmField var createdAt: String = ""
    @JvmField var creator: MemberData = MemberData()
    @SerializedName("reply_count") @JvmField var replyCount: Int = 0
    @SerializedName("cheer_count") @JvmField var cheerCount: Int = 0
    @SerializedName("has_cheered") @JvmField var hasCheered: Boolean = false
    @JvmField var asset: AssetData? = null
    @SerializedName("embedded_link") @JvmField var embeddedLink: EmbeddedLinkData? = null

    val creatorId: Long
        get() = creator.id
    val isParent: Boolean
        get() = parentId == 0L
    val isUserComment: Boolean
        get() = User.current().isSelf(creator)

    fun toggleCheer(handler: SubscriptionHandler, onSuccess: MNAction? = null, onError: MNConsumer<CommandError>? = null)
    {
        // Computed once so the value sent is the same value applied on success.
        val cheering = !hasCheered
        NetworkPresenter.cheerComment(handler, id, cheering,
            {
                hasCheered = cheering
                // Clamped at 0 so a stale count never goes negative, e.g. a count of 0 while
                // uncheering stays 0 instead of -1.
                cheerCount = maxOf(0, cheerCount + if (cheering) 1 else -1)
                MNCallback.safeInvoke(onSuccess)
            },
            { MNCallback.safeInvoke(onError, it) })
    }

    /** Opens the attached image, file or link. */
    fun openAttachedMedia()
    {
        // An asset with a blank url falls through to the link; with neither, nothing opens.
        val url = asset?.url?.takeIf { it.isNotBlank() } ?: embeddedLink?.url ?: return
        UrlUtil.handleUrl(url)
    }
}
