/*
 * Lets the user file a bug report through JiraFiler: pick an assignee from a loaded user list,
 * enter a title and description, and send it along with the screenshot held in AppModel.
 * onCreateView builds the header, shows the screenshot, restores the last chosen user from shared
 * preferences and starts loading the user list. Editing the title or choosing a user re-evaluates
 * whether the header's Report button is enabled. Reporting saves the chosen user, builds a
 * BugReport whose callback passes it to fileReport, and on success dismisses the parent dialog.
 * Two flags block a second user-list load or report while one is pending, and the loading dialog
 * is closed on every outcome that clears them.
 */
package com.syrino.android.views.dialogs.bugreporter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.PopupMenu
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import butterknife.OnTextChanged
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.component.headers.FixedTitleHeaderModel
import com.syrino.android.models.data.BugReport
import com.syrino.android.models.global.AppModel
import com.syrino.android.models.json.data.jira.JiraObjectData
import com.syrino.android.models.json.data.jira.JiraUserData
import com.syrino.android.models.utils.SharedPrefUtil
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.models.utils.ToastUtil
import com.syrino.android.presenters.integration.JiraFiler
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.views.component.headers.FixedTitleHeaderComponent
import com.syrino.android.views.dialogs.LoadingDialog
import com.syrino.android.views.dialogs.MBDialog
import com.syrino.android.views.fragments.MBFragment
import com.syrino.android.views.ui.CustomButton
import com.syrino.android.views.ui.CustomEditText
import com.syrino.android.views.utils.DialogHelper
import com.syrino.android.views.utils.DialogUtil
import org.apache.commons.lang3.StringUtils
import timber.log.Timber

class BugReporterFragment : MBFragment()
{
    companion object

    //region Private Variables
    private var userListLoading = false
    /**
     * Set by report() and cleared on success, on a filing error, or when building the report
     * throws, so a second tap on Report does nothing while one is pending.
     */
    private var reportInProgress = false
    //endregion

    //region Bind Views
    @JvmField @BindView(R.id.description_edit_text) var mDescriptionEditText: CustomEditText? = null
    @JvmField @BindView(R.id.screenshot_image_view) var mScreenShotImageView: ImageView? = null
    @JvmField @BindView(R.id.title_edit_text) var mTitleEditText: CustomEditText? = null
    @JvmField @BindView(R.id.top_bar_layout) var mTopBarLayout: RelativeLayout? = null
    @JvmField @BindView(R.id.user_button) var mUserButton: CustomButton? = null
    //endregion

    //region Properties
    private var selectedAccountId = ""
    /**
     * Both values are restored from preferences in onCreateView and overwritten by onUserSelected;
     * only the account id is part of the enable rule for the Report button.
     */
    private var selectedUserName = ""
    /**
     * Stays empty until onUserListLoaded; popup item ids are indices into this list, and
     * onUserSelected reads them back.
     */
    private var jiraUsers: List<JiraUserData> = mutableListOf()
    //endregion

    //region Components
    private val headerModel = FixedTitleHeaderModel()
    /**
     * Renders headerModel; updateReportButton changes the model and marks it dirty.
     */
    private val headerComponent = FixedTitleHeaderComponent(headerModel)
    //endregion

