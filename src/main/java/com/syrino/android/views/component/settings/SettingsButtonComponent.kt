/*
 * Shows a settings row with a label, a stack of avatars, an optional badge and a chevron that
 * swaps with a spinner. It owns a nested StackedAvatarComponent, created once at layout time and
 * attached to a placeholder view. Each populate pass refills that child's model from this model
 * and asks it to redraw. Render only dims the row when the model is disabled.
 */
package com.syrino.android.views.component.settings

import android.view.View
import android.widget.ProgressBar
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.content.shared.StackedAvatarModel
import com.syrino.android.models.component.settings.SettingsButtonModel
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.content.shared.StackedAvatarComponent
import com.syrino.android.views.ui.BadgeView
import com.syrino.android.views.ui.CustomTextView

/**
 * Shows a SettingsButtonModel as a tappable row; a spinner replaces the chevron while it is busy.
 */
class SettingsButtonComponent(model: SettingsButtonModel) : BaseComponent<SettingsButtonComponent, SettingsButtonModel>(model)
{
    /**
     * Set in onInitializeLayout. Populating before layout throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var avatars: StackedAvatarComponent

    override fun getLayoutResource(): Int = R.layout.component_settings_button

    override fun onInitializeLayout(view: View)
    {
        avatars = StackedAvatarComponent(StackedAvatarModel().setSize(R.dimen.pixel_24dp))
            .setSkipAttachingClickListeners(true) as StackedAvatarComponent
        avatars.attachRootView(view.findViewById(R.id.avatar_stack))
    }

    override fun onRenderLayout()
    {
        rootView.alpha = if (model.isEnabled) 1f else 0.4f
    }

    override fun onPopulateView()
    {
        rootView.findViewById<CustomTextView>(R.id.settings_label).apply {
            text = model.label
            maxLines = model.labelMaxLines
        }
        // The child's list is cleared first so repeated populates do not keep avatars from earlier
        // passes.
        avatars.model.avatars.clear()
        model.avatars.forEach { avatars.model.addAvatar(it, 0) }
        // The stack is hidden when empty, but the child is still rendered and populated.
        avatars.rootView.visible(model.avatars.isNotEmpty())
        avatars.renderAndPopulate()
        val badge = model.badge
        rootView.findViewById<BadgeView>(R.id.settings_badge).apply {
            visible(badge != null)
            if (badge != null) setBadgeModel(badge)
        }
    }

    override fun onShowSpinner(busy: Boolean)
    {
        // The spinner and the chevron are exclusive: exactly one of them is visible.
        rootView.findViewById<ProgressBar>(R.id.settings_spinner).visible(busy)
        rootView.findViewById<View>(R.id.settings_chevron).visible(!busy)
    }
}
