package com.syrino.android.views.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.syrino.android.extensions.visible
import com.syrino.android.models.data.BaseDiscovery
import com.syrino.android.presenters.link.DeepLinkManager

/**
 * The "see more" of a discovery row: it follows the row's link, and it hides while the cards are
 * scrolled away from the row's start.
 */
object DiscoveryViewHelper
{
    @JvmStatic
    fun addOnScrollListener(textLayout: View, recycler: RecyclerView, seeMore: View)
    {
        recycler.clearOnScrollListeners()
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener()
        {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int)
            {
                seeMore.visible(!recyclerView.canScrollHorizontally(-1))
                textLayout.isClickable = seeMore.visibility == View.VISIBLE
            }
        })
    }

    @JvmStatic
    fun addSeeMoreOnClickListener(textLayout: View, discovery: BaseDiscovery)
    {
        textLayout.setOnClickListener { DeepLinkManager.handleLink(discovery.moreLink, true) {} }
    }
}
