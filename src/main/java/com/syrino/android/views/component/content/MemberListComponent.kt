/*
 * Shows one member row and leaves expanding to a listener: a row tap hands this component to it,
 * and populate shows the details block only while the model says expanded. The profile link opens
 * the profile for the member id held in the model when tapped.
 */
package com.syrino.android.views.component.content

import android.view.View
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.content.MemberListModel
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.fragments.profile.ProfileFragment
import com.syrino.android.views.ui.AsyncCircularImageView

/**
 * Avatar, name and segment; a tap asks the list to expand the row, which then shows the headline,
 * the bio and a link to the profile.
 */
class MemberListComponent(model: MemberListModel) : BaseComponent<MemberListComponent, MemberListModel>(model)
{
    /**
     * Null until setOnExpandedListener is called; a row tap before that does nothing.
     */
    private var expandedListener: MNConsumer<MemberListComponent>? = null

    override fun getLayoutResource() = R.layout.component_member_list

    override fun onInitializeLayout(view: View)
    {
        view.findViewById<View>(R.id.member_row).setOnClickListener { expandedListener?.accept(this) }
        view.findViewById<TextView>(R.id.profile_link).setOnClickListener {
            ProfileFragment.createForUser(model.member.id).show()
        }
    }

    override fun onRenderLayout() {}

    override fun onPopulateView()
    {
        val member = model.member
        rootView.findViewById<AsyncCircularImageView>(R.id.avatar_image).load(member.avatarUrl)
        rootView.findViewById<TextView>(R.id.name_textview).text = member.name
        rootView.findViewById<TextView>(R.id.segment_textview).text = member.segment.name
        // The headline and bio are filled even while collapsed, so expanding takes only a model
        // change and a repopulate.
        rootView.findViewById<View>(R.id.details_layout).visible(model.isExpanded)
        rootView.findViewById<TextView>(R.id.headline_textview).text = member.miniBio
        rootView.findViewById<TextView>(R.id.bio_textview).text = member.introductionText
    }

    fun setOnExpandedListener(listener: MNConsumer<MemberListComponent>): MemberListComponent
    {
        expandedListener = listener
        return this
    }
}
