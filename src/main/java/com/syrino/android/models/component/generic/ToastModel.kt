package com.syrino.android.models.component.generic

import androidx.annotation.ColorInt
import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.presenters.callbacks.MNCallback

/**
 * A toast's text (HTML links in it are followed through the link handler) and colors.
 */
class ToastModel : BaseComponentModel<ToastModel>()
{
    var text: String = ""
    @ColorInt var textColor: Int = 0
    @ColorInt var backgroundColor: Int = 0

    private var onLinkClicked: MNBiConsumer<ToastModel, String>? = null

    fun setOnLinkClicked(handler: MNBiConsumer<ToastModel, String>): ToastModel = apply { onLinkClicked = handler }

    fun signalLinkClick(link: String) = MNCallback.safeInvoke(onLinkClicked, this, link)
}
