/*
 * Built from a PollMultipleChoiceCard, yet its cardModel may later hold any PollCard.
 */
package com.syrino.android.models.component.content.feed

import com.syrino.android.models.data.cards.PollCard
import com.syrino.android.models.data.cards.PollMultipleChoiceCard

class PollMultipleChoiceCompositeModel(cardModel: PollMultipleChoiceCard) : PollCompositeModel<PollCard>(cardModel)
