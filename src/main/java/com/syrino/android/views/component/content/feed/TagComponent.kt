/*
 * Shows the model's visible tags as a horizontal row of text views, rebuilt in code on every
 * populate. One text colour is chosen per populate from the model's contrast style and used for
 * every tag. Each tag's tap goes back to the model through signalTagClick with that tag.
 */
package com.syrino.android.views.component.content.feed

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.getDp
import com.syrino.android.models.component.content.feed.TagModel
import com.syrino.android.models.utils.MNColor
import com.syrino.android.views.component.BaseComponent

/**
 * A row of the card's visible tags; tapping one reports it to the model's listener.
 */
class TagComponent(model: TagModel) : BaseComponent<TagComponent, TagModel>(model)
{
    override fun getLayoutResource() = R.layout.component_tags

    override fun onInitializeLayout(view: View) {}

    override fun onRenderLayout() {}

    override fun onPopulateView()
    {
        val tagsLayout = rootView.findViewById<LinearLayout>(R.id.tags_layout)
        // Cleared first, because every populate adds all tags afresh.
        tagsLayout.removeAllViews()

        // Same colours as the card's story text for each contrast style.
        val textColor = when (model.contrastStyle)
        {
            1 -> MNColor.white_alpha80
            // Style 2 follows the theme's on-button colour. Any other value besides 1, 0 included,
            // falls back to grey_5.
            2 -> model.themeContext.textOnButtonColor
            else -> getColor(R.color.grey_5)
        }

        for (tag in model.visibleTags)
        {
            val tagView = TextView(rootView.context).apply {
                text = tag.name
                setTextColor(textColor)
                // Each lambda captures its own tag, so every view reports the tag it shows.
                setOnClickListener { model.signalTagClick(tag) }
            }
            // Only a right margin is set, so tags are pixel_8dp apart and the last tag keeps a
            // trailing gap.
            tagsLayout.addView(tagView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = getDp(R.dimen.pixel_8dp) })
        }
    }
}
