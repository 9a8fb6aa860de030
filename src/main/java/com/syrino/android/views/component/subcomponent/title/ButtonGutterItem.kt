/*
 * Renders a ButtonView with the model's text and style, plus an optional pulsing coachmark around
 * it. Busy state goes to the button's own spinner rather than swapping views. The style is applied
 * in onRenderLayout with the theme context, while the text and pulse are set in onPopulateView.
 */
package com.syrino.android.views.component.subcomponent.title

import android.view.View
import com.syrino.android.R
import com.syrino.android.databinding.TitleGutterButtonBinding
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.subcomponent.title.ButtonGutterModel
import com.syrino.android.views.component.subcomponent.BaseSubComponent
import com.syrino.android.views.ui.ButtonView
import pl.bclogic.pulsator4droid.library.PulsatorLayout

class ButtonGutterItem(
  model: ButtonGutterModel
) : BaseSubComponent<ButtonGutterItem, ButtonGutterModel>(model) {
  private val binding: TitleGutterButtonBinding by lazy { TitleGutterButtonBinding.bind(rootView) }

  override fun getLayoutResource(): Int = R.layout.title_gutter_button

  override fun onInitializeLayout(view: View) = Unit

  override fun onShowSpinner(busy: Boolean) {
    binding.button.showSpinner(busy)
  }

  override fun onRenderLayout() {
    binding.button.apply {
      setSize(0)
      setButtonFromStyle(model.style, getThemeContext())
    }
  }

  override fun onPopulateView() {
    rootView.findViewById<ButtonView>(R.id.button).apply {
      text = model.text
    }
    rootView.findViewById<PulsatorLayout>(R.id.button_pulse).apply {
      visible(model.showCoachmark)
      // The pulse animation is stopped whenever no coachmark is wanted, not just hidden.
      if (model.showCoachmark) start() else stop()
    }
  }
}
