package com.syrino.android.models.json.data

import java.io.Serializable

/**
 * A poll choice, or a vote: a choice id, or a null id with the scaled value of a hot/cold vote.
 */
class ChoiceData : Serializable
{
    @JvmField var id: Long? = null
    @JvmField var text: String = ""
    @JvmField var value: Int = 0
    @JvmField var tally: Int = 0
}
