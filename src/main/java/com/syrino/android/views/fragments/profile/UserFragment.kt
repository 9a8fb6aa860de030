/*
 * Shows one person's activity feed as a profile screen, with a header above the feed that links to
 * the profile and, for the logged-in user, to settings, purchases, saved posts and network
 * settings. The companion builders attach a Person argument, which personArgument reads back on
 * each access. onCreateView sets up the title bar, swipe refresh and recycler view before calling
 * initialize(). fetchFeed and refreshFeed both go through loadFeed to FeedPresenter.getMemberFeed.
 * The header's populate reads mAdapter and mHasLoadedAtLeastOnce, so its empty-state views follow
 * the feed's load state.
 */
package com.syrino.android.views.fragments.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.syrino.android.R
import com.syrino.android.extensions.ColorPainter
import com.syrino.android.models.FragmentModel
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.FeedContext
import com.syrino.android.models.data.Person
import com.syrino.android.models.data.User
import com.syrino.android.models.global.AppModel
import com.syrino.android.models.global.CoachmarksModel
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.presenters.FeedPresenter
import com.syrino.android.presenters.PaymentController
import com.syrino.android.presenters.utils.BroadcastUtil
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.utils.DirtyFeedUtils
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.BaseFeedFragment
import com.syrino.android.views.fragments.PinnedItemsFragment
import com.syrino.android.views.fragments.PostFragment
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.fragments.settings.SettingsRootFragment
import com.syrino.android.views.navigation.FeedNavigation
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.ui.MBRecyclerView
import com.syrino.android.views.utils.ViewHelper
import com.syrino.android.views.widgets.RecyclerViewHeader

import kotlin.jvm.JvmStatic

import kotlinx.android.synthetic.main.user_fragment_header.view.*

import timber.log.Timber

@FeedNavigation
class UserFragment : BaseFeedFragment() {

  private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout

  /**
   * The getter re-reads the arguments on every access and falls back to Person.empty() when no
   * person was attached.
   */
  private val personArgument: Person
    get() = getArgumentSafe(ARG_PERSON, Person.empty())

  override fun getFeedContext(): Int = FeedContext.USER

  /**
   * Created with the fragment, so getContainerTitleModel and onCreateView share one instance; its
   * title is filled in later by onCreateView.
   */
  private val titleModel: TitleModel = TitleModel.createFor(this).setColorStyle(1)

  override fun getContainerTitleModel(): TitleModel? = titleModel

  companion object {
    private const val ARG_PERSON = "person"

    @JvmStatic
    fun create(person: Person): UserFragment {
      val fragment = UserFragment()
      HackUtil.attachFragmentArg(fragment, ARG_PERSON, person)
      return fragment
    }

    @JvmStatic
    fun createForCurrentUser(): UserFragment {
      return create(User.current().buildPerson())
    }

    @JvmStatic
    fun createForMember(member: MemberData): UserFragment {
      // When the member is the logged-in user, the Person is built from
      // User.current().buildPerson() instead of from the member record.
      return if (User.current().isSelf(member)) {
        createForCurrentUser()
      } else create(Person.create(member))
    }
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    val view: View = inflater.inflate(
        R.layout.user_fragment, container, false
    )

    // The current user gets the fixed your_profile string, and anyone else gets the activity
    // template filled with their first name.
    val title = when {
      personArgument.isCurrentUser -> StringUtil.getString(R.string.your_profile)
      else -> StringUtil.getStringTemplate(
          R.string.users_activity_template, personArgument.firstName
      )
    }

    // Tapping the title scrolls the feed back to position 0, and the recycler view is looked up by
    // id at tap time.
    titleModel.setTitle(title) {
      view.findViewById<MBRecyclerView>(R.id.userFeedRecyclerView).scrollToPosition(0)
    }

    if (personArgument.isCurrentUser) titleModel.setPrimaryLeftAsDrawer()

    TitleComponent(titleModel).attachToFragment(this, view.findViewById(R.id.topBarLayout))

    // This must be assigned here because isRefreshing() reads it, and that lateinit read throws if
    // it runs before onCreateView.
    mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
    mSwipeRefreshLayout.setOnRefreshListener {
      this@UserFragment.refreshFeed()
    }

    // The recycler view and header are put in place before the inherited initialize() is called.
    mRecyclerView = view.findViewById(R.id.userFeedRecyclerView)
    setHeader(UserHeader())
    initialize()

    // The coachmark is marked shown before the broadcast, so it fires once and later profile
    // screens skip it.
    if (personArgument.isCurrentUser && CoachmarksModel.getInstance().shouldShowCoachmark("pref_bottom_bar_profile_tab_pulse")) {
      CoachmarksModel.getInstance().markCoachmarkShown("pref_bottom_bar_profile_tab_pulse")
      BroadcastUtil.sendLocalBroadcast("event:data:notification", Bundle())
    }

    return view
  }

  override fun onResume() {
    super.onResume()
    // Each time the screen resumes it records USER as the app-wide feed context, then reloads the
    // feed if DirtyFeedUtils finds it stale.
    AppModel.getInstance().feedContext = feedContext
    DirtyFeedUtils.refreshFeedIfNeeded(this)
  }

  override fun isViewAvailable(): Boolean {
    return isVisible
  }

  override fun onUpdateFragmentView(intent: Intent) {
    super.onUpdateFragmentView(intent)
    DirtyFeedUtils.refreshFeedIfNeeded(this)
    // mAdapter is null-checked here because an update can arrive before the base class has created
    // the adapter.
    if (mAdapter != null) {
      mAdapter.notifyDataSetChanged()
    }
  }

