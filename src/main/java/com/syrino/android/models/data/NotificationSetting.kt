package com.syrino.android.models.data

/**
 * An immutable holder for one notification setting: its id, label, description and a boolean flag.
 */
class NotificationSetting(
        val id: String,
        val label: String,
        val description: String,
        val flag: Boolean)
