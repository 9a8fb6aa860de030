package com.syrino.android.models.json.data.jira

import java.io.Serializable

/**
 * A user of the bug tracker that a report can be assigned to.
 */
class JiraUserData : Serializable
{
    @JvmField var accountId: String = ""
    @JvmField var displayName: String = ""
    @JvmField var emailAddress: String = ""
}
