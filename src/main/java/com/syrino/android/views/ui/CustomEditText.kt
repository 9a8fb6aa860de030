package com.syrino.android.views.ui

import android.content.Context
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.util.AttributeSet
import com.linkedin.android.spyglass.mentions.MentionSpan
import com.linkedin.android.spyglass.mentions.MentionSpanConfig
import com.linkedin.android.spyglass.mentions.Mentionable
import com.linkedin.android.spyglass.ui.MentionsEditText
import com.syrino.android.R
import com.syrino.android.presenters.utils.AppUtil

/**
 * The app's edit text, with shorthands for its text watchers and cursor. It takes @mentions once
 * given a tokenizer; they are sent as "@" and the member's name (textWithMentionAnchors).
 */
class CustomEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : MentionsEditText(context, attrs, defStyleAttr)
{
    /** The mentions inserted here, so that setMentionText can make their anchors mentions again. */
    private val insertedMentions = mutableListOf<Mentionable>()
    private var spanConfig = MentionSpanConfig.Builder().build()

    private val mentionAnchor: String
        get() = context.getString(R.string.symbol_at_mention)

    /** The text with "@" before each mention. */
    val textWithMentionAnchors: String
        get()
        {
            val text = mentionsText
            val anchored = StringBuilder(text.toString())
            // From the last mention back, so that the earlier offsets still hold.
            text.mentionSpans.map { text.getSpanStart(it) }.sortedDescending().forEach { anchored.insert(it, mentionAnchor) }
            return anchored.toString()
        }

    val trimmedText: String
        get() = text?.toString()?.trim() ?: ""

    val isBlank: Boolean
        get() = text.isNullOrBlank()

    fun setCursorToEnd()
    {
        setSelection(text?.length ?: 0)
    }

    /** Focuses the field with the cursor at the end, and shows the keyboard if asked. */
    fun forceFocus(showKeyboard: Boolean)
    {
        requestFocus()
        setCursorToEnd()
        if (showKeyboard) AppUtil.showKeyboard(this)
    }

    fun forceClearFocus(hideKeyboard: Boolean)
    {
        clearFocus()
        if (hideKeyboard) AppUtil.hideKeyboard()
    }

    override fun insertMention(mention: Mentionable)
    {
        insertedMentions.add(mention)
        super.insertMention(mention)
    }

    override fun setMentionSpanConfig(config: MentionSpanConfig)
    {
        spanConfig = config
        super.setMentionSpanConfig(config)
    }

    /** Sets text written with mention anchors; the anchors of mentions inserted here become mentions again. */
    fun setMentionText(anchoredText: String)
    {
        val built = SpannableStringBuilder(anchoredText)
        insertedMentions.forEach { mention ->
            val name = mention.suggestiblePrimaryText
            var start = built.indexOf(mentionAnchor + name)
            while (start >= 0)
            {
                built.delete(start, start + mentionAnchor.length)
                built.setSpan(MentionSpan(mention, spanConfig), start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                start = built.indexOf(mentionAnchor + name, start + name.length)
            }
        }
        setText(built)
    }

    /** Puts a space at the cursor, as after an inserted mention. */
    fun appendSpace()
    {
        text.insert(selectionEnd.coerceAtLeast(0), " ")
    }

    fun clear()
    {
        text.clear()
    }

    fun addAfterTextChangedWatcher(watcher: (Editable) -> Unit)
    {
        addTextChangedListener(object : TextWatcher
        {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) = watcher(s)
        })
    }
}
