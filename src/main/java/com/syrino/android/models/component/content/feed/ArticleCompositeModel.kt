/*
 * Binds the shared composite model to article cards; adds no members.
 */
package com.syrino.android.models.component.content.feed

import com.syrino.android.models.data.cards.ArticleCard

class ArticleCompositeModel(cardModel: ArticleCard) : PostCardCompositeModel<ArticleCard>(cardModel)
