package com.syrino.android.views.fragments

import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation
import java.util.ArrayList

/**
 * Names the @mentioned members who cannot see the post, so won't be told. Its result is true
 * when the comment is to be posted anyway; going back answers nothing.
 */
@PopupNavigation
class MembersNotMentionedPopup : FullComponentFragment()
{
    private val members: ArrayList<MemberData> by lazy { getArgumentSafe("members", ArrayList<MemberData>()) }

    override fun onSetupComponents()
    {
        val titleModel = TitleModel.createFor(this).setColorStyle(1)
        titleModel.setTitle(R.string.members_not_mentioned.getString()) {}
        TitleComponent(titleModel).attachToFragment(this)

        addBodyComponent(TextComponent.create(R.string.members_not_mentioned_message, 3211552).withDefaultHorizontalMargins())
        members.forEach { addBodyComponent(TextComponent.create(it.name, 3211552).withDefaultHorizontalMargins()) }
        addBodyComponent(ButtonComponent.create(R.string.post_anyway, ButtonStyle.FILL_NETWORK).withDefaultHorizontalMargins().apply {
            model.setOnClickHandler {
                setFragmentResult(true)
                FragmentNavigator.handleBackPressed()
            }
        })
    }

    companion object
    {
        /** Shows the popup for these members; returns the request key its result comes under. */
        @JvmStatic
        fun showAppropriateDialog(members: List<MemberData>): String =
            FragmentNavigator.showFragmentForResult(
                MembersNotMentionedPopup().also { HackUtil.attachFragmentArg(it, "members", ArrayList(members)) })
    }
}
