/*
 * Fills a member card from its model: render sets the name's link colour and shows the divider
 * only for style 2, and populate loads the avatar and texts.
 */
package com.syrino.android.views.component.content.detail

import android.view.View
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.content.detail.MemberAttributionCardModel
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.AsyncCircularImageView

/**
 * The member's avatar, name and segment line; its name takes the theme's link colour.
 */
class MemberAttributionCardComponent(model: MemberAttributionCardModel) : BaseComponent<MemberAttributionCardComponent, MemberAttributionCardModel>(model)
{
    private var style = 0

    /** Style 2 is the card under an article, with a divider line above it. */
    fun setStyle(style: Int): MemberAttributionCardComponent = apply { this.style = style }

    override fun getLayoutResource() = R.layout.component_member_attribution_card

    override fun onInitializeLayout(view: View) {}

    override fun onRenderLayout()
    {
        rootView.findViewById<TextView>(R.id.name_textview).setTextColor(model.themeContext.linkColor)
        // Any style other than 2 hides the divider; style is read here at render time, so a later
        // setStyle waits for the next render.
        rootView.findViewById<View>(R.id.divider).visible(style == 2)
    }

    override fun onPopulateView()
    {
        rootView.findViewById<AsyncCircularImageView>(R.id.avatar_image).load(model.member.avatarUrl)
        rootView.findViewById<TextView>(R.id.name_textview).text = model.member.name
        rootView.findViewById<TextView>(R.id.segment_textview).apply {
            // A blank segment hides its line instead of leaving an empty row.
            visible(model.segment.isNotBlank())
            text = model.segment
        }
    }
}
