/*
 * Poll card whose widget is a multiple-choice list. The list is inflated against the container,
 * and then on every populate it is given a layout weight of 1, a vote listener and data from the
 * card model. Each chosen answer goes on to the base class's onVoteSubmitted, which sends it.
 */
package com.syrino.android.views.component.composite.feed

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import com.syrino.android.models.component.content.feed.PollMultipleChoiceCompositeModel
import com.syrino.android.models.component.content.feed.PollMultipleChoiceModel
import com.syrino.android.models.json.data.ChoiceData
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.content.feed.PollMultipleChoiceComponent
import com.syrino.android.views.component.generic.ContainerComponent

class PollMultipleChoiceComposite(model: PollMultipleChoiceCompositeModel)
    : PollComposite(model)
{
    override fun createPollComponent(container: ContainerComponent): BaseComponent<*, *>
    {
        val multipleChoice = PollMultipleChoiceComponent(PollMultipleChoiceModel())
        multipleChoice.createView(container.inflater, container.container)
        return multipleChoice
    }


    override fun renderPollComponent(component: BaseComponent<*, *>)
    {
        // If the component is not a multiple-choice list, it is hidden rather than rendered.
        if (component !is PollMultipleChoiceComponent)
        {
            component.model.gone()
            return
        }

        // With no layout params yet, new match-parent params with weight 1 are created. Otherwise
        // the existing params are cast to LinearLayout.LayoutParams, which throws
        // ClassCastException if the parent set another type.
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
        val multipleChoice = component.setOnVoteListener(this::forwardVote)
            .model.populateFromCardModel(model.cardModel).show()
        multipleChoice.markDirty()
    }


    /**
     * Only the chosen data is passed on; the component argument is not needed for submitting.
     */
    private fun forwardVote(pollChoice: PollMultipleChoiceComponent, data: ChoiceData)
    {
        onVoteSubmitted(data)
    }
}
