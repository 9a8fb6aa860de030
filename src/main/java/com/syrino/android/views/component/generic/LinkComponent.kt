package com.syrino.android.views.component.generic

import android.view.View
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.generic.LinkModel
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.AsyncCircularImageView
import com.syrino.android.views.ui.CustomTextView
import com.syrino.android.views.ui.IconView
import com.syrino.android.views.ui.SpinnerView

/**
 * Shows a LinkModel; the right icon gives way to a spinner while the model is busy.
 */
class LinkComponent(model: LinkModel) : BaseComponent<LinkComponent, LinkModel>(model)
{
    override fun getLayoutResource(): Int = R.layout.component_link

    override fun onInitializeLayout(view: View) = Unit

    override fun onRenderLayout()
    {
        val theme = themeContext
        if (theme != null) rootView.findViewById<IconView>(R.id.link_left_icon).setColorFilter(theme.buttonColor)
    }

    override fun onPopulateView()
    {
        rootView.findViewById<CustomTextView>(R.id.link_title).text = model.title
        rootView.findViewById<CustomTextView>(R.id.link_subtitle).apply {
            visible(model.subtitle.isNotEmpty())
            text = model.subtitle
        }
        rootView.findViewById<IconView>(R.id.link_left_icon).apply {
            visible(model.leftIconResId != 0)
            if (model.leftIconResId != 0) setImageResource(model.leftIconResId)
        }
        rootView.findViewById<AsyncCircularImageView>(R.id.link_left_avatar).apply {
            visible(model.leftAvatarUrl.isNotEmpty())
            load(model.leftAvatarUrl)
        }
        rootView.findViewById<IconView>(R.id.link_right_icon).apply {
            visible(model.rightIconResId != 0 && !model.isBusy)
            if (model.rightIconResId != 0) setImageResource(model.rightIconResId)
        }
        rootView.findViewById<SpinnerView>(R.id.link_spinner).visible(model.isBusy)
    }

    override fun onShowSpinner(busy: Boolean)
    {
        rootView.findViewById<SpinnerView>(R.id.link_spinner).visible(busy)
        rootView.findViewById<IconView>(R.id.link_right_icon).visible(!busy && model.rightIconResId != 0)
    }
}