  override fun onCreateFragmentModel(): FragmentModel {
    // Another person's feed gets a FragmentModel keyed "members", and the user's own profile keeps
    // the base model.
    return if (!personArgument.isCurrentUser) {
      FragmentModel(this, "members")
    } else super.onCreateFragmentModel()
  }

  override fun fetchFeed() {
    loadFeed(false)
  }

  override fun refreshFeed() {
    loadFeed(true)
  }

  override fun isRefreshing(): Boolean {
    return mSwipeRefreshLayout.isRefreshing
  }

  override fun setDetailBackgroundImage(url: String) {}

  override fun setDetailBackgroundColor(color: Int) {}

  /**
   * Requests 10 items. A refresh passes null as the cursor so the feed starts over, while paging
   * passes mFeeds.maxPosition to continue after the last loaded item. The spinner is cleared only
   * in the success callback, and errors go to onGetFeedError.
   */
  private fun loadFeed(refresh: Boolean) {
    FeedPresenter.getMemberFeed(this,
        personArgument.id, mFeeds, 
        {
          onGetFeedSuccess()
          mSwipeRefreshLayout.isRefreshing = false
        }, 
        { error -> onGetFeedError(error) },
        10, null, if (refresh) null else mFeeds.maxPosition)
  }

  /**
   * Supplies the view above the feed rows: inflate builds and tints it, and populate wires it from
   * personArgument and the adapter state.
   */
  inner class UserHeader : RecyclerViewHeader {

    override fun inflate(inflater: LayoutInflater): View {
      // Inflated with no parent, and the arrow icons and empty-activity background are tinted in
      // code.
      val view: View = inflater.inflate(
          R.layout.user_fragment_header, null)
      ColorPainter.paint(view.findViewById<ImageView>(R.id.viewProfileArrow), R.color.grey_6)
      ColorPainter.paint(view.findViewById<ImageView>(R.id.personalSettingsArrow), R.color.grey_6)
      ColorPainter.paint(view.findViewById<ImageView>(R.id.purchasesArrow), R.color.grey_6)
      ColorPainter.paint(view.findViewById<ImageView>(R.id.savedPostsArrow), R.color.grey_6)
      ColorPainter.paint(view.findViewById<ImageView>(R.id.networkSettingsArrow), R.color.grey_6)
      ColorPainter.paint(view.findViewById<View>(R.id.emptyActivityLayout).background, R.color.grey_2)
      return view
    }

    override fun populate(view: View) {
      view.userProfileButton.setOnClickListener {
        Timber.d("Launching Profile for " + personArgument.id)
        FragmentNavigator.showFragment(ProfileFragment.createForUser(personArgument.id))
      }

      // When the ids match, the avatar comes from User.current() and not from the Person stored in
      // the arguments.
      if (personArgument.id == User.current().id) {
        view.userProfileAvatar.load(User.current().avatarUrl)
      } else {
        view.userProfileAvatar.load(personArgument.avatarUrl)
      }

      view.userNameTextview.text = personArgument.fullName

      // The visibility of the settings and saved-posts buttons and the your-activity label follows
      // isCurrentUser through ViewHelper.toggleViews.
      ViewHelper.toggleViews(
          personArgument.isCurrentUser,
          view.personalSettingsButton,
          view.savedPostsButton,
          view.yourActivityTextview
      )
      // The other-member empty text is removed first and only shown again by the last branch
      // below.
      ViewHelper.removeViews(view.memberEmptyActivityText)
      if (personArgument.isCurrentUser) {
        view.personalSettingsButton.setOnClickListener { v: View? ->
          FragmentNavigator.showFragment(SettingsRootFragment())
        }

        // The purchases entry is shown and wired only when the user has purchases or
        // subscriptions; otherwise it is removed.
        val hasPurchasesOrSubscriptions: Boolean = User.current().hasPurchasesOrSubscriptions()
        if (hasPurchasesOrSubscriptions) {
          ViewHelper.showViews(view.purchasesButton)
          view.purchasesButton.setOnClickListener { v: View? ->
            PaymentController.launchPurchases {}
          }
        } else {
          ViewHelper.removeViews(view.purchasesButton)
        }

        view.savedPostsButton.setOnClickListener { v: View? ->
          PinnedItemsFragment.createForSavedPosts().show()
        }

        // The network settings entry appears only for hosts.
        if (User.current().isHost) {
          ViewHelper.showViews(view.networkSettingsButton)
          view.networkSettingsButton.setOnClickListener {
            WebUiNavigator.inNetwork().settings().show()
          }
        } else {
          ViewHelper.removeViews(view.networkSettingsButton)
        }

        // The empty state shows only when the adapter is empty and at least one load has finished,
        // so it stays hidden while the first fetch is running.
        ViewHelper.toggleViews(
            mAdapter.isEmpty() && mHasLoadedAtLeastOnce, view.emptyActivityLayout
        )
        if (mAdapter.isEmpty() && mHasLoadedAtLeastOnce) {
          val model = ButtonModel()
          model.setTitle(StringUtil.getString(R.string.create_post))
          val component = ButtonComponent(model)
          component
              .setStyle(ButtonStyle.FILL_NETWORK)
              .setOnClickListener {
                FragmentNavigator.showFragment(PostFragment())
              }
          // The button component is attached into the createPostButton placeholder and then
          // rendered, and a tap opens a new PostFragment.
          component.attachRootView(view.findViewById(R.id.createPostButton), layoutInflater)
          component.renderAndPopulate()
        }
      } else if (mAdapter.isEmpty() && mHasLoadedAtLeastOnce) {
        ViewHelper.showViews(view.memberEmptyActivityText)
        view.memberEmptyActivityText.text = StringUtil.getStringTemplate(
            R.string.member_no_activity_yet_template, personArgument.firstName
        )
      }
    }
  }
}
