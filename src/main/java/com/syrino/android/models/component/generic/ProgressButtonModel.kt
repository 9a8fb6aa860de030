package com.syrino.android.models.component.generic

import androidx.annotation.DrawableRes
import com.syrino.android.R
import com.syrino.android.models.component.BaseComponentModel

/**
 * A wide button with an image, a title and subtitle, a progress bar and a right icon (a course's
 * "continue where you left off" button).
 */
class ProgressButtonModel : BaseComponentModel<ProgressButtonModel>()
{
    var imageUrl: String = ""
        private set
    var title: String = ""
        private set
    var subTitle: String = ""
        private set
    /** 0 to 100; below 0 shows no progress. */
    var progress: Int = -1
        private set
    var hasVideoIcon: Boolean = false
        private set
    @DrawableRes var rightIconResId: Int = 0
        private set

    fun hasImage(): Boolean = imageUrl.isNotBlank()

    fun hasSubTitle(): Boolean = subTitle.isNotBlank()

    fun hasProgress(): Boolean = progress >= 0

    fun hasRightIcon(): Boolean = rightIconResId != 0

    fun setImageUrl(url: String?): ProgressButtonModel = apply { imageUrl = url ?: "" }

    fun setTitle(text: String?): ProgressButtonModel = apply { title = text ?: "" }

    fun setSubTitle(text: String?): ProgressButtonModel = apply { subTitle = text ?: "" }

    fun setProgress(value: Int): ProgressButtonModel = apply { progress = value }

    fun setHasVideoIcon(value: Boolean): ProgressButtonModel = apply { hasVideoIcon = value }

    fun setRightIconArrow(): ProgressButtonModel = apply { rightIconResId = R.drawable.chevron_right_24 }

    fun clearRightIcon(): ProgressButtonModel = apply { rightIconResId = 0 }
}
