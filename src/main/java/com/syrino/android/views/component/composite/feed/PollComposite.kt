/*
 * Base class for feed cards that show a poll, which subclasses turn into one concrete poll widget.
 * onSetupComponents creates and inflates every child view, and onPopulateView clears the container
 * and adds them back in a fixed order: action text, attribution, body text, vote info, poll
 * widget, tags, then a cheer bar or an action bar. Subclasses create their widget in
 * createPollComponent, fill it in renderPollComponent and send taps to onVoteSubmitted.
 * onVoteSubmitted marks the widget's model busy, shows a loading dialog and sends the answer.
 * Either callback then closes the dialog and clears the busy flag, and a success renders and
 * populates the card again.
 */
package com.syrino.android.views.component.composite.feed

import android.view.Gravity
import com.syrino.android.R
import com.syrino.android.extensions.layoutInflater
import com.syrino.android.models.component.content.feed.PollCompositeModel
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.data.User
import com.syrino.android.models.data.cards.PollCard
import com.syrino.android.models.json.data.ChoiceData
import com.syrino.android.models.json.data.UserPollData
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.ContentProcessor
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.generic.ContainerComponent
import com.syrino.android.views.component.generic.DividerComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.dialogs.LoadingDialog
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.utils.DialogHelper

/**
 * When adding a new poll style:
 *  - Create a PollXComposite class which extends this class
 *  - Create a PollXCompositeModel which extends PollCompositeModel
 */
abstract class PollComposite(
    model: PollCompositeModel<PollCard>
    ) : PostCardComposite<PollComposite, PollCompositeModel<PollCard>>(model)
{
    /**
     * These lateinit views are set only in onSetupComponents, so onPopulateView or a vote callback
     * that runs first throws UninitializedPropertyAccessException.
     */
    private lateinit var topBodySpacer: DividerComponent
    private lateinit var bodyTextComponent: TextComponent
    private lateinit var bottomBodySpacer: DividerComponent
    private lateinit var pollVoteInfoComponent: TextComponent
    /**
     * Typed loosely because each subclass decides the concrete widget it returns from
     * createPollComponent.
     */
    private lateinit var pollComponent: BaseComponent<*,*>

    override fun onSetupComponents()
    {
        super.onSetupComponents()
        val inflater = rootView.layoutInflater

        // The container must exist before createPollComponent, which receives it.
        createAndAddContainer()

        createActionText()
        createAttributionTitle()

        // The views are only inflated here; onPopulateView attaches them to the container.
        topBodySpacer = DividerComponent.spaceDividerFullWeight().apply { this.createView(inflater) }
        bodyTextComponent = TextComponent(TextModel()).apply { createView(inflater)}
        pollVoteInfoComponent = TextComponent(TextModel()).apply{ createView(inflater) }
        pollComponent = createPollComponent(containerComponent)
        bottomBodySpacer = DividerComponent.spaceDividerFullWeight().apply { this.createView(inflater) }

        createTags()

        // onPopulateView makes the same isDetailMode check, so the bar it adds is the one created
        // here.
        if (isDetailMode)
        {
            createCheerBar()
        }
        else
        {
            createActionBar()
        }
    }


    override fun onRenderLayout()
    {
    }


    override fun onPopulateView()
    {
        // Clearing first means a repeat call, such as the one after a vote, does not add the same
        // children twice.
        containerComponent.clearChildren()
        val card = model.cardModel.card

        setHeight(model.cardModel.cardHeight)
        setMinimumHeight(model.cardModel.cardMinimumHeight)

        containerComponent.setStyle(ContainerComponent.Style.BOX).model.markDirty()
        // In detail mode the screen context gets the card's background color; in the feed only the
        // card's own box is colored from the poll.
        if (isDetailMode)
        {
            model.cardModel.context.setDetailBackgroundColor(model.cardModel.getBackgroundColor())
        }
        else
        {
            containerComponent.model.setColorFromPoll(model.cardModel)
        }

        addActionText()
        addAttributionTitle()

        // Swipe polls get neither the top spacer nor the bottom spacer.
        if (!card.isAnyPollType("swipe"))
        {
            containerComponent.addChild(topBodySpacer)
        }

        bodyTextComponent.model.setTextAsHtml(card.postTitle)
            .setHtmlLinkClickEnabled(card.isContentClickEnabled)
            .setThemeContext(card.contextTheme)
            .setOnClickHandler {
                openCard(card, it)
            }

        bodyTextComponent.withDefaultHorizontalMargins()
            .withTopMarginRes(R.dimen.pixel_10dp)
            .setHorizontalAlignment(Gravity.CENTER_HORIZONTAL)
            .setStyle(
                when (card.contrastStyle)
                {
                    1 -> 111
                    2 -> 112
                    else -> 110
                }
            )

        containerComponent.addChild(bodyTextComponent)

        // The card model fills the vote info text before it is attached.
        model.cardModel.setupPollInfoText(pollVoteInfoComponent)
        containerComponent.addChild(pollVoteInfoComponent)

        renderPollComponent(pollComponent)
        containerComponent.addChild(pollComponent)

        if (!card.isAnyPollType("swipe"))
        {
            // Its weight is set again on every populate before the spacer is added back.
            bottomBodySpacer.model.setWeight(1.0f)
            containerComponent.addChild(bottomBodySpacer)
        }

        addTags()

        if (isDetailMode)
        {
            addCheerBar()
        }
        else
        {
            addActionBar()
        }
    }


    abstract fun createPollComponent(container: ContainerComponent): BaseComponent<*, *>

    abstract fun renderPollComponent(component: BaseComponent<*, *>)

    private fun openCard(card: FeedCard, text: TextModel)
    {
        ContentController.selectCard(card).go()
    }


    /**
     * Runs when the user taps a choice; nothing happens if the current user has already answered
     * this post or a request is still in flight.
     */
    protected fun onVoteSubmitted(choice: ChoiceData)
    {
        if (User.current().hasAnsweredPoll(model.cardModel.card.postId))
        {
            return
        }

        if (pollComponent.model.isBusy)
        {
            return
        }

        // Set before the request starts, so a second tap while waiting returns at the busy check
        // above.
        pollComponent.model.markBusy()

        LoadingDialog.showDark()
        ContentProcessor.answerPoll(
            FragmentNavigator.getCurrentFragment(),
            model.cardModel.card,
            choice,
            { data -> onPollAnswered(data) },
            { e -> onPollAnswerFailed(e) })
    }


    /**
     * Clears the busy flag and renders the whole card again, so the widget can show the answered
     * state.
     */
    private fun onPollAnswered(data: UserPollData)
    {
        LoadingDialog.close()
        pollComponent.model.markIdle()

        renderAndPopulate()
    }


    /**
     * Clearing the busy flag lets the user vote again after the error dialog.
     */
    private fun onPollAnswerFailed(e: CommandError)
    {
        LoadingDialog.close()

        pollComponent.model.markIdle()

        DialogHelper.showErrorDialog(e)
    }
}
