package com.syrino.android.models.component.generic

import androidx.annotation.ColorInt
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.Community
import com.syrino.android.models.json.data.ThemeData

/**
 * A row of a left, an optional center and a right component. The column width says how the row
 * is shared: 0 each column as wide as its content, 1 equal columns, above 1 the left column takes
 * the free width.
 */
class SplitContainerModel : BaseComponentModel<SplitContainerModel>()
{
    var columnWidth: Int = 1
        private set
    var style: Int = 0
        private set
    /** In pixels; 0 wraps the content. */
    var height: Int = 0
        private set
    var internalPadding: Int = 0
        private set
    var showDivider: Boolean = false
        private set
    var dividerVerticalMargin: Int = 0
    @ColorInt var backgroundColor: Int? = null
        private set
    @ColorInt var customRightComponentBgColor: Int? = null
        private set

    fun setColumnWidth(value: Int): SplitContainerModel = apply { columnWidth = value }

    fun setStyle(value: Int): SplitContainerModel = apply { style = value }

    fun setHeight(px: Int): SplitContainerModel = apply { height = px }

    fun setInternalPadding(px: Int): SplitContainerModel = apply { internalPadding = px }

    fun setShowDivider(show: Boolean): SplitContainerModel = apply { showDivider = show }

    fun setBackgroundGrey8(): SplitContainerModel = apply { backgroundColor = getColor(R.color.grey_8) }

    /** The theme's button colour, the current network's without a theme. */
    fun setBackgroundFromTheme(theme: ThemeData?): SplitContainerModel =
        apply { backgroundColor = (theme ?: Community.current().theme).buttonColor }

    fun setCustomRightComponentBgColor(@ColorInt color: Int): SplitContainerModel =
        apply { customRightComponentBgColor = color }

    fun clearCustomRightComponentBgColor(): SplitContainerModel = apply { customRightComponentBgColor = null }
}
