package com.syrino.android.models.component.content.feed

import com.syrino.android.models.data.cards.PollCard

/**
 * Model of a poll composite; each poll style has its own subclass (see PollComposite).
 */
abstract class PollCompositeModel<T : PollCard>(cardModel: T) : PostCardCompositeModel<T>(cardModel)
