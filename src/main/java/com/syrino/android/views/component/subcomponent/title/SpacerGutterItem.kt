/*
 * Produces a blank View used as a horizontal gap among sibling sub-components, with its width
 * taken from the model.
 */
package com.syrino.android.views.component.subcomponent.title

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syrino.android.models.component.subcomponent.title.SpacerGutterModel
import com.syrino.android.views.component.subcomponent.BaseSubComponent

class SpacerGutterItem(
  model: SpacerGutterModel
) : BaseSubComponent<SpacerGutterItem, SpacerGutterModel>(model) {
  override fun getLayoutResource(): Int = 0

  /**
   * Starts at 0 by 0, so it takes no space until render applies the width. The height stays 0.
   */
  override fun inflateRootView(inflater: LayoutInflater, parent: ViewGroup?): View =
    View(inflater.context).apply { layoutParams = ViewGroup.MarginLayoutParams(0, 0) }

  override fun onInitializeLayout(view: View) = Unit

  override fun onRenderLayout() {
    // The params are changed and assigned back so the view requests a new layout with the model's
    // width.
    rootView.layoutParams = rootView.layoutParams.apply { width = model.width }
  }

  override fun onPopulateView() = Unit
}
