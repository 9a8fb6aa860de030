/*
 * Composite for any PostCard, with no card-specific members added.
 */
package com.syrino.android.models.component.content.feed

import com.syrino.android.models.data.cards.PostCard

class UnimplementedCardModel(cardModel: PostCard) : PostCardCompositeModel<PostCard>(cardModel)
