package com.syrino.android.views.component.specialized

import android.view.View
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.specialized.LegacyCheerBarModel
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.ui.IconView

/**
 * The detail card's cheer button and count. A tap toggles the cheer through the card model and
 * redraws when the request is done.
 */
class LegacyCheerBarComponent(model: LegacyCheerBarModel) : BaseComponent<LegacyCheerBarComponent, LegacyCheerBarModel>(model)
{
    private var cheerInProgress = false

    override fun getLayoutResource() = R.layout.component_legacy_cheer_bar

    override fun onInitializeLayout(view: View)
    {
        view.findViewById<IconView>(R.id.cheer_button).setOnClickListener { onCheerClicked() }
    }

    private fun onCheerClicked()
    {
        if (cheerInProgress) return
        cheerInProgress = true
        model.cardModel.toggleCheer(FragmentNavigator.getCurrentFragment()) {
            cheerInProgress = false
            onPopulateView()
        }
    }

    override fun onRenderLayout()
    {
        // On a card drawn on its space's colour (a poll's, contrast style 2) the count takes the theme's text colour.
        if (model.cardModel.contrastStyle == 2)
            rootView.findViewById<TextView>(R.id.cheer_count_textview).setTextColor(model.cardModel.contextTheme.textOnButtonColor)
    }

    override fun onPopulateView()
    {
        // Event cards cannot be cheered.
        rootView.visible(model.cardModel.cheeringEnabled)
        rootView.findViewById<IconView>(R.id.cheer_button)
            .setImageResource(if (model.hasCheered()) R.drawable.cheer_fill_24 else R.drawable.cheer_24)
        rootView.findViewById<TextView>(R.id.cheer_count_textview).text =
            rootView.resources.getQuantityString(R.plurals.x_cheers_template, model.cheerCount, model.cheerCount)
    }
}
