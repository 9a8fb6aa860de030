/*
 * Binds a topic to a list row with its name and description. A tap opens the topic through a
 * SpaceInfo built from it. The spinner and the content layout serve as the paginated adapter's
 * loading and content views.
 */
package com.syrino.android.views.holders

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.json.data.space.TopicData
import com.syrino.android.presenters.ContentController
import com.syrino.android.views.adapters.PaginatedRecyclerViewAdapter
import com.syrino.android.views.ui.SpinnerView

/**
 * A topic row of a space's pinned items: name and description; a tap opens the topic.
 */
class TopicViewHolder(view: View, adapter: RecyclerView.Adapter<*>, space: SpaceInfo) : PaginatedRecyclerViewAdapter.ViewHolder(view)
{
    private val spinnerView: SpinnerView = view.findViewById(R.id.spinner)
    private val contentLayout: LinearLayout = view.findViewById(R.id.content_layout)

    override fun getLoadingView() = spinnerView

    override fun getContentView() = contentLayout

    fun bind(topic: TopicData)
    {
        contentLayout.findViewById<TextView>(R.id.title_textview).text = topic.name
        contentLayout.findViewById<TextView>(R.id.subtitle_textview).apply {
            // A blank description, such as "  ", hides the subtitle; the text is set either way.
            visible(topic.description.isNotBlank())
            text = topic.description
        }
        // The SpaceInfo is built at tap time from the topic bound last.
        contentLayout.setOnClickListener { ContentController.selectSpaceInfo(SpaceInfo(topic)).go() }
    }
}
