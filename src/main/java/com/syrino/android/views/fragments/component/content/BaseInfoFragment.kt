package com.syrino.android.views.fragments.component.content

import androidx.annotation.StringRes
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.generic.ContainerModel
import com.syrino.android.views.component.generic.ContainerComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.fragments.component.DynamicComponentFragment

/**
 * An information screen (about a space, a topic, a plan): a scrolling header, then titled cards.
 * Its lite version (argument "lite_version") shows the header only. T is the screen's own type.
 */
abstract class BaseInfoFragment<T : BaseInfoFragment<T>> : DynamicComponentFragment()
{
    fun isLiteVersion(): Boolean = getArgumentSafe(ARGUMENT_LITE_VERSION, false)

    /** A white card under a title, added to the body; rows go into it with addChild. */
    fun addCardedComponent(title: String): ContainerComponent
    {
        val card = ContainerComponent(ContainerModel().setWhiteColor()).setStyle(ContainerComponent.Style.BOX)
        card.addChild(TextComponent.create(title, 2162976).withLeftMarginRes(R.dimen.pixel_20dp))
        addBodyComponent(card)
        return card
    }

    fun addCardedComponent(@StringRes title: Int): ContainerComponent = addCardedComponent(title.getString())

    companion object
    {
        const val ARGUMENT_LITE_VERSION = "lite_version"
    }
}
