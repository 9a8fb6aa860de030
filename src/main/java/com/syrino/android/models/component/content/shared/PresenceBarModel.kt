package com.syrino.android.models.component.content.shared

import androidx.annotation.StringRes
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.json.data.MemberData

/**
 * A titled row of member avatars, each with an optional button, and a "more" link.
 */
class PresenceBarModel : BaseComponentModel<PresenceBarModel>()
{
    class Item(val avatarUrl: String, val title: String, var buttonText: String = "", val dataTag: Any? = null)

    var title = ""
        private set
    var moreButtonText = ""
        private set
    val items = mutableListOf<Item>()

    fun setTitle(@StringRes res: Int): PresenceBarModel
    {
        title = getString(res)
        return this
    }

    fun setMoreButtonText(text: String): PresenceBarModel
    {
        moreButtonText = text
        return this
    }

    /**
     * One item per member, tagged with the member; append keeps the items already there.
     */
    fun syncFromMembersList(members: List<MemberData>, append: Boolean): PresenceBarModel
    {
        if (!append) items.clear()
        members.mapTo(items) { Item(it.avatarUrl, it.name, dataTag = it) }
        return this
    }

    /**
     * Gives every item without a button text this one.
     */
    fun mapDefaultButtonText(@StringRes res: Int): PresenceBarModel
    {
        val text = getString(res)
        items.filter { it.buttonText.isBlank() }.forEach { it.buttonText = text }
        return this
    }
}
