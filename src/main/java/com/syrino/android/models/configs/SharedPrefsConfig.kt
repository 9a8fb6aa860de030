/*
 * Names the SharedPreferences keys the app uses, grouped by purpose. Most are fixed constants. The
 * rest are built on every read from the current community id or a string resource, so one stored
 * value is kept per community or per sender id.
 */
package com.syrino.android.models.configs

import com.syrino.android.R
import com.syrino.android.models.data.Community
import com.syrino.android.models.utils.StringUtil

class SharedPrefsConfig
{
    companion object
    {
        //Tokens
        const val PREF_APP_TOKEN = "pref_app_token"
        const val PREF_USER_TOKEN = "pref_user_token_v2"
        const val PREF_UUID = "pref_uuid"

        //State
        const val PREF_USER_DATA = "pref_user_data_v3"
        const val PREF_CURRENT_COMMUNITY_ID = "pref_current_community_id"
        @JvmStatic
        val sentFCMTokenKey get() ="pref_sent_fcm_token_${StringUtil.getString(R.string.fcm_sender_id)}"
        const val PREF_MAINTENANCE_URL = "pref_maintenance_url"

        //Bools
        const val PREF_SHOWED_NEW_COMMUNITY_ALERT = "pref_showed_new_community_alert"
        const val PREF_BUG_REPORTERS = "pref_bug_reporters"
        const val PREF_AUTOPLAY_FACE_EXPLORER = "pref_autoplay_faceexplorer"
        const val PREF_ENABLE_PULSE_ANIMATION = "pref_enable_pulse_animation"
        @JvmStatic
        val cachedFeedKey get() ="pref_cached_feed${ Community.current().id }"
        @JvmStatic
        val cachedFeedKeyTimestamp get() ="pref_cached_feed_timestamp${ Community.current().id }"
        const val PREF_SHOWED_VISIBILITY_CONTEXT_TOOLTIP = "pref_showed_visibility_context_tooltip"

        //Compose
        const val PREF_MUTE_POST_WARNING = "pref_mute_post_warning"
        const val PREF_DRAFT_POST = "pref_draft_post"
        const val PREF_DRAFT_QUESTION = "pref_draft_question"

        //User Data
        const val PREF_LOCATION = "pref_location"
        const val PREF_UTM = "pref_utm"

        //Jira
        const val PREF_JIRA_USER = "pref_jira_user"
        const val PREF_JIRA_USER_FRIENDLY = "pref_jira_user_friendly"
        const val PREF_BUG_REPORT_EMAIL = "pref_bug_email"

        //region Key Generators

        @JvmStatic
        @JvmOverloads
        fun getLastPastDueReminderTimestampKey( networkId : Long = Community.current().id ) : String =
            "pref_last_past_due_reminder_timestamp_$networkId"

        //endregion
    }
}
