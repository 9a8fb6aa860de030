/*
 * Binds a ShotgunTitleModel to an avatar loaded from its URL and a title text. The layout needs no
 * per-render changes, so only populate writes to the views, and both are refreshed on every
 * populate.
 */
package com.syrino.android.views.component.generic

import android.view.View
import com.syrino.android.R
import com.syrino.android.models.component.generic.ShotgunTitleModel
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.AsyncCircularImageView
import com.syrino.android.views.ui.CustomTextView

/**
 * Shows a ShotgunTitleModel.
 */
class ShotgunTitleComponent(model: ShotgunTitleModel) : BaseComponent<ShotgunTitleComponent, ShotgunTitleModel>(model)
{
    override fun getLayoutResource(): Int = R.layout.component_shotgun_title

    override fun onInitializeLayout(view: View) = detachRootViewClickListener()

    override fun onRenderLayout() = Unit

    override fun onPopulateView()
    {
        rootView.findViewById<AsyncCircularImageView>(R.id.shotgun_avatar).load(model.avatarUrl)
        rootView.findViewById<CustomTextView>(R.id.shotgun_title).text = model.titleText
    }
}
