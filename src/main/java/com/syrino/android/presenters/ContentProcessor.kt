package com.syrino.android.presenters

import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.data.User
import com.syrino.android.models.json.data.ChoiceData
import com.syrino.android.models.json.data.UserPollData
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.SubscriptionHandler
import timber.log.Timber

/**
 * Changes to content made from a card: cheering (the member's record and the card both take the
 * change, so every screen that shows the card agrees) and votes in polls.
 */
object ContentProcessor
{
    @JvmStatic
    fun cheerPost(handler: SubscriptionHandler, card: FeedCard, onSuccess: MNAction, onError: MNConsumer<CommandError>)
    {
        NetworkPresenter.cheerPost(handler, card.postId, { cheerData ->
            User.current().togglePostCheer(card.postId, true)
            card.hasCheered = true
            card.addMyCheer(cheerData)
            MNCallback.safeInvoke(onSuccess)
        }, { error -> fail("Cheer", error, onError) })
    }

    @JvmStatic
    fun unCheerPost(handler: SubscriptionHandler, card: FeedCard, onSuccess: MNAction, onError: MNConsumer<CommandError>)
    {
        NetworkPresenter.unCheerPost(handler, card.postId, {
            User.current().togglePostCheer(card.postId, false)
            card.hasCheered = false
            card.removeMyCheer()
            MNCallback.safeInvoke(onSuccess)
        }, { error -> fail("Un-cheer", error, onError) })
    }

    /** A vote for [choice]: the member's answer is recorded and the card fetched again for the new totals. */
    @JvmStatic
    fun answerPoll(handler: SubscriptionHandler, card: FeedCard, choice: ChoiceData,
                   onSuccess: MNConsumer<UserPollData>, onError: MNConsumer<CommandError>)
    {
        NetworkPresenter.answerPoll(handler, card.postId, choice, { answer ->
            User.current().markPollAnswered(answer)
            card.refetchData(handler, { MNCallback.safeInvoke(onSuccess, answer) }, { MNCallback.safeInvoke(onSuccess, answer) })
        }, MNConsumer { error -> fail("Poll answer", error, onError) })
    }

    private fun fail(what: String, error: CommandError, onError: MNConsumer<CommandError>)
    {
        Timber.w("$what failed: ${error.message}")
        MNCallback.safeInvoke(onError, error)
    }
}
