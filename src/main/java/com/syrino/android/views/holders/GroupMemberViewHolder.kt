/*
 * Binds a search result for a circle or course to a list row. A SpaceInfo built from the result
 * supplies the avatar, title and subtitle, and a tap on the content selects that space by its id.
 * The spinner and the content layout are handed to the paginated adapter as its loading and
 * content views.
 */
package com.syrino.android.views.holders

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrino.android.R
import com.syrino.android.extensions.setMargins
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.presenters.ContentController
import com.syrino.android.views.adapters.PaginatedRecyclerViewAdapter
import com.syrino.android.views.ui.AsyncCircularImageView
import com.syrino.android.views.ui.SpinnerView

/**
 * A circle or course row for a member of it: avatar, title and subtitle; a tap opens the space.
 */
class GroupMemberViewHolder @JvmOverloads constructor(view: View, adapter: RecyclerView.Adapter<*>, removeTopMargin: Boolean = false) : PaginatedRecyclerViewAdapter.ViewHolder(view)
{
    private val spinnerView: SpinnerView = view.findViewById(R.id.spinner)
    private val contentLayout: LinearLayout = view.findViewById(R.id.content_layout)

    init
    {
        // Only when removeTopMargin is true is the top margin set to 0; otherwise null is passed.
        contentLayout.setMargins(top = if (removeTopMargin) 0 else null)
    }

    override fun getLoadingView() = spinnerView

    override fun getContentView() = contentLayout

    fun bind(item: SearchResultData)
    {
        val info = SpaceInfo(item)
        // The views are looked up inside contentLayout on every bind.
        contentLayout.findViewById<AsyncCircularImageView>(R.id.avatar_image).load(info.avatarUrl)
        contentLayout.findViewById<TextView>(R.id.title_textview).text = info.spaceTitle
        contentLayout.findViewById<TextView>(R.id.subtitle_textview).text = info.spaceSubTitle
        // The listener is replaced on each bind, so a recycled row opens the space it shows now.
        contentLayout.setOnClickListener { ContentController.selectSpaceId(info.spaceId).go() }
    }
}
