/*
 * Pairs a value string with its label, both empty by default.
 */
package com.syrino.android.models.json.data

import java.io.Serializable

class ValueLabelPairData : Serializable
{
    @JvmField var value: String = ""
    @JvmField var label: String = ""
}
