/*
 * Hands an already built View to the component framework as its root. The initialize, render and
 * populate hooks do nothing, so the view's content and look stay with whoever built it.
 */
package com.syrino.android.views.component.generic

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syrino.android.models.component.generic.ViewModel
import com.syrino.android.views.component.BaseComponent

/**
 * Wraps a view built in code, so it can sit among components.
 */
class ViewComponent<V : View>(val wrappedView: V) : BaseComponent<ViewComponent<V>, ViewModel>(ViewModel())
{
    override fun getLayoutResource(): Int = 0

    /**
     * Ignores the inflater and parent and returns the same wrapped instance on every call.
     */
    override fun inflateRootView(inflater: LayoutInflater, parent: ViewGroup?): View = wrappedView

    override fun onInitializeLayout(view: View) = Unit

    override fun onRenderLayout() = Unit

    override fun onPopulateView() = Unit
}
