/*
 * Builds the feedback and info screen: two rows open web pages in the browser. Only when
 * Config.isDebug is set, three more rows open debug tools in the full screen container dialog. The
 * bug reporter row first captures the current window into a bitmap kept on AppModel, then shows
 * the reporter.
 */
package com.syrino.android.views.fragments.settings.legacy

import android.graphics.Bitmap
import android.graphics.Canvas
import com.syrino.android.R
import com.syrino.android.models.configs.Config
import com.syrino.android.models.global.AppModel
import com.syrino.android.presenters.AppConfig
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.views.dialogs.bugreporter.BugReporterFragment
import com.syrino.android.views.dialogs.bugreporter.DebugConsoleFragment
import com.syrino.android.views.dialogs.bugreporter.LogsFragment
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.settings.BaseSettingsFragment
import com.syrino.android.views.navigation.PopupNavigation

/**
 * Feedback and info: the help center and the problem report page; debug builds add the bug
 * reporter (with a screenshot of the app as it was), the logs viewer and the debug console.
 */
@PopupNavigation
class InfoFragment : BaseSettingsFragment<InfoFragment>()
{
    override fun onSetupComponents()
    {
        super.onSetupComponents()
        setTitle(R.string.settings_feedback_and_info)
        addButton(R.string.help_center) { AppUtil.launchBrowser(AppConfig.getHelpPageLink()) }
        addButton(R.string.report_a_problem) { AppUtil.launchBrowser(AppConfig.reportProblemLink) }
        // In non-debug builds the screen ends after the two link rows.
        if (!Config.isDebug) return
        addButton(R.string.report_an_issue) { openBugReporter() }
        addButton(R.string.logs) { FullScreenContainerDialog.showFragment(LogsFragment()) }
        addButton(R.string.debug_console) { FullScreenContainerDialog.showFragment(DebugConsoleFragment()) }
    }

    private fun openBugReporter()
    {
        val screen = requireActivity().window.decorView
        // The window is drawn into the bitmap before the reporter opens, so the capture shows the
        // screen beneath it. Each side is at least 1, because a view not yet laid out reports 0
        // and createBitmap rejects sizes below 1.
        AppModel.getInstance().screenShot = Bitmap.createBitmap(maxOf(screen.width, 1), maxOf(screen.height, 1), Bitmap.Config.ARGB_8888)
            .also { screen.draw(Canvas(it)) }
        FullScreenContainerDialog.showFragment(BugReporterFragment())
    }
}
