/*
 * Hosts a stack of fragments in one full screen dialog, tracked through a single companion
 * instance. showFragment either pushes onto the open dialog or creates a new one, whose first
 * fragment waits in pendingRoot until the view exists. Each later push is a back stack entry in
 * the child fragment manager, with its class name as both tag and entry name, and popTo relies on
 * both. A title bar sits over the content in a shared FrameLayout, and the content's top padding
 * follows the bar's height unless the bar is set to overlay it. Closing clears the instance, sends
 * the broadcast and hands on the navigator's return intent.
 */
package com.syrino.android.views.dialogs.component

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import com.syrino.android.R
import com.syrino.android.presenters.utils.BroadcastUtil
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.dialogs.MBDialog
import com.syrino.android.views.fragments.MBFragment
import com.syrino.android.views.navigation.FragmentNavigator
import timber.log.Timber

/**
 * The full screen dialog that hosts @PopupNavigation screens: they stack inside it, under one
 * title bar that the top screen's title attaches to. Closing it sends
 * `event:ui:full_dialog_dismiss`.
 */
class FullScreenContainerDialog : MBDialog()
{
    /**
     * Holds the first fragment from showFragment until onViewCreated can add it. getTopFragment
     * reports it while the dialog is not yet added.
     */
    private var pendingRoot: MBFragment? = null
    private var titleContainer: FrameLayout? = null
    private var contentContainer: FrameLayout? = null
    private var topBarOverContainer = false

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created, so it is called here rather than in
        // onCreateDialog.
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        return object : Dialog(requireContext(), theme)
        {
            override fun onBackPressed()
            {
                // Back goes to the navigator instead of the dialog's default cancel, so a back
                // press does not close the container by itself.
                FragmentNavigator.handleBackPressed()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val root = FrameLayout(requireContext())
        contentContainer = FrameLayout(requireContext()).apply { id = R.id.full_dialog_container }
        titleContainer = FrameLayout(requireContext()).apply { id = R.id.full_dialog_title }
        root.addView(contentContainer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The title is added after the content, so the FrameLayout draws it on top.
        root.addView(titleContainer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Every layout of the title applies the padding again, so a title attached or resized
        // later moves the content to match.
        titleContainer!!.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyTopBarPosition() }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        pendingRoot?.let {
            // commitNow adds the root at once and without a back stack entry. That makes the root
            // what popFragment falls back to: after one push the count is 1, one pop shows the
            // root again, and the next pop closes the dialog.
            childFragmentManager.beginTransaction().add(R.id.full_dialog_container, it, it.javaClass.name).commitNow()
        }
        pendingRoot = null
    }

    /**
     * Before the dialog is added, or while the container is still empty, the pending root stands
     * in for the top fragment.
     */
    fun getTopFragment(): MBFragment? =
        if (!isAdded) pendingRoot
        else childFragmentManager.findFragmentById(R.id.full_dialog_container) as? MBFragment ?: pendingRoot

    fun pushFragment(fragment: MBFragment)
    {
        // replace together with addToBackStack lets a pop bring back the fragment beneath. State
        // loss is allowed, so a push after the state has been saved still goes through.
        childFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.slide_out_right)
            .replace(R.id.full_dialog_container, fragment, fragment.javaClass.name)
            .addToBackStack(fragment.javaClass.name)
            .commitAllowingStateLoss()
        // Runs the push right away, so getTopFragment called next already sees the new fragment.
        childFragmentManager.executePendingTransactions()
    }

    /** Pops the top popup; the last one closes the dialog. */
    fun popFragment()
    {
        if (childFragmentManager.backStackEntryCount > 0)
        {
            childFragmentManager.popBackStackImmediate()
        }
        else
        {
            // The last pop closes the container even when dismissal had been turned off.
            enableDismiss(true)
            dismiss()
        }
    }

    /** Pops down to the nearest popup of the class; false when none is open. */
    fun popTo(fragmentClass: Class<out MBFragment>): Boolean
    {
        if (fragmentClass.isInstance(getTopFragment())) return true
        // No fragment tagged with the class name means no popup of that class is open.
        if (childFragmentManager.findFragmentByTag(fragmentClass.name) == null) return false
        // Pops the entries above the one named after the class and keeps that one (flag 0). When
        // no entry has that name, as with the root, which was added without one, every entry is
        // popped back down to the root.
        return childFragmentManager.popBackStackImmediate(fragmentClass.name, 0)
            || childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    fun attachTitle(titleComponent: TitleComponent)
    {
        // Before the view exists there is no container, and the title is dropped.
        val container = titleContainer ?: return
        container.removeAllViews()
        titleComponent.attachRootView(container, layoutInflater)
    }

    fun removeTitleComponent()
    {
        titleContainer?.removeAllViews()
    }

    /** With true the content runs under the title bar, as for a header image. */
    fun setTopBarOverContainer(over: Boolean)
    {
        topBarOverContainer = over
        applyTopBarPosition()
    }

    private fun applyTopBarPosition()
    {
        // Example: a 56 px title bar gives the content 56 px of top padding, and with the bar over
        // the container the padding is 0.
        val top = if (topBarOverContainer) 0 else titleContainer?.height ?: 0
        // Padding is set only when it changes, so repeated title layouts do not ask for a relayout
        // each time.
        contentContainer?.let { if (it.paddingTop != top) it.setPadding(0, top, 0, 0) }
    }

    override fun dismiss()
    {
        // Clearing the instance first means a showFragment call during the close opens a new
        // container rather than pushing into this one.
        if (instance === this) instance = null
        super.dismiss()
    }

    override fun onDismiss(dialog: DialogInterface)
    {
        // A close that does not go through dismiss() still clears the instance here.
        if (instance === this) instance = null
        super.onDismiss(dialog)
        Timber.d("Full Screen Container Dismissed")
        BroadcastUtil.sendLocalBroadcast("event:ui:full_dialog_dismiss", Bundle())
        FragmentNavigator.deliverReturnIntent()
    }

    companion object
    {
        // The one open container, or null. It is set as soon as showFragment creates a dialog,
        // before the dialog is on screen, so isShowing is true from then on.
        private var instance: FullScreenContainerDialog? = null

        @JvmStatic
        fun getInstance(): FullScreenContainerDialog? = instance

        @JvmStatic
        fun isShowing(): Boolean = instance != null

        /** Shows the popup: on top of the open container, or in a new one. */
        @JvmStatic
        fun showFragment(fragment: MBFragment)
        {
            instance?.let {
                it.pushFragment(fragment)
                return
            }
            val dialog = FullScreenContainerDialog()
            dialog.pendingRoot = fragment
            instance = dialog
            FragmentNavigator.showDialog(dialog)
        }

        @JvmStatic
        fun attachTitleComponent(titleComponent: TitleComponent)
        {
            instance?.attachTitle(titleComponent)
        }

        /** Closes the container unless dismissal is turned off (e.g. by an expired subscription). */
        @JvmStatic
        fun dismissIfShowing()
        {
            // A container with dismissal turned off stays open. forceDismissIfShowing turns
            // dismissal back on and closes it anyway.
            instance?.takeIf { it.isDismissEnabled() }?.dismiss()
        }

        @JvmStatic
        fun forceDismissIfShowing()
        {
            instance?.let {
                it.enableDismiss(true)
                it.dismiss()
            }
        }
    }
}
