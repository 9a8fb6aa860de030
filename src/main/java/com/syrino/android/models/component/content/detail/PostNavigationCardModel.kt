package com.syrino.android.models.component.content.detail

import com.syrino.android.R
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.component.BaseComponentModel
import java.text.DateFormat
import java.util.Date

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

    /** "Unlocks on ..." for a lesson that unlocks later; no subtitle for one already open. */
    fun setTimeUnlockedAsSubtitle(unlockDate: Date?): PostNavigationCardModel = apply {
        subtitle = unlockDate?.let { getStringTemplate(R.string.unlocks_on_template, DateFormat.getDateInstance(DateFormat.MEDIUM).format(it)) } ?: ""
    }

    fun setMessage(text: String): PostNavigationCardModel = apply { message = text; postTitle = ""; subtitle = "" }

    fun hasMessage() = message.isNotBlank()
}
