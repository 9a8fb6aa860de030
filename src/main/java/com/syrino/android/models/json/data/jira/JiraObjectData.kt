package com.syrino.android.models.json.data.jira

import java.io.Serializable

/**
 * An issue the bug tracker created: its id and key.
 */
class JiraObjectData : Serializable
{
    @JvmField var id: String = ""
    @JvmField var key: String = ""
    @JvmField var self: String = ""
}
