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
  /**
   * Bound lazily because rootView exists only after the layout is inflated, so first access must
   * come after that.
   */
  val b: TitleGutterAvatarBinding by lazy { TitleGutterAvatarBinding.bind(rootView) }

  override fun getLayoutResource(): Int = R.layout.title_gutter_avatar

  override fun onShowSpinner(busy: Boolean) {
    b.avatarSpinner.visible(busy)
    b.avatarImages.visible(!busy)
    // After the spinner hides, the pulse returns only when the coachmark is on, matching
    // onPopulateView.
    b.avatarPulse.visible(!busy && model.showCoachmark)
  }

  override fun onInitializeLayout(view: View) {
    b.avatarImages.apply {
      setSize(R.dimen.pixel_32dp)
      setSpacing(1)
    }
  }

  override fun onPopulateView() {
    b.avatarImages.setAvatars(model.avatars)
    b.avatarPulse.apply {
      visible(model.showCoachmark)
      // Start and stop follow visibility so a hidden pulse does not keep animating.
      if (model.showCoachmark) start() else stop()
    }
  }

  override fun onRenderLayout() = Unit
}
