package com.syrino.android.models.json.data.webui

import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.json.data.JsonData

/**
 * A change to the web page's header button: its text, its icon (an app drawable's name) and
 * whether it is enabled. Each part is changed only when the page sends it.
 */
class JSHeaderButtonData : JsonData
{
    @JvmField var text: String? = null
    @JvmField var icon: String? = null
    @JvmField var enabled: Boolean? = null

    val iconResource: Int
        get()
        {
            val context = MBApplication.getContext()
            return if (icon.isNullOrBlank()) 0
                   else context.resources.getIdentifier(icon, "drawable", context.packageName)
        }

    val isEnabled: Boolean
        get() = enabled ?: true

    fun hasTextUpdate(): Boolean = !text.isNullOrBlank()

    fun hasIconUpdate(): Boolean = iconResource != 0

    fun hasEnabledUpdate(): Boolean = enabled != null

    override val isEmpty: Boolean
        get() = !hasTextUpdate() && !hasIconUpdate() && !hasEnabledUpdate()
}
