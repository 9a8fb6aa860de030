package com.syrino.android.models.component.specialized

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.cards.PostCard

/**
 * The detail card's cheer bar: the card's cheer count and whether the user has cheered it.
 */
class LegacyCheerBarModel : BaseComponentModel<LegacyCheerBarModel>()
{
    var cardModel: PostCard = PostCard.create()

    val cheerCount: Int
        get() = cardModel.card.post.postData.cheerCount

    fun hasCheered() = cardModel.hasCurrentUserCheered
}
