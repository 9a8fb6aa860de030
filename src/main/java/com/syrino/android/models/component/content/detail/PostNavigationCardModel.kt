package com.syrino.android.models.component.content.detail

import com.syrino.android.models.component.BaseComponentModel

/**
 * The card that leads to the next lesson (its title and when it unlocks), or shows a message
 * when there is none.
 */
class PostNavigationCardModel : BaseComponentModel<PostNavigationCardModel>()
{
    var postTitle = ""
        private set
    var subtitle = ""
        private set
    var message = ""
        private set

    fun setPostTitle(title: String): PostNavigationCardModel = apply { postTitle = title; message = "" }

    fun setTimeUnlockedAsSubtitle(unlockDate: String): PostNavigationCardModel = apply { subtitle = unlockDate }

    fun setMessage(text: String): PostNavigationCardModel = apply { message = text; postTitle = ""; subtitle = "" }

    fun hasMessage() = message.isNotBlank()
}
