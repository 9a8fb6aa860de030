package com.syrino.android.models

import androidx.fragment.app.Fragment

/**
 * What a screen shows, for the code around it: its name ("feed", "events", ...) and the fields
 * attached to it, e.g. "field:space_info".
 */
class FragmentModel @JvmOverloads constructor(fragment: Fragment, val name: String = "")
{
    val screenClass: String = fragment.javaClass.simpleName
    private val fields = HashMap<String, Any?>()

    fun attachField(key: String, value: Any?): FragmentModel
    {
        fields[key] = value
        return this
    }

    fun getField(key: String): Any? = fields[key]
}
