/*
 * Lets the user set a percentage on a seek bar and submit it, or shows the results once the user
 * has voted. onInitializeLayout makes the seek bar echo its value into the value text, and makes
 * the vote button wrap the current progress in a ChoiceData for the vote listener. onPopulateView
 * switches the slider, button and result text on model.hasVoted(). The one value text serves both
 * states: the live slider value before voting and the average afterwards.
 */
package com.syrino.android.views.component.content.feed

import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.content.feed.PollPercentageModel
import com.syrino.android.models.json.data.ChoiceData
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.views.component.BaseComponent

/**
 * A 0-100 slider and a vote button; after the user has voted, the average answer and the user's
 * own replace them.
 */
class PollPercentageComponent(
    model: PollPercentageModel
) : BaseComponent<PollPercentageComponent, PollPercentageModel>(model)
{
    /**
     * Read when the button is tapped. While it is null, a tap builds the ChoiceData and sends it
     * nowhere.
     */
    private var voteListener: MNBiConsumer<PollPercentageComponent, ChoiceData>? = null

    override fun getLayoutResource() = R.layout.component_poll_percentage

    override fun onInitializeLayout(view: View)
    {
        val valueText = view.findViewById<TextView>(R.id.percentage_value_textview)
        val seekBar = view.findViewById<SeekBar>(R.id.percentage_seekbar)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean)
            {
                // Updates on every change, whether from a drag or from code, because fromUser is
                // not checked.
                valueText.text = view.context.getString(R.string.percent_template, progress)
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        view.findViewById<Button>(R.id.vote_button).setOnClickListener {
            // The vote is identified by its value alone, as in the hot-cold poll.
            val choiceData = ChoiceData()
            choiceData.id = null
            // The slider position at the moment of the tap is the vote's value, so a slider at 35
            // sends value 35.
            choiceData.value = seekBar.progress
            // Inside this lambda, this is the component, not the button.
            voteListener?.accept(this, choiceData)
        }
    }

    override fun onRenderLayout() {}

    override fun onPopulateView()
    {
        val voted = model.hasVoted()
        val seekBar = rootView.findViewById<SeekBar>(R.id.percentage_seekbar)
        val valueText = rootView.findViewById<TextView>(R.id.percentage_value_textview)
        val resultText = rootView.findViewById<TextView>(R.id.percentage_result_textview)

        // The slider and button are hidden, and the result shown, exactly when the model reports a
        // vote.
        seekBar.visible(!voted)
        rootView.findViewById<Button>(R.id.vote_button).visible(!voted)
        resultText.visible(voted)
        valueText.setTextColor(model.foregroundColor)
        resultText.setTextColor(model.foregroundColor)

        if (voted)
        {
            // The average goes in the large value text, and the user's own answer goes in the
            // result line below it.
            valueText.text = rootView.context.getString(R.string.percent_template, model.averageValue)
            resultText.text = rootView.context.getString(R.string.poll_percentage_result_template, model.userValue)
        }
        else
        {
            // Resynced to the current slider position, because a populate can happen without any
            // progress change.
            valueText.text = rootView.context.getString(R.string.percent_template, seekBar.progress)
        }
    }

    fun setOnVoteListener(voteListener: MNBiConsumer<PollPercentageComponent, ChoiceData>): PollPercentageComponent
    {
        this.voteListener = voteListener
        return this
    }
}
