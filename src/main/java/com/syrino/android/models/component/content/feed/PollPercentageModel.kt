package com.syrino.android.models.component.content.feed

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.User
import com.syrino.android.models.data.cards.PollCard
import com.syrino.android.models.data.cards.PollPercentageCard
import com.syrino.android.models.json.data.ChoiceData
import kotlin.math.roundToInt

/**
 * Percentage poll: each member answers with a value from 0 to 100; once the user has voted the
 * card shows the average answer beside the user's own.
 */
class PollPercentageModel : BaseComponentModel<PollPercentageModel>()
{
    var cardModel: PollCard = PollPercentageCard.create()
        private set
    var choices: List<ChoiceData> = emptyList()
        private set
    var userValue = -1
        private set
    var foregroundColor = 0
        private set

    fun populateFromCardModel(card: PollCard): PollPercentageModel
    {
        cardModel = card
        choices = card.card.post.postData.choices
        foregroundColor = card.getForegroundColor()
        userValue = if (hasVoted()) User.current().getPollAnswer(card.postId).value else -1
        return this
    }

    fun hasVoted() = User.current().hasAnsweredPoll(cardModel.postId)

    /** Average of all answers, weighted by their tallies; 0 while there are none. */
    val averageValue: Int
        get()
        {
            val total = choices.sumOf { it.tally }
            return if (total == 0) 0 else (choices.sumOf { it.value * it.tally }.toFloat() / total).roundToInt()
        }
}
