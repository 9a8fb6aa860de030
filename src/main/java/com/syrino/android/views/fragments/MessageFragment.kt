/*
 * Opens the chat with one member as a web screen, by building the "uri" and "title" arguments for
 * it. Both public create overloads pass a member id and a name to the private one.
 */
package com.syrino.android.views.fragments

import com.syrino.android.models.configs.Config
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.Person
import com.syrino.android.models.json.data.PersonThinData
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.navigation.PopupNavigation

/** The conversation with one member, in the web UI's chat. */
@PopupNavigation
class MessageFragment : WebUiFragment()
{
    companion object
    {
        @JvmStatic
        fun create(person: Person): MessageFragment = create(person.id, person.fullName)

        @JvmStatic
        fun create(member: PersonThinData): MessageFragment = create(member.id, member.name)

        private fun create(memberId: Long, name: String) = MessageFragment().also {
            // For example, with community 7 and member 42 the URI ends in "/web/spaces/7/chat/42".
            HackUtil.attachFragmentArgs(it, mapOf("uri" to "${Config.serverUrl}/web/spaces/${Community.current().id}/chat/$memberId",
                                                  "title" to name))
        }
    }
}
