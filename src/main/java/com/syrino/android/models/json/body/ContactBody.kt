package com.syrino.android.models.json.body

import java.io.Serializable

/**
 * A phone contact as the web page's contact picker receives it.
 */
class ContactBody(
    @JvmField var name: String = "",
    @JvmField var emails: List<String> = emptyList(),
    @JvmField var phones: List<String> = emptyList()) : Serializable
