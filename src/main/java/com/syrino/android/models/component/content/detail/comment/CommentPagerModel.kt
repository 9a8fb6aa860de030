package com.syrino.android.models.component.content.detail.comment

import com.syrino.android.models.component.BaseComponentModel

/**
 * "View more" row of a comment thread: how many comments it loads, at what depth, and in which
 * direction (0 earlier comments, 1 later ones).
 */
class CommentPagerModel : BaseComponentModel<CommentPagerModel>()
{
    var count = 0
        private set
    var depth = 0
        private set
    var direction = 0
        private set
    var style = 0
        private set

    fun setStyle(style: Int): CommentPagerModel = apply { this.style = style }

    fun setCount(count: Int): CommentPagerModel = apply { this.count = count }
    fun setDepth(depth: Int): CommentPagerModel = apply { this.depth = depth }
    fun setDirection(direction: Int): CommentPagerModel = apply { this.direction = direction }
}
