/*
 * Draws an icon that can carry a coachmark pulse, a spinner, or an indicator that shows either a
 * count or a plain mark. onRenderLayout colours the icon, spinner and indicator. onPopulateView
 * sets the image and chooses the indicator layout, and onShowSpinner applies the same visibility
 * rules while busy. A coachmark takes precedence over the indicator, and a count hides the icon
 * image.
 */
package com.syrino.android.views.component.subcomponent.title

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.syrino.android.R
import com.syrino.android.extensions.ColorPainter
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.getDrawable
import com.syrino.android.extensions.gone
import com.syrino.android.extensions.setLayoutParamsGravity
import com.syrino.android.extensions.setMargins
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.subcomponent.title.IconGutterModel
import com.syrino.android.models.utils.MNColor
import com.syrino.android.views.component.subcomponent.BaseSubComponent
import com.syrino.android.views.ui.IconView
import com.syrino.android.views.ui.IndicatorView
import com.syrino.android.views.ui.SpinnerView
import pl.bclogic.pulsator4droid.library.PulsatorLayout

class IconGutterItem(
  model: IconGutterModel
) : BaseSubComponent<IconGutterItem, IconGutterModel>(model) {
  override fun getLayoutResource() = R.layout.title_gutter_icon

  override fun onShowSpinner(busy: Boolean) {
    rootView.findViewById<SpinnerView>(R.id.icon_spinner).visible(busy)
    // With an indicator count, the count takes the icon's place, so the image stays hidden even
    // when not busy.
    rootView.findViewById<IconView>(R.id.icon_image).visible(!busy && !model.hasIndicatorCount())
    rootView.findViewById<PulsatorLayout>(R.id.icon_pulse)
      .visible(!busy && model.showCoachmark)
    rootView.findViewById<FrameLayout>(R.id.icon_indicator_container)
      .visible(!busy && model.indicatorShown && !model.showCoachmark)
  }

  override fun onRenderLayout() {
    ColorPainter.paintColor(rootView.findViewById<IconView>(R.id.icon_image), model.iconColor)
    rootView.findViewById<SpinnerView>(R.id.icon_spinner)
      .setColor(if (model.isIconColorLight) 0 else 1)
    rootView.findViewById<IndicatorView>(R.id.icon_indicator)
      .setThemeContext(themeContext)
  }

  override fun onPopulateView() {
    val newImageToSet = rootView.findViewById<IconView>(R.id.icon_image)
    newImageToSet.setImageResource(model.iconResId)
    newImageToSet.visible(!model.hasIndicatorCount())

    rootView.findViewById<PulsatorLayout>(R.id.icon_pulse).apply {
      visible(model.showCoachmark)
      if (model.showCoachmark) start() else stop()
    }

    // The indicator is drawn only when requested and no coachmark is showing; for example,
    // indicatorShown true with showCoachmark true falls to the else branch and hides the
    // container.
    if (model.indicatorShown && !model.showCoachmark) {
      rootView.findViewById<FrameLayout>(R.id.icon_indicator_container).visible()
      if (model.hasIndicatorCount()) {
        rootView.findViewById<IndicatorView>(R.id.icon_indicator).apply {
          setSize(0)
          setStyle(1)
          setCount(model.indicatorCount)
        }
        // For a count, the container is centred over the icon with no margins and a filled white
        // rounded background.
        rootView.findViewById<FrameLayout>(R.id.icon_indicator_container).apply {
          setLayoutParamsGravity(Gravity.CENTER)
          setMargins(0, 0, 0, 0)
          background = getDrawable(R.drawable.rounded_rectangle_2dp_fill)
          ColorPainter.paint(background, R.color.white)
        }
      } else {
        rootView.findViewById<IndicatorView>(R.id.icon_indicator).apply {
          setSize(2)
          setStyle(0)
          ColorPainter.paintColor(background, MNColor.white)
        }
        // Without a count, the container sits to the right and 8dp down, and its background is
        // cleared so a count background from an earlier populate does not linger.
        rootView.findViewById<FrameLayout>(R.id.icon_indicator_container).apply {
          setLayoutParamsGravity(Gravity.RIGHT)
          setMargins(0, getDp(R.dimen.pixel_8dp), 0, 0)
          background = null
        }
      }
    } else {
      rootView.findViewById<FrameLayout>(R.id.icon_indicator_container).gone()
    }
  }

  override fun onInitializeLayout(view: View) = Unit
}
