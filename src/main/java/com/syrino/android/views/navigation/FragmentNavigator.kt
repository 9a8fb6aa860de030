package com.syrino.android.views.navigation

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.data.query.FeedQueryOptions
import com.syrino.android.views.dialogs.MBDialog
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.MBFragment
import com.syrino.android.views.fragments.MainFeedFragment
import com.syrino.android.views.fragments.MainFragment
import com.syrino.android.views.fragments.profile.ProfileFragment
import timber.log.Timber
import java.io.Serializable

/**
 * Moves between the app's screens. Screens stack in the main activity's fragment container;
 * @PopupNavigation screens stack inside the full screen container dialog instead. Transitions:
 * 0 none, 3 fade, any other a slide.
 */
object FragmentNavigator
{
    private var returnIntent: Intent? = null
    private var requestCount = 0
    private val requesters = HashMap<String, MBFragment>()

    private val fragmentManager: FragmentManager
        get() = MBApplication.getMainActivity().supportFragmentManager

    @JvmStatic
    @JvmOverloads
    fun showFragment(fragment: MBFragment, clearStack: Boolean = false, transition: Int = 1)
    {
        Timber.d("Showing ${fragment.javaClass.simpleName} (clear stack: $clearStack)")

        if (isPopupNavigation(fragment) && !clearStack)
        {
            FullScreenContainerDialog.showFragment(fragment)
            return
        }

        FullScreenContainerDialog.forceDismissIfShowing()
        val manager = fragmentManager
        val tag = fragment.javaClass.name

        if (clearStack)
        {
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        else if (fragment.javaClass.isAnnotationPresent(SingleInstanceNavigation::class.java)
                 && manager.findFragmentByTag(tag) != null)
        {
            // The earlier instance and everything above it go first.
            manager.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        val transaction = manager.beginTransaction()
        applyTransition(transaction, transition)
        transaction.replace(R.id.fragment_container, fragment, tag)

        // The bottom screen of the stack is not a back stack entry: back from it leaves the app.
        if (!clearStack && manager.findFragmentById(R.id.fragment_container) != null)
        {
            transaction.addToBackStack(tag)
        }

        transaction.commitAllowingStateLoss()
        executePending(manager)
    }

    /** Shows the screen and returns the key its result will come back under (onFragmentResult). */
    @JvmStatic
    fun showFragmentForResult(fragment: MBFragment): String
    {
        val requestKey = "request:" + (++requestCount)
        requesters[requestKey] = getCurrentFragment()
        fragment.arguments = (fragment.arguments ?: android.os.Bundle()).apply { putString(MBFragment.ARGUMENT_REQUEST_KEY, requestKey) }
        showFragment(fragment)
        return requestKey
    }

    /** The screen that waited for this request gets no result. */
    @JvmStatic
    fun cancelRequest(requestKey: String)
    {
        requesters.remove(requestKey)
    }

    @JvmStatic
    fun showDialog(dialog: MBDialog)
    {
        Timber.d("Showing Dialog ${dialog.javaClass.simpleName}")
        dialog.show(fragmentManager, dialog.javaClass.name)
        executePending(fragmentManager)
    }

    /** The screen the user sees: the top popup if one is open, else the top screen. */
    @JvmStatic
    fun getCurrentFragment(): MBFragment
    {
        return FullScreenContainerDialog.getInstance()?.getTopFragment() ?: getCurrentFragmentNonDialog()
    }

    /** The top screen of the main container, under any popup. The main screen's is its feed. */
    @JvmStatic
    fun getCurrentFragmentNonDialog(): MBFragment
    {
        val fragment = fragmentManager.findFragmentById(R.id.fragment_container) as MBFragment
        return (fragment as? MainFragment)?.getMainFeedFragment() ?: fragment
    }

    /** Sets what the screen under the current one gets back (onUpdateFragmentView) when it returns. */
    @JvmStatic
    fun setReturnIntent(intent: Intent)
    {
        returnIntent = intent
    }

    @JvmStatic
    fun isPopupNavigation(fragment: Fragment): Boolean = isPopupNavigation(fragment.javaClass)

    @JvmStatic
    fun isPopupNavigation(fragmentClass: Class<*>): Boolean = fragmentClass.isAnnotationPresent(PopupNavigation::class.java)

    /** Back: a screen may take it (OnBackInterceptListener) or ask first (OnFragmentBackListener). */
    @JvmStatic
    fun handleBackPressed()
    {
        val current = getCurrentFragment()

        if (!current.canNavigate())
        {
            return
        }

        if (current is com.syrino.android.views.callbacks.OnBackInterceptListener && current.onBackPressed())
        {
            return
        }

        if (current is com.syrino.android.views.callbacks.OnFragmentBackListener)
        {
            current.onBack { popFragment(current) }
        }
        else
        {
            popFragment(current)
        }
    }

    @JvmStatic
    fun popToMainFeedFragment()
    {
        FullScreenContainerDialog.forceDismissIfShowing()
        val manager = fragmentManager
        // The main screen sits at the bottom of the stack once the core is launched.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        deliverReturnIntent()
    }

    /** Notifications are listed in the drawer: back to the main feed with the drawer open. */
    @JvmStatic
    fun popToNotificationsFragment()
    {
        popToMainFeedFragment()
        MBApplication.getMainActivity().openDrawer(true)
    }

    /** Pops the popups above the nearest profile screen, or back to the main feed without one. */
    @JvmStatic
    fun popToProfileFragment()
    {
        val container = FullScreenContainerDialog.getInstance()
        if (container == null || !container.popTo(ProfileFragment::class.java))
        {
            popToMainFeedFragment()
        }
    }

    @JvmStatic
    fun updateMainFeedFragmentFilters(options: FeedQueryOptions)
    {
        popToMainFeedFragment()
        (getCurrentFragmentNonDialog() as? MainFeedFragment)?.updateFilters(options)
    }

    /** Leaves the given screen (the current one) and hands its result and return intent back. */
    private fun popFragment(fragment: MBFragment)
    {
        val requestKey = fragment.arguments?.getString(MBFragment.ARGUMENT_REQUEST_KEY)
        val result: Serializable? = fragment.fragmentResult
        val container = FullScreenContainerDialog.getInstance()

        when
        {
            container != null -> container.popFragment()
            fragmentManager.backStackEntryCount > 0 -> fragmentManager.popBackStackImmediate()
            else ->
            {
                Timber.d("Back on the bottom screen: leaving the app")
                MBApplication.getMainActivity().finish()
                return
            }
        }

        if (requestKey != null)
        {
            val requester = requesters.remove(requestKey)
            // A screen left without a result (Back) answers nothing.
            if (result != null) requester?.deliverFragmentResult(requestKey, result)
        }
        deliverReturnIntent()
    }

    /** Called when a popup container closes, so the screen under it gets the return intent. */
    @JvmStatic
    fun deliverReturnIntent()
    {
        val intent = returnIntent ?: Intent()
        returnIntent = null
        try
        {
            getCurrentFragment().deliverReturnIntent(intent)
        }
        catch (e: RuntimeException)
        {
            Timber.d("No screen to return to")
        }
    }

    private fun applyTransition(transaction: FragmentTransaction, transition: Int)
    {
        when (transition)
        {
            0 -> return
            3 -> transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
            else -> transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.slide_out_right)
        }
    }

    private fun executePending(manager: FragmentManager)
    {
        try
        {
            manager.executePendingTransactions()
        }
        catch (e: IllegalStateException)
        {
            // Already inside a transaction: it runs right after.
            Timber.v("Deferred fragment transaction: %s", e.message)
        }
    }
}
