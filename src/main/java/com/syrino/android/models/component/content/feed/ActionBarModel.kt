package com.syrino.android.models.component.content.feed

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.cards.PostCard

/**
 * The feed card's bar of cheer, comment and more buttons, read from the card it is bound to.
 */
class ActionBarModel : BaseComponentModel<ActionBarModel>()
{
    var postCardModel: PostCard = PostCard.create()
        private set
    var style = 0

    fun setFeedCardModel(cardModel: PostCard): ActionBarModel
    {
        postCardModel = cardModel
        return this
    }

    val cheerCount: Int
        get() = postCardModel.card.post.postData.cheerCount

    val commentCount: Int
        get() = postCardModel.card.post.postData.commentCount

    fun hasCheered() = postCardModel.hasCurrentUserCheered

    fun hasCommented() = postCardModel.hasCurrentUserCommented
}
