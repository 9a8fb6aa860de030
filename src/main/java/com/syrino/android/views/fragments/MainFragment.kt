package com.syrino.android.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syrino.android.R
import com.syrino.android.models.data.User
import com.syrino.android.presenters.link.DeepLinkManager
import com.syrino.android.presenters.network.PusherHandler
import com.syrino.android.views.fragments.settings.StrictPrivacyPopup
import com.syrino.android.views.navigation.FragmentNavigator
import timber.log.Timber

/**
 * The main screen of a signed-in session (App.launchAppCore): it holds the main feed, starts the
 * realtime channels of the session, asks for the network's terms when they are not accepted yet,
 * and opens a link that waited for it.
 */
class MainFragment : MBFragment()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        PusherHandler.subscribePresence()
        PusherHandler.subscribeUserForFeed()
        PusherHandler.subscribeUserForChat()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.main_feed_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        if (childFragmentManager.findFragmentById(R.id.main_feed_container) == null)
        {
            childFragmentManager.beginTransaction().add(R.id.main_feed_container, MainFeedFragment()).commitNow()
        }
        // A member who has not accepted the network's terms does so before anything else.
        if (!User.current().hasAcceptedPrivacyPolicy())
        {
            FragmentNavigator.showFragment(StrictPrivacyPopup.create(StrictPrivacyPopup.Type.SESSION))
            return
        }
        // After the transaction that adds this screen: a link may go back to the main feed.
        view.post { DeepLinkManager.handleDeferredLink { Timber.d("Deferred link: ${it.errorCode}") } }
    }

    override fun onDestroy()
    {
        PusherHandler.unSubscribe(2)
        PusherHandler.unSubscribe(3)
        super.onDestroy()
    }

    /** Whether the main feed shows its first card; the feed tells when that changes. */
    var isFeedAtTop = true
        private set

    fun feedReachedTop()
    {
        isFeedAtTop = true
    }

    fun feedScrolledAway()
    {
        isFeedAtTop = false
    }

    fun getMainFeedFragment(): MainFeedFragment? =
        if (isAdded) childFragmentManager.findFragmentById(R.id.main_feed_container) as? MainFeedFragment else null
}
