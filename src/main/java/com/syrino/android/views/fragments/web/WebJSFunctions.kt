package com.syrino.android.views.fragments.web

import com.syrino.android.models.json.body.ContactBody

/** The page's own functions (M.MobileApps) that the app calls back into. */
interface WebJSFunctions
{
    fun handleHeaderButton()

    fun alertComplete()

    fun confirmComplete(result: Boolean)

    fun multiMenuSelect(data: String)

    fun multiMenuCancel()

    fun getContactsSuccess(contacts: List<ContactBody>)

    fun getContactsError(message: String)
}
