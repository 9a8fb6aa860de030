/*
 * Shows a card that holds nothing but an UnimplementedComponent, whose message names the card
 * model. Setup builds that component once, and each populate swaps it back in as the container's
 * only child.
 */
package com.syrino.android.views.component.composite.feed

import com.syrino.android.extensions.layoutInflater
import com.syrino.android.models.component.content.feed.UnimplementedCardModel
import com.syrino.android.views.component.generic.UnimplementedComponent

class UnimplementedCardComposite(model: UnimplementedCardModel) :
        PostCardComposite<UnimplementedCardComposite, UnimplementedCardModel>(model)
{
    private lateinit var unimplementedComponent: UnimplementedComponent

    override fun onSetupComponents() {
        super.onSetupComponents()
        val inflater = rootView.layoutInflater

        createAndAddContainer()

        // The message is fixed at setup from model.cardModel's string form.
        unimplementedComponent = UnimplementedComponent.create(buildUnknownCardMessage())
        unimplementedComponent.createView(inflater)
    }

    override fun onPopulateView() {
        with(containerComponent) {
            // Clearing first stops repeated populate calls from adding the component twice.
            clearChildren()
            addChild(unimplementedComponent)
        }
    }

    private fun buildUnknownCardMessage(): String {
        return "Unknown Card Model: " + model.cardModel
    }

    override fun onRenderLayout() {}
}
