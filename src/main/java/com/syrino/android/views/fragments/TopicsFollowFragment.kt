/*
 * A DiscoveryFragment listing topics, whose rows are follow buttons instead of plain rows. Each
 * button toggles following through NetworkPresenter. The shared followed set decides both which
 * request to send and which label to show, so it is changed only after a request succeeds.
 */
package com.syrino.android.views.fragments

import com.syrino.android.R
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.constants.SpaceTypeString
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.User
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.utils.DialogUtil

/** The topics of a space (the network when none is given), each with its follow button. */
class TopicsFollowFragment : DiscoveryFragment()
{
    /**
     * Topic ids this screen treats as followed; seeded from the user as rows are built and flipped
     * after each successful request.
     */
    private val followed = HashSet<Long>()

    override val spaceType = SpaceTypeString.TOPIC

    override fun createRow(item: SearchResultData): BaseComponent<*, *>
    {
        val topicId = item.id.toLong()
        // Seeded before the label is made, so the first label and the first tap match the user's
        // current follows.
        if (User.current().hasFollowedTopic(topicId)) followed.add(topicId)
        val button = ButtonComponent.create(buttonText(item), ButtonStyle.FILL_NETWORK).withDefaultHorizontalMargins()
        button.model.setOnClickHandler { model ->
            model.markBusy()
            val onDone = MNConsumer<Any> {
                // Flips membership: remove succeeds for a followed id, which becomes unfollowed;
                // otherwise the id is added.
                if (!followed.remove(topicId)) followed.add(topicId)
                model.markIdle()
                model.setTitle(buttonText(item))
                button.renderAndPopulate()
            }
            val onError = MNConsumer<CommandError> { model.markIdle(); DialogUtil.showError(it) }
            // Unfollow takes one id. Follow takes a list, so the single id is wrapped and its
            // success forwarded to the same onDone.
            if (followed.contains(topicId)) NetworkPresenter.unfollowTopic(this, topicId, onDone, onError)
            else NetworkPresenter.followTopics(this, listOf(topicId), { onDone.accept(it) }, onError)
        }
        return button
    }

    private fun buttonText(item: SearchResultData): String =
        (if (followed.contains(item.id.toLong())) R.string.unfollow_name_template else R.string.follow_name_template).getStringTemplate(item.name)

    companion object
    {
        @JvmStatic
        fun newInstance(space: SpaceInfo): TopicsFollowFragment =
            TopicsFollowFragment().also { HackUtil.attachFragmentArg(it, "space", space) }
    }
}
