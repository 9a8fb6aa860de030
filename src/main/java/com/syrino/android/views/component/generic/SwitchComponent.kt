/*
 * Binds a SwitchModel to a layout holding both a switch and a text toggle button, and shows at
 * most one of them. Rendering applies tints, picks which control is visible and sets the title
 * style. Populating copies the title, the toggle texts and the checked state from the model. Taps
 * on either control reach onClick, which flips model.isToggled and signals the model. Title taps
 * signal separately through onTitleClick.
 */
package com.syrino.android.views.component.generic

import android.content.res.ColorStateList
import android.text.method.LinkMovementMethod
import android.view.View
import com.syrino.android.R
import com.syrino.android.databinding.ComponentSwitchBinding
import com.syrino.android.extensions.gone
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.generic.SwitchModel
import com.syrino.android.models.utils.MNColor
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.utils.ViewHelper

class SwitchComponent(
  model: SwitchModel
) : BaseComponent<SwitchComponent, SwitchModel>(model) {

  private val model = model
  /**
   * Bound from rootView on first access, so it must not be read before rootView exists.
   */
  private val binding by lazy { ComponentSwitchBinding.bind(rootView) }

  override fun onInitializeLayout(view: View) {
    detachRootViewClickListener()
    attachViewClickListener(binding.switchButton, binding.toggleButton)
    binding.text.setOnClickListenerNoDebounce { onTitleClick() }
  }

  override fun onRenderLayout() {
    binding.switchButton.thumbTintList = createThumbTintList()
    binding.switchButton.trackTintList = createTrackTintList()

    // Branch order matters: hideToggle wins even when toggle text exists, and then both controls
    // are hidden.
    when {
      model.hideToggle -> {
        binding.switchButton.gone()
        binding.toggleButton.gone()
      }
      model.hasToggleText() -> {
        binding.switchButton.gone()
        binding.toggleButton.visible()
      }
      else -> {
        binding.toggleButton.gone()
        binding.switchButton.visible()
      }
    }

    // Any titleStyle outside 0 to 3 leaves the text appearance as it was.
    when (model.titleStyle) {
      0 -> binding.text.setTextAppearance(R.style.TextStyle4_Grey5_Regular)
      1 -> binding.text.setTextAppearance(R.style.TextStyle3_Grey1_Bold)
      2 -> binding.text.setTextAppearance(R.style.TextStyle2_Grey1_Bold)
      3 -> binding.text.setTextAppearance(R.style.TextStyle2_White_Bold)
    }

  }

  override fun onPopulateView() {
    binding.text.text = model.title

    // When there is no toggle text, the toggle button keeps whatever on and off texts it had
    // before.
    when {
      model.hasToggleText() -> {
        binding.toggleButton.onText = model.toggledOnText
        binding.toggleButton.offText = model.toggledOffText
      }
    }

    // Both controls get the state, so whichever one is visible matches the model.
    binding.switchButton.isChecked = model.isToggled
    binding.toggleButton.isToggle = model.isToggled

    when {
      model.hasClickableLinks() -> binding.text.movementMethod = LinkMovementMethod.getInstance()
    }
  }

  override fun onShowSpinner(busy: Boolean) {
    super.onShowSpinner(busy)

    binding.spinner.visible(busy)
    binding.text.visible(!busy)

    // If busy is false and hideToggle is true, the active control stays hidden. When busy, the
    // title and the control make way for the spinner.
    val button = if(model.hasToggleText())binding.toggleButton else binding.switchButton
    button.visible(!busy && !model.hideToggle)
  }


  override fun getLayoutResource(): Int = R.layout.component_switch

  /**
   * The model is updated before the signal, so listeners see the new value. The views themselves
   * are not repopulated here.
   */
  override fun onClick() {
    model.isToggled = !model.isToggled
    model.signalToggleClick()
  }

  fun getToggleXOnScreen(): Int {
    // Int.MIN_VALUE marks "no position yet" until the layout is initialized.
    if (!isLayoutInitialized) return Int.MIN_VALUE
    return ViewHelper.getViewXOnScreen(binding.switchLayout)
  }

  fun getToggleXCenterOnScreen(): Int {
    if (!isLayoutInitialized) return Int.MIN_VALUE
    return ViewHelper.getViewXCenterOnScreen(binding.switchLayout)
  }

  /**
   * The thumb stays white whether checked or not. Only the track changes colour: color_5 when
   * checked, grey_5 when not.
   */
  private fun createThumbTintList(): ColorStateList {
    val colors = intArrayOf(
      MNColor.white,
      MNColor.white
    )
    return ColorStateList(checkedStates, colors)
  }

  private fun createTrackTintList(): ColorStateList {
    val colors = intArrayOf(
      MNColor.color_5,
      MNColor.grey_5
    )
    return ColorStateList(checkedStates, colors)
  }

  private fun onTitleClick() {
    model.signalTitleClick()
  }

  companion object {
    // Checked first, then unchecked; tint color arrays follow this order
    private val checkedStates = arrayOf(
      intArrayOf(android.R.attr.state_checked),
      intArrayOf(-android.R.attr.state_checked)
    )
  }
}
