/*
 * Shows the model's text in its colour and toggles a pulsing coachmark next to it.
 */
package com.syrino.android.views.component.subcomponent.title

import android.view.View
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.subcomponent.title.TextGutterModel
import com.syrino.android.views.component.subcomponent.BaseSubComponent
import com.syrino.android.views.ui.CustomTextView
import pl.bclogic.pulsator4droid.library.PulsatorLayout

class TextGutterItem(
  model: TextGutterModel
) : BaseSubComponent<TextGutterItem, TextGutterModel>(model) {
  override fun getLayoutResource(): Int = R.layout.title_gutter_text

  override fun onInitializeLayout(view: View) = Unit

  override fun onRenderLayout() = Unit

  override fun onPopulateView() {
    // Without text the view is not written, so any text set by an earlier populate stays in place.
    if (model.hasText()) {
      rootView.findViewById<CustomTextView>(R.id.title_text).apply {
        text = model.text
        setTextColor(model.textColor)
      }
    }

    rootView.findViewById<PulsatorLayout>(R.id.text_pulse).apply {
      visible(model.showCoachmark)
      // Stopping the pulse when no coachmark is wanted ends the animation instead of only hiding
      // it.
      if (model.showCoachmark) start() else stop()
    }
  }
}
