/*
 * Builds a plain dialog in code from fields that a SmallDialogBuilder fills in: an optional title
 * and subtitle, one stacked button per action, and a right-aligned row of gutter buttons. Each
 * button runs its action's Runnable, then closes the dialog when the action asks for it and
 * dismissal is enabled. The builder owns the dialog from the start and shows it through
 * MBDialog.show.
 */
package com.syrino.android.views.dialogs.component

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.text.HtmlCompat
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.data.ActionWithTitle
import com.syrino.android.views.dialogs.MBDialog

/**
 * A small dialog: a title, a subtitle, a list of actions and a row of up to two gutter buttons.
 * A tap runs its action, then closes the dialog (unless the action keeps it or dismissal is off).
 */
class SmallDialog : MBDialog()
{
    /**
     * A blank title or subtitle is left out of the layout entirely.
     */
    internal var title = ""
    internal var subtitle = ""
    internal val actions = ArrayList<ActionWithTitle>()
    internal val gutters = ArrayList<ActionWithTitle>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val context = requireContext()
        val padding = resources.getDimensionPixelSize(R.dimen.shell_dialog_padding)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }

        if (title.isNotBlank()) root.addView(TextView(context).apply {
            id = R.id.dialog_title
            // A title may be HTML (a web page's alert).
            text = HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY).trim()
            setTextAppearance(android.R.style.TextAppearance_Medium)
        })
        if (subtitle.isNotBlank()) root.addView(TextView(context).apply {
            id = R.id.dialog_subtitle
            text = subtitle
        })

        // Action buttons stack top to bottom in the order they were added.
        actions.forEach { action -> root.addView(createButton(action)) }

        val gutterRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }
        // Gutters go left to right in the given order, pushed to the end of the row. With no
        // gutters the row is added empty.
        gutters.forEach { gutter -> gutterRow.addView(createButton(gutter)) }
        root.addView(gutterRow)

        // The views are rebuilt from the fields each time the dialog is created, so the fields
        // must be set before show.
        return Dialog(context).apply { setContentView(root) }
    }

    private fun createButton(action: ActionWithTitle): Button
    {
        return Button(requireContext()).apply {
            text = action.title
            setOnClickListener { onActionTapped(action) }
        }
    }

    private fun onActionTapped(action: ActionWithTitle)
    {
        // The action runs before any dismissal, while the dialog is still showing.
        action.action.run()
        // An action that opens the camera or gallery keeps the dialog, which gets the photo back.
        if (action.dismissOnClick && isDismissEnabled()) dismiss()
    }

    class SmallDialogBuilder @JvmOverloads constructor(val dialog: SmallDialog = SmallDialog())
    {
        private var cancelIfGutterEmpty = false

        fun withTitle(title: String?): SmallDialogBuilder = apply { dialog.title = title.orEmpty() }

        fun withTitle(@StringRes title: Int): SmallDialogBuilder = withTitle(title.getString())

        fun withSubtitle(subtitle: String?): SmallDialogBuilder = apply { dialog.subtitle = subtitle.orEmpty() }

        fun withSubtitle(@StringRes subtitle: Int): SmallDialogBuilder = withSubtitle(subtitle.getString())

        fun addAction(action: ActionWithTitle): SmallDialogBuilder = apply { dialog.actions.add(action) }

        /**
         * Replaces any gutters already set, so the last withGutter or withGutters call wins.
         */
        fun withGutter(gutter: ActionWithTitle): SmallDialogBuilder = apply {
            dialog.gutters.clear()
            dialog.gutters.add(gutter)
        }

        fun withGutters(left: ActionWithTitle, right: ActionWithTitle): SmallDialogBuilder = apply {
            dialog.gutters.clear()
            dialog.gutters.add(left)
            dialog.gutters.add(right)
        }

        /** With true, a dialog left without gutters gets a Cancel button. */
        fun withCancelIfGutterEmpty(cancel: Boolean): SmallDialogBuilder = apply { cancelIfGutterEmpty = cancel }

        fun show(): SmallDialog
        {
            // Checked at show time, after every builder call, so Cancel is added only when no
            // gutter was ever set.
            if (cancelIfGutterEmpty && dialog.gutters.isEmpty())
            {
                dialog.gutters.add(ActionWithTitle(R.string.cancel))
            }
            dialog.show()
            return dialog
        }
    }
}
