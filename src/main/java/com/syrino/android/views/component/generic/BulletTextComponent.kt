/*
 * Shows a model's text in a bullet layout. onRenderLayout pads the start of the text by spacingDp
 * converted to pixels, and onPopulateView sets the text. createTextBullet builds the text model
 * and sets the spacing in one step.
 */
package com.syrino.android.views.component.generic

import android.view.View
import com.syrino.android.R
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.CustomTextView

/**
 * A line of text after a bullet, the text set off from the bullet by spacingDp.
 */
class BulletTextComponent(model: TextModel) : BaseComponent<BulletTextComponent, TextModel>(model)
{
    /**
     * In density-independent units. It stays 4 unless set through createTextBullet.
     */
    private var spacingDp = 4

    override fun getLayoutResource(): Int = R.layout.component_bullet_text

    /**
     * Removes the root view's click listener, so the bullet line does not react to taps.
     */
    override fun onInitializeLayout(view: View) = detachRootViewClickListener()

    override fun onRenderLayout()
    {
        // The conversion truncates: 4dp at density 2.625 is 10.5, which becomes 10 pixels.
        val spacing = (spacingDp * rootView.resources.displayMetrics.density).toInt()
        // Relative padding, so the gap moves to the other side in right-to-left layouts.
        rootView.findViewById<CustomTextView>(R.id.bullet_text).setPaddingRelative(spacing, 0, 0, 0)
    }

    override fun onPopulateView()
    {
        rootView.findViewById<CustomTextView>(R.id.bullet_text).text = model.text
    }

    companion object
    {
        @JvmStatic
        fun createTextBullet(text: String, spacingDp: Int): BulletTextComponent =
            BulletTextComponent(TextModel().setText(text)).apply { this.spacingDp = spacingDp }
    }
}