    //region Lifecycle
    @OnTextChanged(value = [R.id.title_edit_text], callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    fun onTextChanged() {
        // Title edits can change whether the Report button is enabled.
        updateReportButton()
    }

    @OnClick(R.id.user_button)
    fun onUserButtonClick()
    {
        val activity = MBApplication.getMainActivity()
        val popup = PopupMenu(activity, mUserButton!!)
        popup.menuInflater.inflate(R.menu.empty_menu, popup.menu)
        val menu = popup.menu

        // With an empty list, end is -1 and 0..-1 is an empty range, so the popup shows no items.
        val end = jiraUsers.size - 1
        for (i in 0..end)
        {
            val user = jiraUsers[i]
            // Falls back to the account id when the user has no e-mail address
            val email = if (user.emailAddress.isNotEmpty()) user.emailAddress else user.accountId
            val titleText = String.format("%s (%s)", user.displayName, email)
            // The item id is the list index, so the third user gets id 2.
            menu.add(0, i, 0, titleText)
        }
        popup.setOnMenuItemClickListener { item: MenuItem -> this.onUserSelected(item) }
        popup.show()
    }

    private fun onUserSelected(item: MenuItem): Boolean
    {
        // Turns the item id back into the user's index in jiraUsers.
        val selectedUser = jiraUsers[item.itemId]
        selectedAccountId = selectedUser.accountId
        selectedUserName = selectedUser.displayName
        mUserButton!!.text = selectedUserName
        updateReportButton()
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val rootView = inflater.inflate(R.layout.bug_report_fragment, container, false)
        mUnbinder = ButterKnife.bind(this, rootView)
        // The Report button starts disabled and is only enabled later by updateReportButton.
        headerModel.setLeftIconBackArrow()
                .setTitle(R.string.report_an_issue)
                .setRightButtonText(StringUtil.getString(R.string.report))
                .enableRightButton(false)
        headerComponent.setStyle(300)
                .setLeftButtonOnClickListener(this::onBackClicked)
                .setRightButtonOnClickListener(this::onReportClicked)
        // Needs mTopBarLayout, so it must run after ButterKnife.bind.
        headerComponent.attachRootView(mTopBarLayout!!, inflater)
        headerComponent.renderAndPopulate()
        if (AppModel.getInstance().screenShot != null)
        {
            mScreenShotImageView!!.setImageBitmap(AppModel.getInstance().screenShot)
        }
        selectedAccountId = SharedPrefUtil.getString("pref_jira_user")
        selectedUserName = SharedPrefUtil.getString("pref_jira_user_friendly")
        // The saved name is shown only when both saved values are non-blank; otherwise the prompt
        // text is shown, although selectedAccountId keeps whatever value was read.
        if (StringUtils.isNoneBlank(selectedAccountId, selectedUserName))
        {
            mUserButton!!.text = selectedUserName
        }
        else
        {
            mUserButton!!.text = StringUtil.getString(R.string.bug_report_user_prompt)
        }
        // Focus and the keyboard go to the title field only after the list arrives.
        loadUserList()
        return rootView
    }

    /**
     * Resolved on first use and cached, including a null result when the parent fragment is not an
     * MBDialog.
     */
    private val parentDialog by lazy(ParentDialogLookup())

    private inner class ParentDialogLookup : () -> MBDialog?
    {
        override fun invoke(): MBDialog?
        {
            return (parentFragment as? MBDialog)
        }

    }

    private fun onBackClicked(it: FixedTitleHeaderComponent)
    {
        // Does nothing when the fragment is not hosted in an MBDialog.
        parentDialog?.dismiss()
    }

    private fun onReportClicked(it: FixedTitleHeaderComponent)
    {
        report()
    }

    private fun loadUserList()
    {
        if (userListLoading) return
        userListLoading = true
        LoadingDialog.showDark()
        JiraFiler.getUserList(this, this::onUserListLoaded, this::onUserListError)
    }

    private fun onUserListLoaded(jiraUserList: List<JiraUserData>)
    {
        userListLoading = false
        LoadingDialog.close()
        jiraUsers = jiraUserList
        // Runs later on the view's message queue; if the view is already gone, nothing is posted.
        this.view?.post {
            mTitleEditText!!.requestFocus()
            AppUtil.showKeyboard(mTitleEditText)
        }
    }

    private fun onUserListError(error: CommandError)
    {
        userListLoading = false
        LoadingDialog.close()
        DialogHelper.showErrorDialog(error.message)
    }

    private fun report()
    {
        if (reportInProgress) return
        reportInProgress = true
        LoadingDialog.showDark()

        // Saved before the report is built, so the choice is kept even if filing fails.
        SharedPrefUtil.putString("pref_jira_user", selectedAccountId)
        SharedPrefUtil.putString("pref_jira_user_friendly", selectedUserName)
        try
        {
            val title = mTitleEditText!!.trimmedText
            val description = mDescriptionEditText!!.trimmedText
            // Only exceptions thrown synchronously inside this block reach the catch below; the
            // built report reaches fileReport through the callback.
            BugReport.generate(selectedAccountId, title, description, true, true, true, { bugReport -> fileReport(bugReport) })
        }
        catch (e: Throwable)
        {
            reportInProgress = false
            LoadingDialog.close()
            DialogHelper.showErrorDialog(e.message)
            Timber.w(e)
        }
    }

    private fun fileReport(bugReport: BugReport)
    {
        // The result goes to onReportFiled or onReportError, and each of them clears
        // reportInProgress.
        JiraFiler.fileBug(this, bugReport, this::onReportFiled, this::onReportError)
    }

    private fun onReportFiled(jiraObjectData: JiraObjectData)
    {
        reportInProgress = false
        LoadingDialog.close()
        // Shows the created issue's key in a debug toast.
        ToastUtil.showDebug(jiraObjectData.key)
        parentDialog?.dismiss()
    }

    private fun onReportError(error: CommandError)
    {
        // Clearing the flag lets the user tap Report again to retry.
        DialogUtil.showError(error)
        reportInProgress = false
        LoadingDialog.close()
    }

    private fun updateReportButton()
    {
        // The account id and the title must both be non-blank; the description is optional. For
        // example, a chosen user with a title of only spaces leaves the button disabled.
        val required = StringUtils.isNotBlank(selectedAccountId) && !mTitleEditText!!.isBlank
        headerModel.enableRightButton(required).markDirty()
    }
}
