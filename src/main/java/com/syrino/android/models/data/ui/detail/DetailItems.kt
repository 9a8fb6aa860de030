package com.syrino.android.models.data.ui.detail

import com.syrino.android.R
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.data.content.Comment

/**
 * The rows of a post detail: the post itself, comments, pagers that load more comments, and the
 * reply rows that close an open thread.
 */
sealed class DetailItem

/** The post card, always the first row. */
class ContentItem : DetailItem()

class CommentItem(val comment: Comment, val depth: Int) : DetailItem()

/**
 * Loads more comments: of the root list, or of the thread of parentId. direction 0 loads earlier
 * ones, 1 later ones; count is how many remain.
 */
class CommentPagerItem(val count: Int, val depth: Int, val direction: Int, val parentId: Long) : DetailItem()
{
    val hasParent: Boolean
        get() = parentId != 0L
}

/** "Reply to ..." under an open thread; it starts a reply to the thread's comment. */
class CommentReplyItem(val targetComment: Comment, val depth: Int) : DetailItem()
{
    val hasTargetComment: Boolean
        get() = targetComment.id != 0L
    val targetCommentId: Long
        get() = targetComment.id

    fun buildText(): String = R.string.data_reply_to_template.getStringTemplate(targetComment.creator.name)
}
