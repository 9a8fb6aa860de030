/*
 * Builds the rows of a multiple-choice poll in code, from scratch on every populate, rather than
 * from an item layout. Each row's tap passes this component and that row's ChoiceData to the
 * listener set through setOnVoteListener. The model alone decides whether percentages are shown
 * (hasVoted, getPercentage) and which row is marked as the user's (isUserChoice).
 */
package com.syrino.android.views.component.content.feed

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.models.component.content.feed.PollMultipleChoiceModel
import com.syrino.android.models.json.data.ChoiceData
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.views.component.BaseComponent

/**
 * One row per choice; a tap votes for it. After the user has voted each row shows its share, and
 * the user's own choice is marked.
 */
class PollMultipleChoiceComponent(
    model: PollMultipleChoiceModel
) : BaseComponent<PollMultipleChoiceComponent, PollMultipleChoiceModel>(model)
{
    /**
     * Read when a row is tapped, so a listener set after population still gets the votes. While it
     * is null, taps do nothing.
     */
    private var voteListener: MNBiConsumer<PollMultipleChoiceComponent, ChoiceData>? = null

    override fun getLayoutResource() = R.layout.component_poll_multiple_choice

    override fun onInitializeLayout(view: View) {}

    override fun onRenderLayout() {}

    override fun onPopulateView()
    {
        val choicesLayout = rootView.findViewById<LinearLayout>(R.id.choices_layout)
        // Clearing first keeps a repeat populate from stacking a second set of rows.
        choicesLayout.removeAllViews()

        val voted = model.hasVoted()
        for (choice in model.choices)
        {
            val row = TextView(rootView.context).apply {
                gravity = Gravity.CENTER
                minHeight = getDp(R.dimen.pixel_40dp)
                setTextColor(model.foregroundColor)
                setBackgroundColor(model.selectorColor)
                // After voting, each row shows its text and percentage through the result
                // template; before voting, it shows the choice text alone.
                text = if (voted)
                    rootView.context.getString(R.string.poll_choice_result_template, choice.text, model.getPercentage(choice))
                else
                    choice.text
                // Rows stay tappable after voting, so the listener decides what a second tap
                // means.
                setOnClickListener { voteListener?.accept(this@PollMultipleChoiceComponent, choice) }
            }
            choicesLayout.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = getDp(R.dimen.pixel_8dp) })
            // Each row is new, so or-ing in the underline flag marks only the user's own choice.
            if (model.isUserChoice(choice)) row.paintFlags = row.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
        }
    }

    /**
     * Returns the component so the call can be chained after construction.
     */
    fun setOnVoteListener(voteListener: MNBiConsumer<PollMultipleChoiceComponent, ChoiceData>): PollMultipleChoiceComponent
    {
        this.voteListener = voteListener
        return this
    }
}
