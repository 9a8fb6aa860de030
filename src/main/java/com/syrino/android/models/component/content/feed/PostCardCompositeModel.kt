package com.syrino.android.models.component.content.feed

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.cards.PostCard

/**
 * Model of a feed card composite: the card it draws. The resolver builds it and swaps the card
 * when a holder is bound to another card of the same type.
 */
abstract class PostCardCompositeModel<T : PostCard>(var cardModel: T) :
    BaseComponentModel<PostCardCompositeModel<T>>()
