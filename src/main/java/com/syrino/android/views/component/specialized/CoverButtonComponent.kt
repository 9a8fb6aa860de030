package com.syrino.android.views.component.specialized

import android.view.View
import com.syrino.android.R
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.views.component.BaseComponent

/**
 * The profile editor's button for changing the cover photo; the screen sets its click listener.
 */
class CoverButtonComponent : BaseComponent<CoverButtonComponent, ButtonModel>(ButtonModel())
{
    override fun getLayoutResource() = R.layout.component_cover_button

    override fun onInitializeLayout(view: View) {}

    override fun onRenderLayout() {}

    override fun onPopulateView() {}
}
