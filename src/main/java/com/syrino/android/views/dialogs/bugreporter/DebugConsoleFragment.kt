/*
 * Shows a screen with one text field and a text block below it. Pressing Done on the keyboard
 * passes the typed line to a DebugConsoleManager that lives as long as the fragment, and replaces
 * the block's text with what run returned. The components are fields rather than locals, so run
 * can reach them after setup.
 */
package com.syrino.android.views.dialogs.bugreporter

import android.view.inputmethod.EditorInfo
import com.syrino.android.R
import com.syrino.android.managers.console.DebugConsoleManager
import com.syrino.android.models.component.generic.EditModel
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.views.component.generic.EditComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.fragments.component.FullComponentFragment

/** The debug console: the typed line runs (Done) through DebugConsoleManager, and what it printed shows below. */
class DebugConsoleFragment : FullComponentFragment()
{
    private val console = DebugConsoleManager()
    private val inputField = EditComponent(EditModel())
    private val outputText = TextComponent(TextModel())

    override fun onSetupComponents()
    {
        inputField.apply {
            style = EditComponent.Style.FIXED_FIELD
            inputStyle = EditComponent.InputStyle.TEXT
            imeOptions = EditorInfo.IME_ACTION_DONE
            // Any action other than Done returns false, so the keyboard keeps its default
            // handling. Done returns true because run always does, which marks the action as
            // handled.
            editorActionHandler = { _, actionId, _ -> actionId == EditorInfo.IME_ACTION_DONE && run() }
            model.setHintText(R.string.debug_console_hint)
        }
        addBodyComponent(inputField.withDefaultHorizontalMargins(), outputText.withDefaultHorizontalMargins())
    }

    private fun run(): Boolean
    {
        outputText.model.setText(console.run(inputField.inputText)).markDirty()
        return true
    }
}
