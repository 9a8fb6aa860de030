/*
 * Keeps an ordered list of badges for a title gutter and passes taps on them to one registered
 * listener. Badges can be appended, replaced by a single badge, or replaced wholesale, each
 * through a chaining setter. signalBadgeClick reaches the listener only for a badge that is in the
 * list at that moment.
 */
package com.syrino.android.models.component.subcomponent.title

import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.presenters.callbacks.MNCallback

class BadgeGutterModel : BaseGutterModel<BadgeGutterModel>()
{
    private val _badges : MutableList<BadgeModel> = mutableListOf()
    val badges : List<BadgeModel> get() = _badges

    fun hasBadges() : Boolean = _badges.isNotEmpty()

    private var onBadgeClickListener: MNBiConsumer<BadgeGutterModel, BadgeModel>? = null

    fun setOnBadgeClickListener(handler : MNBiConsumer<BadgeGutterModel, BadgeModel>) : BadgeGutterModel
    {
        onBadgeClickListener = handler
        return this
    }

    fun signalBadgeClick(badge : BadgeModel)
    {
        // Membership is checked with equals, so a badge dropped by a later setBadge or setBadges
        // call no longer triggers the listener.
        if (!_badges.contains(badge))
            return

        MNCallback.safeInvoke(onBadgeClickListener, this, badge)
    }

    fun addBadge(badge : BadgeModel) : BadgeGutterModel
    {
        _badges.add(badge)
        return this
    }

    fun setBadge(badge : BadgeModel) : BadgeGutterModel
    {
        _badges.clear()
        return addBadge(badge)
    }

    fun setBadges(badges : List<BadgeModel>) : BadgeGutterModel
    {
        _badges.clear()
        _badges.addAll(badges)
        return this
    }
}
