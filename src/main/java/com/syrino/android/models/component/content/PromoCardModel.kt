/*
 * Describes a promo card. Every property has a private setter, so callers fill it through the
 * chainable set methods. The has checks treat blank text and a null tile or badge as absent.
 * Clicks come back through the two signal methods, which choose between the two private listeners.
 */
package com.syrino.android.models.component.content

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.finance.PriceTileModel
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer

/**
 * A promoted space or plan: avatar, title, subtitle, a price tile or a badge, and one or two
 * buttons. With only one button text the right button shows it.
 */
class PromoCardModel : BaseComponentModel<PromoCardModel>()
{
    var avatarUrl = ""
        private set
    var title = ""
        private set
    var subtitle = ""
        private set
    var price: PriceTileModel? = null
        private set
    var badge: BadgeModel? = null
        private set
    var leftButtonText = ""
        private set
    var rightButtonText = ""
        private set
    /**
     * Defaults to true, so right clicks go through unless setRightButtonClickable(false) is
     * called.
     */
    var isRightButtonClickable = true
        private set
    var style = 0
        private set
    private var leftButtonClickListener: MNConsumer<PromoCardModel>? = null
    private var rightButtonClickListener: MNConsumer<PromoCardModel>? = null

    /**
     * True when at most one button text is non-blank, including when both are blank; for example,
     * left "" and right "Join" gives true.
     */
    val isSingleButton: Boolean
        get() = !hasLeftButton() || !hasRightButton()

    fun hasAvatar() = avatarUrl.isNotBlank()
    fun hasTitle() = title.isNotBlank()
    fun hasSubTitle() = subtitle.isNotBlank()
    fun hasPrice() = price != null
    fun hasBadge() = badge != null
    fun hasLeftButton() = leftButtonText.isNotBlank()
    fun hasRightButton() = rightButtonText.isNotBlank()

    fun setStyle(style: Int): PromoCardModel = apply { this.style = style }
    fun setAvatarUrl(url: String): PromoCardModel = apply { avatarUrl = url }
    fun setTitle(text: String): PromoCardModel = apply { title = text }
    fun setSubtitle(text: String): PromoCardModel = apply { subtitle = text }
    fun setPrice(tile: PriceTileModel): PromoCardModel = apply { price = tile }
    fun removePrice(): PromoCardModel = apply { price = null }
    fun setBadge(badge: BadgeModel?): PromoCardModel = apply { this.badge = badge }
    fun setLeftButtonText(text: String): PromoCardModel = apply { leftButtonText = text }
    fun setRightButtonText(text: String): PromoCardModel = apply { rightButtonText = text }
    fun setRightButtonClickable(clickable: Boolean): PromoCardModel = apply { isRightButtonClickable = clickable }
    fun setLeftButtonClickListener(listener: MNConsumer<PromoCardModel>): PromoCardModel = apply { leftButtonClickListener = listener }
    fun setRightButtonClickListener(listener: MNConsumer<PromoCardModel>): PromoCardModel = apply { rightButtonClickListener = listener }

    /**
     * Left clicks always reach the left listener, whatever the button texts or the right button's
     * clickable flag.
     */
    fun signalLeftButtonClick()
    {
        MNCallback.safeInvoke(leftButtonClickListener, this)
    }

    /**
     * Trace: with left "Buy" and right "", isSingleButton is true and a left text exists, so a
     * right click runs the left listener; with both texts set, or with only the right text set, it
     * runs the right listener.
     */
    fun signalRightButtonClick()
    {
        if (!isRightButtonClickable) return
        // In single-button mode the right button shows, and acts for, the left one when it has text.
        if (isSingleButton && hasLeftButton()) MNCallback.safeInvoke(leftButtonClickListener, this)
        else MNCallback.safeInvoke(rightButtonClickListener, this)
    }
}
