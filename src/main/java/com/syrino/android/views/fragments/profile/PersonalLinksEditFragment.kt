/*
 * Lets the user edit personal links as a list of fields, one per stored link plus an empty one at
 * the end for a new link. The field models are kept in order so Done can read them. It then trims
 * each value, drops the empty ones, writes the rest to the current user and goes back.
 */
package com.syrino.android.views.fragments.profile

import com.syrino.android.R
import com.syrino.android.models.component.generic.EditModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.data.User
import com.syrino.android.views.component.generic.EditComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation

/**
 * Edits the user's personal links, one field each plus an empty one for a new link. Done keeps
 * the non-blank links as a profile change; the profile editor sends it on Save.
 */
@PopupNavigation
class PersonalLinksEditFragment : FullComponentFragment()
{
    /**
     * Models of the shown fields, in display order; onDone reads them.
     */
    private val fields = ArrayList<EditModel>()

    override fun onSetupComponents()
    {
        TitleComponent(TitleModel.createFor(this).setTitle(R.string.personal_links)
                           .setPrimaryRightTextButton(R.string.done) { onDone() })
            .attachToFragment(this)
        // Cleared so a repeated setup keeps no models of old fields. With links a and b the fields
        // show a, b and an empty one; a null list gives only the empty field.
        fields.clear()
        (User.current().personalLinks.orEmpty() + "").forEach { link ->
            val model = EditModel().setHintText(R.string.personal_link_hint)
            model.inputText = link
            fields.add(model)
            addBodyComponent(EditComponent(model).withHorizontalMarginsRes(R.dimen.pixel_16dp))
        }
    }

    private fun onDone()
    {
        // For example, fields " x " and "" leave the single link "x".
        User.current().personalLinks = ArrayList(fields.map { it.inputText.trim() }.filter { it.isNotEmpty() })
        FragmentNavigator.handleBackPressed()
    }

    companion object
    {
        @JvmStatic
        fun create() = PersonalLinksEditFragment()
    }
}
