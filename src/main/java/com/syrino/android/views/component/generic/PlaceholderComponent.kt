package com.syrino.android.views.component.generic

import android.view.View
import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.models.component.generic.PlaceholderModel
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.SpinnerView

/**
 * A centred spinner holding a place while content loads.
 */
class PlaceholderComponent(model: PlaceholderModel) : BaseComponent<PlaceholderComponent, PlaceholderModel>(model)
{
    override fun getLayoutResource(): Int = R.layout.component_placeholder

    override fun onInitializeLayout(view: View) = detachRootViewClickListener()

    override fun onRenderLayout()
    {
        rootView.minimumHeight = getDp(if (model.tall) R.dimen.pixel_180dp else R.dimen.pixel_64dp)
        rootView.findViewById<SpinnerView>(R.id.spinner).setColor(if (model.lightSpinner) 0 else 1)
    }

    override fun onPopulateView() = Unit

    companion object
    {
        @JvmStatic
        fun darkSpinnerPlaceholder() = PlaceholderComponent(PlaceholderModel(lightSpinner = false, tall = false))

        @JvmStatic
        fun darkSpinnerTallPlaceholder() = PlaceholderComponent(PlaceholderModel(lightSpinner = false, tall = true))

        @JvmStatic
        fun whiteSpinnerTallPlaceholder() = PlaceholderComponent(PlaceholderModel(lightSpinner = true, tall = true))
    }
}
