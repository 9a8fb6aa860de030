/*
 * A single background thread reads the contacts provider's rows of the e-mail and phone kinds,
 * folds them into one ContactBody per contact id, and posts either the list or the thrown
 * exception back through AppUtil.runOnUiThread. getInstance hands out one shared instance, so all
 * fetches share that thread.
 */
package com.syrino.android.presenters.utils

import android.provider.ContactsContract
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.json.body.ContactBody
import com.syrino.android.presenters.callbacks.MNConsumer
import java.util.concurrent.Executors

/** Reads the phone's contacts (name, e-mail addresses, phone numbers) off the UI thread. */
class PhoneContactsHandler private constructor()
{
    /**
     * One thread, so overlapping fetches queue and run in call order.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /** The contacts that have an e-mail address or a phone number, by name; answered on the UI thread. */
    fun fetchContactList(handler: SubscriptionHandler,
                         onSuccess: MNConsumer<List<ContactBody>>,
                         onError: MNConsumer<Throwable>)
    {
        worker.execute {
            // runCatching catches every Throwable, such as a SecurityException when the contacts
            // permission is missing, and routes it to onError.
            val result = runCatching { readContacts() }
            AppUtil.runOnUiThread {
                result.onSuccess { onSuccess.accept(it) }.onFailure { onError.accept(it) }
            }
        }
    }

    private fun readContacts(): List<ContactBody>
    {
        val contacts = sortedMapOf<Long, ContactBody>()
        val resolver = MBApplication.getContext().contentResolver
        val projection = arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                                 ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1)
        val selection = "${ContactsContract.Data.MIMETYPE} IN (?, ?)"
        val kinds = arrayOf(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        resolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, kinds, null)?.use { cursor ->
            while (cursor.moveToNext())
            {
                // Column indexes follow projection: 0 contact id, 1 name, 2 MIME type, 3 the
                // address or number. Rows without a value are skipped, so a contact whose rows are
                // all empty is left out.
                val value = cursor.getString(3) ?: continue
                // The first row of a contact sets its name; a null name becomes "".
                val contact = contacts.getOrPut(cursor.getLong(0)) { ContactBody(cursor.getString(1) ?: "") }
                if (cursor.getString(2) == kinds[0]) contact.emails += value else contact.phones += value
            }
        }
        // Case-insensitive by name; sortedBy is stable, so equal names keep the contact-id order
        // of the sorted map.
        return contacts.values.sortedBy { it.name.lowercase() }
    }

    companion object
    {
        private val shared by lazy { PhoneContactsHandler() }

        @JvmStatic
        fun getInstance(): PhoneContactsHandler = shared
    }
}
