/*
 * Sizes and colours one view as a divider between components: render paints the model's colour,
 * then gives the view either a weighted share of a LinearLayout's free height or a fixed pixel
 * height, depending on the parent's layout params. The companion factories build common gaps and
 * one-pixel lines from dimension and colour resources.
 */
package com.syrino.android.views.component.generic

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.getDp
import com.syrino.android.models.component.generic.DividerModel
import com.syrino.android.views.component.BaseComponent

/**
 * A gap (transparent) or a line (colored) between components.
 */
class DividerComponent(model: DividerModel) : BaseComponent<DividerComponent, DividerModel>(model)
{
    override fun getLayoutResource(): Int = R.layout.component_divider

    override fun onInitializeLayout(view: View) = Unit

    override fun onRenderLayout()
    {
        rootView.setBackgroundColor(model.color)
        val params = rootView.layoutParams
        // A positive weight only works in a LinearLayout, and height 0 lets the weight alone
        // decide the size, so weight 1 with no other weighted siblings takes all of the column's
        // free height.
        if (params is LinearLayout.LayoutParams && model.weight > 0f)
        {
            params.height = 0
            params.weight = model.weight
        }
        else if (params != null)
        {
            params.height = model.height
            // Clears any weight left from an earlier render, which would otherwise keep stretching
            // this fixed-height divider.
            if (params is LinearLayout.LayoutParams) params.weight = 0f
        }
        else
        {
            rootView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, model.height)
        }
        // The params are changed in place, so a new layout pass has to be asked for.
        rootView.requestLayout()
    }

    override fun onPopulateView() = Unit

    companion object
    {
        @JvmStatic
        fun spaceDivider(heightPx: Int) = DividerComponent(DividerModel().setHeight(heightPx))

        @JvmStatic
        fun spaceDivider10dp() = spaceDivider(getDp(R.dimen.pixel_10dp))

        @JvmStatic
        fun spaceDivider20dp() = spaceDivider(getDp(R.dimen.pixel_20dp))

        @JvmStatic
        fun spaceDivider40dp() = spaceDivider(getDp(R.dimen.pixel_40dp))

        /** Takes all the free height of its column. */
        @JvmStatic
        fun spaceDividerFullWeight() = DividerComponent(DividerModel().setWeight(1f))

        @JvmStatic
        fun lineDividerLightBgFull() = DividerComponent(DividerModel().setHeight(1).setColor(getColor(R.color.grey_7)))

        @JvmStatic
        fun lineDividerDarkBgFull() = DividerComponent(DividerModel().setHeight(1).setColor(getColor(R.color.white_alpha15)))
    }
}
