/*
 * Hosts several child list fragments in one frame, under a shared title and a horizontally
 * scrolling row of text tabs. onCreateView builds the layout. onViewCreated clears the
 * registrations and calls onSetupParent, and once that reports completion with the view still
 * present, each child is added hidden, a tab is made for it, and onPopulateParent runs.
 * switchToChild shows one child, hides the others, refreshes the shown child when it is a list
 * child, and highlights its tab. The title helpers all edit one shared TitleModel.
 */
package com.syrino.android.views.fragments.lists

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.syrino.android.R
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.presenters.FeedManager
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.MBFragment

/**
 * A screen of several lists under one title, one tab each (events by time, members by RSVP...).
 * Subclasses register their lists in onSetupParent, then set the title and pick the first tab in
 * onPopulateParent.
 */
abstract class BaseListParentFragment : MBFragment()
{
    /**
     * The id serves both as the child's fragment tag and as its tab's view tag.
     */
    private class Child(val id: String, val title: String, val fragment: MBFragment)

    private val children = ArrayList<Child>()
    /**
     * Stays null until the first switchToChild call, so getCurrentChildFragment returns null
     * before then.
     */
    private var currentChildId: String? = null
    private val titleModel: TitleModel by lazy { TitleModel.createFor(this) }
    private lateinit var titleComponent: TitleComponent
    private var tabRow: LinearLayout? = null

    /** Registers the lists, then runs [onComplete] (later, when it needs a fetch first). */
    protected abstract fun onSetupParent(onComplete: MNAction)

    protected abstract fun onPopulateParent()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val context = inflater.context
        val titleContainer = FrameLayout(context)
        tabRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // Children are added into this container by its id.
        val childContainer = FrameLayout(context).apply { id = R.id.list_parent_container }
        titleComponent = TitleComponent(titleModel).attachToFragment(this, titleContainer)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(android.R.color.white)
            addView(titleContainer)
            addView(HorizontalScrollView(context).apply { addView(tabRow) })
            // A height of 0 with weight 1 lets the children fill whatever space the title and tabs
            // leave.
            addView(childContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // Cleared so that a recreated view does not register each list twice.
        children.clear()
        // onComplete may run after a fetch. The check skips setup when the view is already gone by
        // then.
        onSetupParent { if (isViewAvailable()) onChildrenReady() }
    }

    private fun onChildrenReady()
    {
        val transaction = childFragmentManager.beginTransaction()
        children.forEach { child ->
            if (childFragmentManager.findFragmentByTag(child.id) == null)
            {
                // A child is added only when no fragment with its tag exists yet. It is added
                // hidden, so nothing shows until switchToChild.
                transaction.add(R.id.list_parent_container, child.fragment, child.id).hide(child.fragment)
            }
            tabRow?.addView(createTab(child))
        }
        // Committed synchronously so the children are attached before onPopulateParent picks a
        // tab.
        transaction.commitNow()
        onPopulateParent()
    }

    private fun createTab(child: Child) = TextView(requireContext()).apply {
        text = child.title
        gravity = Gravity.CENTER
        val padding = resources.getDimensionPixelSize(R.dimen.shell_dialog_padding)
        setPadding(padding, padding / 2, padding, padding / 2)
        tag = child.id
        setOnClickListener { switchToChild(child.id) }
    }

    protected fun registerList(id: String, title: String, fragment: MBFragment)
    {
        children.add(Child(id, title, fragment))
    }

    protected fun switchToChild(id: String)
    {
        // An unknown id falls back to the first child, and with no children the call does nothing.
        // For example, with children a and b, switchToChild("x") shows a.
        val target = children.firstOrNull { it.id == id } ?: children.firstOrNull() ?: return
        val transaction = childFragmentManager.beginTransaction()
        // Children are compared by identity, so exactly one is shown and all the others are
        // hidden.
        children.forEach { if (it === target) transaction.show(it.fragment) else transaction.hide(it.fragment) }
        transaction.commitNow()
        currentChildId = target.id
        // A list changed while hidden (another instance of the event, say) fetches again.
        (target.fragment as? BaseListChildFragment<*>)?.refreshList()
        tabRow?.let { row ->
            for (i in 0 until row.childCount)
            {
                // Every view in the row is a TextView made by createTab, tagged with its child's
                // id.
                val tab = row.getChildAt(i) as TextView
                tab.isSelected = tab.tag == target.id
                // The selected tab is drawn fully opaque and the others at half alpha.
                tab.alpha = if (tab.isSelected) 1f else 0.5f
            }
        }
    }

    fun getChildFragment(id: String): MBFragment? = children.firstOrNull { it.id == id }?.fragment

    fun getCurrentChildFragment(): MBFragment? = currentChildId?.let { getChildFragment(it) }

    //region Title
    protected fun setTitle(title: String)
    {
        // Each title helper changes the shared titleModel and then calls markDirty on it.
        titleModel.setTitle(title).markDirty()
    }

    protected fun setTitleLeftBackOrDismiss()
    {
        titleModel.setPrimaryLeftAsBackOrDismiss(this).markDirty()
    }

    protected fun setTitleRightIcon(@DrawableRes icon: Int, onClick: MNAction)
    {
        titleModel.setPrimaryRightIcon(icon) { onClick.run() }.markDirty()
    }

    protected fun setTitleSecondaryRightIcon(@DrawableRes icon: Int, onClick: MNAction)
    {
        titleModel.setSecondaryRightIcon(icon) { onClick.run() }.markDirty()
    }

    /** New activity in the space shows on the title's drawer button. */
    protected fun registerTitleFeedActivityListeners(spaceId: Long)
    {
        // Uses titleComponent, which is only set in onCreateView, so this must be called after the
        // view exists.
        FeedManager.setupFeedActivityListeners(spaceId, this, titleComponent)
    }

    protected fun string(@StringRes res: Int): String = getString(res)

    protected fun stringTemplate(@StringRes res: Int, vararg args: Any?): String = getString(res, *args)
    //endregion
}
