/*
 * Shows one announcement as a popup screen, with its title in the title bar and its HTML text in
 * the body. The announcement reaches the fragment through newInstance, which stores it as the
 * "announcement" argument. Without that argument, a default AnnouncementData is shown.
 */
package com.syrino.android.views.fragments

import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.json.data.AnnouncementData
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.PopupNavigation

/** A network announcement: its title and its text. */
@PopupNavigation
class AnnouncementFragment : FullComponentFragment()
{
    /**
     * Lazy, so the argument is read only on first use during setup, when the fragment already has
     * its arguments.
     */
    private val announcement: AnnouncementData by lazy { getArgumentSafe("announcement", AnnouncementData()) }

    override fun onSetupComponents()
    {
        val titleModel = TitleModel.createFor(this).setColorStyle(1)
        titleModel.setTitle(announcement.title) {}
        TitleComponent(titleModel).attachToFragment(this)

        addBodyComponent(TextComponent.create("", 3211552).withDefaultHorizontalMargins().apply {
            model.setTextAsHtml(announcement.htmlText)
        })
    }

    companion object
    {
        @JvmStatic
        fun newInstance(announcement: AnnouncementData): AnnouncementFragment =
            AnnouncementFragment().also { HackUtil.attachFragmentArg(it, "announcement", announcement) }
    }
}
