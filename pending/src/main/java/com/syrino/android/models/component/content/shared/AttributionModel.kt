package com.syrino.android.models.component.content.shared

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.FeedCard
import com.syrino.android.presenters.callbacks.MNConsumer

/**
 * Who a post or page is from: an avatar, a title and a subtitle (the member's segment).
 */
class AttributionModel : BaseComponentModel<AttributionModel>()
{
    companion object
    {
        @JvmStatic
        fun createFromCard(card: FeedCard): AttributionModel = AttributionModel().updateFromCard(card)
    }

    var imageUrl = ""
        private set
    var titleText = ""
        private set
    var subtitleText = ""
        private set
    var onSubtitleClickListener: MNConsumer<AttributionModel>? = null
        private set

    fun setImageUrl(url: String): AttributionModel
    {
        imageUrl = url
        return this
    }

    fun setTitleText(text: String): AttributionModel
    {
        titleText = text
        return this
    }

    fun setOnSubtitleClickListener(listener: MNConsumer<AttributionModel>): AttributionModel
    {
        onSubtitleClickListener = listener
        return this
    }

    fun updateFromCard(card: FeedCard): AttributionModel
    {
        val member = card.attributedUser
        imageUrl = member.avatarUrl
        titleText = member.name
        subtitleText = member.segment.name
        return this
    }
}
