/*
 * Shows a fixed message, the member's referral link and a Share button for the current network.
 * The link text starts empty and the button hidden. When NetworkPresenter returns the referral,
 * the link is filled in, the button is set to share that link and shown, and the screen is
 * rendered again. A failed request shows an error dialog and leaves the button hidden.
 */
package com.syrino.android.views.fragments

import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.Community
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.utils.DialogUtil

/** The member's ambassador account: their referral link to the network, to share. */
class AmbassadorFragment : FullComponentFragment()
{
    private val linkText = TextComponent.create("", 3211552)
    private val shareButton = ButtonComponent.create(R.string.share, ButtonStyle.FILL_NETWORK)

    override fun onSetupComponents()
    {
        val titleModel = TitleModel.createFor(this).setColorStyle(1)
        titleModel.setTitle(R.string.ambassador.getString()) {}
        TitleComponent(titleModel).attachToFragment(this)

        addBodyComponent(TextComponent.create(R.string.ambassador_message, 3211552).withDefaultHorizontalMargins())
        addBodyComponent(linkText.withDefaultHorizontalMargins())
        addBodyComponent(shareButton.withDefaultHorizontalMargins())
        // Hidden so that Share is not offered before there is a link to send.
        shareButton.model.gone()

        NetworkPresenter.getReferralLink(this, Community.current().id, { referral ->
            linkText.model.setText(referral.referralLink)
            shareButton.model.setOnClickHandler { AppUtil.launchShareCard(referral.referralLink) }
            shareButton.model.show()
            // Renders again so the filled link and the now visible button appear.
            renderAndPopulate()
        }, { DialogUtil.showError(it) })
    }
}
