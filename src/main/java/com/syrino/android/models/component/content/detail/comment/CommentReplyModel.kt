package com.syrino.android.models.component.content.detail.comment

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.User

/**
 * The prompt that starts a comment or a reply: the user's avatar and a line of text, indented to
 * the thread's depth.
 */
class CommentReplyModel : BaseComponentModel<CommentReplyModel>()
{
    var avatarUrl = ""
        private set
    var depth = 0
        private set
    var text = ""
    var style = 0
        private set

    fun setStyle(style: Int): CommentReplyModel = apply { this.style = style }

    fun setCurrentUserAvatar(): CommentReplyModel = apply { avatarUrl = User.current().avatarUrl }
    fun setDepth(depth: Int): CommentReplyModel = apply { this.depth = depth }
}
