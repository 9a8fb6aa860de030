/*
 * Binds the shared composite model to quick-post cards; no members added.
 */
package com.syrino.android.models.component.content.feed

import com.syrino.android.models.data.cards.QuickPostCard

class QuickPostCompositeModel(cardModel: QuickPostCard) : PostCardCompositeModel<QuickPostCard>(cardModel)
