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
    /** In pixels; 0 leaves the height to the style and the model. */
    var customHeight = 0
    private var style = 0

    override fun getLayoutResource(): Int = R.layout.component_placeholder

    override fun onInitializeLayout(view: View) = detachRootViewClickListener()

    override fun onRenderLayout()
    {
        // A styled placeholder (one standing in for content of unknown height) takes the tall height.
        rootView.minimumHeight = if (customHeight > 0) customHeight
                                 else getDp(if (model.tall || style != 0) R.dimen.pixel_180dp else R.dimen.pixel_64dp)
        rootView.findViewById<SpinnerView>(R.id.spinner).setColor(if (model.lightSpinner) 0 else 1)
    }

    override fun onPopulateView() = Unit

    fun setStyle(style: Int): PlaceholderComponent = apply { this.style = style }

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
