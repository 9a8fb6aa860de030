/*
 * Built from a PollHotColdCard, yet its cardModel may hold any PollCard.
 */
package com.syrino.android.models.component.content.feed

import com.syrino.android.models.data.cards.PollCard
import com.syrino.android.models.data.cards.PollHotColdCard

class PollHotColdCompositeModel(cardModel: PollHotColdCard) : PollCompositeModel<PollCard>(cardModel)
