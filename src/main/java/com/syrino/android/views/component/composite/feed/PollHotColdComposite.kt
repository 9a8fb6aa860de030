/*
 * Poll card whose widget is a hot/cold game. The game component is created once and inflated
 * against the container, then on every populate gets a vote listener and data from the card model.
 * Votes go to the base class's onVoteSubmitted. Unlike the other two poll types, no layout weight
 * is set here.
 */
package com.syrino.android.views.component.composite.feed

import com.syrino.android.models.component.content.feed.PollHotColdCompositeModel
import com.syrino.android.models.component.content.feed.PollHotColdModel
import com.syrino.android.models.json.data.ChoiceData
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.content.feed.PollHotColdComponent
import com.syrino.android.views.component.generic.ContainerComponent

class PollHotColdComposite(model: PollHotColdCompositeModel) : PollComposite(model)
{
    override fun createPollComponent(container: ContainerComponent): BaseComponent<*, *>
    {
        val hotColdGame = PollHotColdComponent(PollHotColdModel())
        hotColdGame.createView(container.inflater, container.container)
        return hotColdGame
    }


    override fun renderPollComponent(component: BaseComponent<*, *>)
    {
        // If the component is not a hot/cold game, it is hidden rather than rendered.
        if (component !is PollHotColdComponent)
        {
            component.model.gone()
            return
        }

        // Attaches the listener and fills the model from the card before showing it and marking it
        // dirty.
        val hotColdGame = component.setOnVoteListener(this::forwardVote)
            .model.populateFromCardModel(model.cardModel).show()
        hotColdGame.markDirty()
    }


    private fun forwardVote(pollHotCold: PollHotColdComponent, data: ChoiceData)
    {
        onVoteSubmitted(data)
    }
}
