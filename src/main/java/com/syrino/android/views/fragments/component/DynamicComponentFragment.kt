package com.syrino.android.views.fragments.component

import android.widget.ScrollView
import com.syrino.android.views.component.BaseComponent

/**
 * A component screen whose header scrolls away with its content: hero components sit at the top
 * of the body, above the rest.
 */
abstract class DynamicComponentFragment : FullComponentFragment()
{
    private var heroCount = 0

    override fun onSetupComponents()
    {
        heroCount = 0
    }

    /** A component of the scrolling header, after the earlier ones. */
    fun addHeroComponent(component: BaseComponent<*, *>)
    {
        addBodyComponentAt(heroCount++, component)
    }

    fun scrollToBottom()
    {
        (rootView.findViewWithTag<ScrollView>(FullComponentFragment.BODY_SCROLL_TAG))?.let { scroll -> scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) } }
    }
}
