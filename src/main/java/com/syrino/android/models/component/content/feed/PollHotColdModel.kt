package com.syrino.android.models.component.content.feed

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.User
import com.syrino.android.models.data.cards.PollCard
import com.syrino.android.models.data.cards.PollHotColdCard
import com.syrino.android.models.json.data.ChoiceData

/**
 * Hot-cold poll: the tally of each value on the 0..9 scale and the current user's vote.
 */
class PollHotColdModel : BaseComponentModel<PollHotColdModel>()
{
    var cardModel: PollCard = PollHotColdCard.create()
        private set
    var choicesList: List<ChoiceData> = emptyList()
        private set
    var foregroundColor = 0
        private set
    /** Highest tally, the chart's top. */
    var maxValue = 0
        private set
    var userChoiceValue = -1
        private set

    fun populateFromCardModel(card: PollCard): PollHotColdModel
    {
        cardModel = card
        choicesList = card.card.post.postData.choices
        foregroundColor = card.getForegroundColor()
        maxValue = choicesList.maxOfOrNull { it.tally } ?: 0
        userChoiceValue = User.current().getPollAnswer(card.postId).value
        return this
    }

    // The chart replaces the bar once the user has voted.
    fun shouldShowDetail() = User.current().hasAnsweredPoll(cardModel.postId)
}
