/*
 * Pairs one comment with a highlight flag and six optional tap listeners. Each listener is set by
 * a chained setter and fired by a matching signal method that passes this model back. The comment
 * must be assigned before anything reads it. Every signal goes through MNCallback.safeInvoke with
 * the nullable listener and this model.
 */
package com.syrino.android.models.component.content.detail.comment

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.content.Comment
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer

/**
 * A comment of the post detail and the screen's answers to its taps: author, cheer, reply icon,
 * reply button, attached media and the options menu.
 */
class CommentModel : BaseComponentModel<CommentModel>()
{
    /**
     * Being lateinit, reading it before assignment throws UninitializedPropertyAccessException, so
     * the builder must set it before any getter or listener reads it.
     */
    lateinit var comment: Comment
    /**
     * Only toggleHighlight changes it, since the setter is private.
     */
    var isHighlighted = false
        private set

    private var onAttributionClick: MNConsumer<CommentModel>? = null
    private var onCheerIconClick: MNConsumer<CommentModel>? = null
    private var onReplyIconClick: MNConsumer<CommentModel>? = null
    private var onReplyClick: MNConsumer<CommentModel>? = null
    private var onMediaClick: MNConsumer<CommentModel>? = null
    private var onOptionsClick: MNConsumer<CommentModel>? = null

    /**
     * Takes the wanted state rather than flipping it, so repeated calls with true leave it true.
     */
    fun toggleHighlight(highlight: Boolean): CommentModel = apply { isHighlighted = highlight }

    fun setOnAttributionClickListener(listener: MNConsumer<CommentModel>): CommentModel = apply { onAttributionClick = listener }
    fun setOnCheerIconClickListener(listener: MNConsumer<CommentModel>): CommentModel = apply { onCheerIconClick = listener }
    fun setOnReplyIconClickListener(listener: MNConsumer<CommentModel>): CommentModel = apply { onReplyIconClick = listener }
    fun setOnReplyClickListener(listener: MNConsumer<CommentModel>): CommentModel = apply { onReplyClick = listener }
    fun setOnMediaClickListener(listener: MNConsumer<CommentModel>): CommentModel = apply { onMediaClick = listener }
    fun setOnOptionsClickListener(listener: MNConsumer<CommentModel>): CommentModel = apply { onOptionsClick = listener }

    /**
     * Each signal passes the model, not the comment, so a listener can reach both the comment and
     * the highlight flag.
     */
    fun signalAttributionClick() = MNCallback.safeInvoke(onAttributionClick, this)
    fun signalCheerIconClick() = MNCallback.safeInvoke(onCheerIconClick, this)
    fun signalReplyIconClick() = MNCallback.safeInvoke(onReplyIconClick, this)
    fun signalReplyClick() = MNCallback.safeInvoke(onReplyClick, this)
    fun signalMediaClick() = MNCallback.safeInvoke(onMediaClick, this)
    fun signalOptionsClick() = MNCallback.safeInvoke(onOptionsClick, this)
}
