/*
 * Collects a card and a comment flag, then go hands them to ContentController; without a card, go
 * does nothing.
 */
package com.syrino.android.presenters.builders

import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.presenters.ContentController

/** Opens a card's post detail, optionally with the comment composer open. */
class PostNavigationBuilder
{
    private var card: PostCard? = null
    private var startNewComment = false

    fun withCard(card: PostCard) = apply { this.card = card }

    fun withStartNewComment() = apply { this.startNewComment = true }

    fun go()
    {
        val target = card ?: return
        val controller = ContentController.selectCard(target.card)
        // The flag is set on the controller before its go, so the detail opens with it.
        if (startNewComment) controller.withStartNewComment()
        controller.go()
    }
}
