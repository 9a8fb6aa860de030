/*
 * A read-only view that exposes the label and value of a ValueLabelPairData as an email
 * notification option.
 */
package com.syrino.android.models.data

import com.syrino.android.models.json.data.ValueLabelPairData

class EmailNotificationOption (private val data: ValueLabelPairData)
{
    val label: String
        get() = data.label

    val value: String
        get() = data.value
}
