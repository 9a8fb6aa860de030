/*
 * Shows the model's avatars in the title_gutter_avatar layout, with a spinner while busy and a
 * pulsing coachmark when the model asks for one. The binding is bound lazily from rootView, so it
 * must only be read after that view exists.
 */
package com.syrino.android.views.component.subcomponent.title

import android.view.View
import com.syrino.android.R
import com.syrino.android.databinding.TitleGutterAvatarBinding
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.subcomponent.title.AvatarGutterModel
import com.syrino.android.views.component.subcomponent.BaseSubComponent

class AvatarGutterItem(
  model: AvatarGutterModel
) : BaseSubComponent<AvatarGutterItem, AvatarGutterModel>(model) {
  val binding: TitleGutterAvatarBinding by lazy { TitleGutterAvatarBinding.bind(rootView) }

  override fun getLayoutResource(): Int = R.layout.title_gutter_avatar

  override fun onShowSpinner(busy: Boolean) {
    binding.avatarSpinner.visible(busy)
    binding.avatarImages.visible(!busy)
    // While busy, the pulse is hidden even if a coachmark is wanted.
    binding.avatarPulse.visible(!busy && model.showCoachmark)
  }

  override fun onInitializeLayout(view: View) {
    binding.avatarImages.apply {
      setSize(R.dimen.pixel_32dp)
      setSpacing(1)
    }
  }

  override fun onPopulateView() {
    binding.avatarImages.setAvatars(model.avatars)
    binding.avatarPulse.apply {
      visible(model.showCoachmark)
      if (model.showCoachmark) start() else stop()
    }
  }

  override fun onRenderLayout() = Unit
}
