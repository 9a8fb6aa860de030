package com.syrino.android.presenters.builders

import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.Tag
import com.syrino.android.presenters.ContentController
import timber.log.Timber

/**
 * Opens what a card's tag names (a circle, course or topic). A tag of the space the card is in
 * leads back to that space's feed; tags shown in the post composer don't navigate.
 */
class TagNavigationBuilder
{
    private var tag: Tag? = null
    private var owningSpaceId: Long? = null
    private var composerMode = false

    fun withTag(tag: Tag) = apply { this.tag = tag }

    fun withOwningSpaceId(owningSpaceId: Long) = apply { this.owningSpaceId = owningSpaceId }

    fun withOwningSpace(owningSpace: SpaceInfo?) = apply { this.owningSpaceId = owningSpace?.spaceId }

    fun withComposerMode(composerMode: Boolean) = apply { this.composerMode = composerMode }

    fun go()
    {
        val target = tag ?: return
        if (composerMode)
        {
            Timber.d("Tag ${target.id} tapped in the composer: no navigation")
            return
        }
        ContentController.selectSpaceId(target.id)
            .withFeedOverride(target.id == owningSpaceId)
            .withSpinner(true)
            .go()
    }
}
