/*
 * Carries the comment composer's contrast style and four optional listeners, set by chained
 * setters and called back through the signal methods. Each signal does nothing when its listener
 * is unset, except cancel, which then reports true. For attachments, the composer passes its own
 * consumer to the signal, and the listener gets this model and that consumer so it can hand the
 * picked file back.
 */
package com.syrino.android.models.component.content.detail.comment

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.FileInfo
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.callbacks.MNResponder

/**
 * The comment composer's settings and the screen's answers to its buttons. The attach listeners
 * get a consumer to hand the chosen file back to the composer.
 */
class CommentEditModel : BaseComponentModel<CommentEditModel>()
{
    var contrastStyle = 0
        private set
    private var onAttachImageClick: MNBiConsumer<CommentEditModel, MNConsumer<FileInfo>>? = null
    private var onAttachFileClick: MNBiConsumer<CommentEditModel, MNConsumer<FileInfo>>? = null
    /**
     * Unlike the other three listeners, this one answers with a Boolean, which signalOnCancelClick
     * returns.
     */
    private var onCancelClick: MNResponder<Boolean, CommentEditModel>? = null
    private var onPostClick: MNConsumer<CommentEditModel>? = null

    fun setContrastStyle(style: Int): CommentEditModel
    {
        contrastStyle = style
        return this
    }

    fun setOnAttachImageClickListener(listener: MNBiConsumer<CommentEditModel, MNConsumer<FileInfo>>): CommentEditModel
    {
        onAttachImageClick = listener
        return this
    }

    fun setOnAttachFileClickListener(listener: MNBiConsumer<CommentEditModel, MNConsumer<FileInfo>>): CommentEditModel
    {
        onAttachFileClick = listener
        return this
    }

    fun setOnCancelClickListener(listener: MNResponder<Boolean, CommentEditModel>): CommentEditModel
    {
        onCancelClick = listener
        return this
    }

    fun setOnPostClickListener(listener: MNConsumer<CommentEditModel>): CommentEditModel
    {
        onPostClick = listener
        return this
    }

    fun signalOnAttachImageClick(onResult: MNConsumer<FileInfo>)
    {
        // With no listener the request is dropped, so onResult is never called and the composer
        // receives no file.
        onAttachImageClick?.accept(this, onResult)
    }

    fun signalOnAttachFileClick(onResult: MNConsumer<FileInfo>)
    {
        onAttachFileClick?.accept(this, onResult)
    }

    /**
     * True when the composer may clear itself; with no listener it always may.
     */
    fun signalOnCancelClick(): Boolean = onCancelClick?.accept(this) ?: true

    fun signalOnPostClick()
    {
        // The listener gets this model, so it reads the composer's settings from it.
        onPostClick?.accept(this)
    }
}
