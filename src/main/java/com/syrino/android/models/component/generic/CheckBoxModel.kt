/*
 * Holds a check box's checked state and its label, set either as plain text or as HTML parsed into
 * styled text. isChecked is open to direct writes, while the label and the hyperlink flag change
 * only through the setters.
 */
package com.syrino.android.models.component.generic

import android.text.Html
import androidx.annotation.StringRes
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.BaseComponentModel

/**
 * A check box's state and its label, plain or HTML (links followed when hyperlinks are on).
 */
class CheckBoxModel : BaseComponentModel<CheckBoxModel>()
{
    var isChecked: Boolean = false
    var text: CharSequence = ""
        private set
    var supportHyperlinks: Boolean = false
        private set

    fun setText(value: String?): CheckBoxModel = apply { text = value ?: "" }

    fun setText(@StringRes res: Int): CheckBoxModel = setText(getString(res))

    fun setTextAsHtml(html: String?, supportHyperlinks: Boolean): CheckBoxModel = apply {
        // A null HTML string parses as empty text.
        text = Html.fromHtml(html ?: "", Html.FROM_HTML_MODE_COMPACT)
        this.supportHyperlinks = supportHyperlinks
    }

    fun setSupportHyperlinks(support: Boolean): CheckBoxModel = apply { supportHyperlinks = support }
}
