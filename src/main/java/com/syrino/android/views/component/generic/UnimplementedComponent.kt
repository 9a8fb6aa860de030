/*
 * Placeholder component that shows a debug message and appears only when Config.isDebug is true.
 * An optional dismiss icon hides the component through its model. create builds the model from a
 * message and a dismiss flag.
 */
package com.syrino.android.views.component.generic

import android.view.View
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.generic.UnimplementedModel
import com.syrino.android.models.configs.Config
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.CustomTextView
import com.syrino.android.views.ui.IconView
import timber.log.Timber

class UnimplementedComponent(
  model: UnimplementedModel
) : BaseComponent<UnimplementedComponent, UnimplementedModel>(model) {

  override fun onInitializeLayout(view: View) {
    rootView.findViewById<IconView>(R.id.dismiss_icon)
      .setOnClickListener { onDismissClick() }
  }

  override fun onRenderLayout() {
    // In non-debug builds the whole component stays hidden whatever the model holds.
    rootView.visible(Config.isDebug)
  }

  override fun onPopulateView() {
    val dismissIcon = rootView.findViewById<IconView>(R.id.dismiss_icon)
    // Without allowDismiss the icon is hidden, but its click listener from onInitializeLayout is
    // still attached.
    dismissIcon.visible(model.allowDismiss)

    rootView.findViewById<CustomTextView>(R.id.debug_message)
      .setText(model.message)
  }

  override fun getLayoutResource(): Int = R.layout.component_unimplemented

  private fun onDismissClick() {
    Timber.d("Dismissing Component")
    // gone() returns the model, which is then marked dirty.
    model.gone()
      .markDirty()
  }

  companion object {
    /**
     * Defaults give an empty message with dismissing allowed.
     */
    fun create(message: String = "", allowDismiss: Boolean = true): UnimplementedComponent {
      val model = UnimplementedModel()
        .also {
          it.message = message
          it.allowDismiss = allowDismiss
        }
      return UnimplementedComponent(model)
    }
  }
}
