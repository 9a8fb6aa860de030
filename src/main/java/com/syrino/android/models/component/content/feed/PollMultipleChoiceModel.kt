package com.syrino.android.models.component.content.feed

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.User
import com.syrino.android.models.data.cards.PollCard
import com.syrino.android.models.data.cards.PollMultipleChoiceCard
import com.syrino.android.models.json.data.ChoiceData
import kotlin.math.roundToInt

/**
 * Multiple-choice poll: its choices, which one the user picked, and each choice's share once the
 * user has voted.
 */
class PollMultipleChoiceModel : BaseComponentModel<PollMultipleChoiceModel>()
{
    var cardModel: PollCard = PollMultipleChoiceCard.create()
        private set
    var choices: List<ChoiceData> = emptyList()
        private set
    var userChoiceId: Long? = null
        private set
    var foregroundColor = 0
        private set
    var selectorColor = 0
        private set

    fun populateFromCardModel(card: PollCard): PollMultipleChoiceModel
    {
        cardModel = card
        choices = card.card.post.postData.choices
        foregroundColor = card.getForegroundColor()
        selectorColor = card.getPollSelectorBackgroundColor()
        userChoiceId = if (hasVoted()) User.current().getPollAnswer(card.postId).choiceId else null
        return this
    }

    fun hasVoted() = User.current().hasAnsweredPoll(cardModel.postId)

    fun isUserChoice(choice: ChoiceData) = choice.id != null && choice.id == userChoiceId

    /** Whole percent of all votes that went to the choice; 0 while there are none. */
    fun getPercentage(choice: ChoiceData): Int
    {
        val total = choices.sumOf { it.tally }
        return if (total == 0) 0 else (choice.tally * 100f / total).roundToInt()
    }
}
