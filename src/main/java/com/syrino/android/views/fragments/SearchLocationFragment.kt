/*
 * Lets the user edit their location in one text field under a title bar whose Done button applies
 * it. onSetupComponents fills the field from User.current(). onDone writes the trimmed text back
 * to that same user object. It then either just goes back or first sends the change through
 * commitChanges, depending on the flag.
 */
package com.syrino.android.views.fragments

import com.syrino.android.R
import com.syrino.android.models.component.generic.EditModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.data.User
import com.syrino.android.views.component.generic.EditComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.utils.DialogUtil

/**
 * Sets the user's location. With saveOnServer the change is sent at once; otherwise it stays a
 * profile change for the profile editor's Save.
 */
@PopupNavigation
class SearchLocationFragment : FullComponentFragment()
{
    /**
     * Read only inside onDone, so setSaveOnServer(false) takes effect as long as it is called
     * before Done is tapped.
     */
    private var saveOnServer = true
    private val locationModel = EditModel()

    fun setSaveOnServer(save: Boolean)
    {
        saveOnServer = save
    }

    override fun onSetupComponents()
    {
        TitleComponent(TitleModel.createFor(this).setTitle(R.string.location)
                           .setPrimaryRightTextButton(R.string.done) { onDone() })
            .attachToFragment(this)
        locationModel.setHintText(R.string.location_hint)
        // The field starts from the local user, so reopening the screen shows whatever was last
        // set here, saved or not.
        locationModel.inputText = User.current().location
        addBodyComponent(EditComponent(locationModel).withHorizontalMarginsRes(R.dimen.pixel_16dp))
    }

    private fun onDone()
    {
        // Whitespace-only input such as "  " trims to empty: Done then does nothing, the screen
        // stays open and the user's location is untouched.
        val location = locationModel.inputText.trim()
        if (location.isEmpty()) return
        User.current().location = location
        if (!saveOnServer) { FragmentNavigator.handleBackPressed(); return }
        // Back is taken only on success. On an error the dialog shows and the screen stays, with
        // the new location already set on the local user.
        User.current().commitChanges(this, { FragmentNavigator.handleBackPressed() }) { DialogUtil.showError(it) }
    }
}
