/*
 * Poll card whose widget shows choices by percentage. Like the multiple-choice card, the widget is
 * inflated against the container and then on every populate gets weight 1, a vote listener and
 * data from the card model. Votes go to the base class's onVoteSubmitted.
 */
package com.syrino.android.views.component.composite.feed

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import com.syrino.android.models.component.content.feed.PollPercentageCompositeModel
import com.syrino.android.models.component.content.feed.PollPercentageModel
import com.syrino.android.models.json.data.ChoiceData
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.content.feed.PollPercentageComponent
import com.syrino.android.views.component.generic.ContainerComponent

class PollPercentageComposite(model: PollPercentageCompositeModel) : PollComposite(model)
{
    override fun createPollComponent(container: ContainerComponent): BaseComponent<*, *>
    {
        val percent = PollPercentageComponent(PollPercentageModel())
        percent.createView(container.inflater, container.container)
        return percent
    }


    override fun renderPollComponent(component: BaseComponent<*, *>)
    {
        // If the component is not a percentage widget, it is hidden rather than rendered.
        if (component !is PollPercentageComponent)
        {
            component.model.gone()
            return
        }

        // With no layout params yet, new match-parent params with weight 1 are created. Otherwise
        // the existing params are cast to LinearLayout.LayoutParams, which fails if they are
        // another type.
        if (component.rootView.layoutParams == null)
        {
            component.rootView.layoutParams = LinearLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT, 1.0f)
        }
        else
        {
            val statsLayoutParams = component.rootView.layoutParams as LinearLayout.LayoutParams
            statsLayoutParams.weight = 1.0f
        }

        // Attaches the listener and fills the model from the card before showing it and marking it
        // dirty.
        val percentage = component.setOnVoteListener(this::forwardVote)
            .model.populateFromCardModel(model.cardModel).show()
        percentage.markDirty()
    }


    private fun forwardVote(pollPercentage: PollPercentageComponent, data: ChoiceData)
    {
        onVoteSubmitted(data)
    }
}
