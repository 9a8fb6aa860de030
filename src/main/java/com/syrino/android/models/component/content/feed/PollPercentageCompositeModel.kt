/*
 * Built from a PollPercentageCard, yet its cardModel may later hold any PollCard.
 */
package com.syrino.android.models.component.content.feed

import com.syrino.android.models.data.cards.PollCard
import com.syrino.android.models.data.cards.PollPercentageCard

class PollPercentageCompositeModel(cardModel: PollPercentageCard) : PollCompositeModel<PollCard>(cardModel)
