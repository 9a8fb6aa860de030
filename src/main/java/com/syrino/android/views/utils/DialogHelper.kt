package com.syrino.android.views.utils

import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.permission.DevicePermissionHandler
import com.syrino.android.models.data.ActionWithTitle
import com.syrino.android.views.dialogs.component.SmallDialog.SmallDialogBuilder
import com.syrino.android.views.fragments.WebUiNavigator

/**
 * Dialogs the screens share, built on DialogUtil's small dialog.
 */
object DialogHelper
{
    @JvmStatic
    fun showErrorDialog(error: CommandError) = DialogUtil.showError(error)

    @JvmStatic
    @JvmOverloads
    fun showErrorDialog(message: String?, onDismiss: MNAction = MNAction {}) = DialogUtil.showError(message ?: "", onDismiss)

    @JvmStatic
    @JvmOverloads
    fun showErrorDialog(@StringRes message: Int, onDismiss: MNAction = MNAction {}) = DialogUtil.showError(getString(message), onDismiss)

    /** The permission was refused: the user may allow it in the system settings. */
    @JvmStatic
    fun showPermissionDeniedDialog(permission: DevicePermissionHandler.Permission) =
        DialogUtil.showInfo(getString(R.string.permission_denied_title),
                            R.string.permission_denied_template.getStringTemplate(permission.name.lowercase()))

    /** Unsaved changes: the result's "save" extra tells whether the user chose to save them. */
    @JvmStatic
    fun showSaveConfirmDialog(onResult: MNConsumer<Intent>)
    {
        SmallDialogBuilder().also {
            it.withTitle(R.string.save_changes_title)
            it.withGutters(
                ActionWithTitle(R.string.no) { onResult.accept(Intent().putExtra("save", false)) },
                ActionWithTitle(R.string.save) { onResult.accept(Intent().putExtra("save", true)) })
        }.show()
    }

    /** Asks whether the user enjoys the app; a yes opens the app's store page to rate it. */
    @JvmStatic
    fun showEnjoyingAppDialog(fragment: Fragment)
    {
        SmallDialogBuilder().also {
            it.withTitle(R.string.enjoying_app_template.getStringTemplate(getString(R.string.app_name)))
            it.withGutters(
                ActionWithTitle(R.string.no),
                ActionWithTitle(R.string.yes) { openStorePage(fragment) })
        }.show()
    }

    /** Creating in the space through its web pages: the types other than the native quick post. */
    @JvmStatic
    fun showNonNativeCreateMenuDialog(space: SpaceInfo)
    {
        val pages = listOfNotNull(
            if (space.canCreate("article")) R.string.create_article to MNAction { WebUiNavigator.inSpace(space).createArticle().show() } else null,
            if (space.canCreate("event")) R.string.create_event to MNAction { WebUiNavigator.inSpace(space).createEvent().show() } else null)
        when (pages.size)
        {
            0 -> return
            1 -> pages[0].second.run()
            else -> SmallDialogBuilder().also {
                it.withTitle(R.string.create)
                it.withGutters(ActionWithTitle(pages[0].first) { pages[0].second.run() },
                               ActionWithTitle(pages[1].first) { pages[1].second.run() })
            }.show()
        }
    }

    /** A course's content needs membership: offers to join the course. */
    @JvmStatic
    fun showCourseJoinPopup(space: SpaceInfo) = DialogUtil.showJoinOwningSpaceDialog(space, MNAction {})

    private fun openStorePage(fragment: Fragment)
    {
        val context = fragment.context ?: MBApplication.getMainActivity() ?: return
        val uri = Uri.parse("market://details?id=" + context.packageName)
        try
        {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        catch (e: android.content.ActivityNotFoundException)
        {
            showErrorDialog(R.string.error_try_again_later)
        }
    }
}
