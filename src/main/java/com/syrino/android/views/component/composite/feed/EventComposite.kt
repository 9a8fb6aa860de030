/*
 * Renders an event post card, as a compact feed card or as an expanded detail view depending on
 * isDetailMode. onSetupComponents builds every child component and its view up front, and
 * onPopulateView then clears the container and re-adds those children in an order that depends on
 * the mode. Because of this, setup must run before populate. The detail-only children are lateinit
 * fields: the HTML body, the list of upcoming recurring instances and the RSVP presence bar. In
 * detail mode the RSVP members load asynchronously; a success stores them together with the
 * instance index and runs onPopulateView again, while a failure removes the bar.
 */
package com.syrino.android.views.component.composite.feed

import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.formatSmartDateLong
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.layoutInflater
import com.syrino.android.extensions.parseAsISO8601
import com.syrino.android.models.component.content.feed.EventCompositeModel
import com.syrino.android.models.component.content.feed.EventInfoModel
import com.syrino.android.models.component.content.shared.PresenceBarModel
import com.syrino.android.models.component.generic.HtmlModel
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.constants.RsvpResponse
import com.syrino.android.models.data.Event
import com.syrino.android.models.data.Person
import com.syrino.android.models.data.VideoSource
import com.syrino.android.models.data.cards.EventCard
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.models.json.data.webui.JSVideoSourceData
import com.syrino.android.models.utils.UrlUtil
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.video.VideoManager
import com.syrino.android.views.component.content.feed.EventInfoComposite
import com.syrino.android.views.component.content.shared.PresenceBarComponent
import com.syrino.android.views.component.generic.ContainerComponent
import com.syrino.android.views.component.generic.DividerComponent
import com.syrino.android.views.component.generic.HtmlComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.fragments.MessageFragment
import com.syrino.android.views.fragments.lists.members.RsvpMembersFragment
import com.syrino.android.views.fragments.profile.ProfileFragment
import com.syrino.android.views.navigation.FragmentNavigator
import timber.log.Timber

/**
 * containerComponent, feedCard, isDetailMode and the create/add helpers used below come from
 * PostCardComposite.
 */
class EventComposite(model: EventCompositeModel) : PostCardComposite<EventComposite, EventCompositeModel>(model) {
  private lateinit var topBodySpacer: DividerComponent
  private lateinit var titleTextComponent: TextComponent
  private lateinit var bodyTextComponent: TextComponent
  private lateinit var webViewComponent: HtmlComponent
  private lateinit var bottomBodySpacer: DividerComponent

  private lateinit var eventInfoComposite: EventInfoComposite

  /**
   * These exist only when setup ran in detail mode for a recurring event; onPopulateView reads
   * them under those same conditions.
   */
  private lateinit var nextInstancesContainer: ContainerComponent
  private lateinit var upcomingEventLabel: TextComponent
  /**
   * Holds three labels that are made once and refilled with instance dates on each populate.
   */
  private lateinit var nextInstancesList: MutableList<TextComponent>
  private lateinit var seeAllNextInstancesLabel: TextComponent

  /**
   * These are created only when shouldShowRsvpBar held during setup.
   */
  private lateinit var rsvpPresenceTopDivider: DividerComponent
  private lateinit var rsvpPresenceBar: PresenceBarComponent
  private lateinit var rsvpPresenceBottomDivider: DividerComponent

  /**
   * Stores the instance index whose RSVP members are held in rsvpMembers; onPopulateView compares
   * it with the current instance to decide whether to fetch.
   */
  private var loadedInstanceIndex: String = ""
  /**
   * Holds the members shown in the presence bar, replaced only by onRsvpMembersLoaded.
   */
  private var rsvpMembers: List<MemberData> = mutableListOf()

  override fun onSetupTitle(titleModel: TitleModel) {
    super.onSetupTitle(titleModel)
    // The card's event badge sets the secondary right item, or that item is removed, so the title
    // matches the current card either way.
    val badge = this.model.cardModel.eventBadge
    if (badge != null) {
      titleModel.setSecondaryRightBadge(badge)
    } else {
      titleModel.removeSecondaryRightItem()
    }
    titleModel.setColorStyle(0)
    titleModel.markDirty()
  }

  /**
   * Each component and its view are created here, and onPopulateView only configures them and adds
   * them to the container.
   */
  override fun onSetupComponents() {
    super.onSetupComponents()

    val inflater = this.rootView.layoutInflater
    val event = this.feedCard.post.event

    this.createAndAddContainer()
    this.createActionText()
    this.createAttributionTitle()

    this.topBodySpacer = DividerComponent.spaceDividerFullWeight().apply { createView(inflater) }

    this.eventInfoComposite = EventInfoComposite(EventInfoModel()).apply { createView(inflater) }

    this.titleTextComponent = TextComponent(TextModel()).apply { createView(inflater) }
    this.bodyTextComponent = TextComponent(TextModel()).apply { createView(inflater) }

    this.bottomBodySpacer = DividerComponent.spaceDividerFullWeight().apply { createView(inflater) }

    this.createTags()
    this.createLocationAndDateText()

    // The detail-only components are built in this branch; in feed mode only the action bar is
    // created and these fields stay uninitialized.
    if (this.isDetailMode) {
      this.webViewComponent = HtmlComponent(HtmlModel()).apply {
        createView(inflater)
        withTopMarginRes(R.dimen.pixel_16dp)
      }

      if (event.isRecurring) {
        this.nextInstancesContainer = ContainerComponent.createBox().apply {
          createView(inflater)
          withTopMarginRes(R.dimen.pixel_24dp)
          withHorizontalMarginsRes(R.dimen.pixel_10dp)
          withPaddingRes(R.dimen.pixel_24dp)
          model.setLightColor(false)
        }

        this.upcomingEventLabel = TextComponent.create(
          getString(R.string.upcoming_events).toUpperCase(),
          5309696
        ).apply { createView(inflater) }

        this.nextInstancesList = mutableListOf()
        // Three reusable instance labels are made; only the first gets a top margin, which
        // separates the list from the heading.
        for (i in 0..2) {
          var instanceLabel = TextComponent(TextModel()).apply { createView(inflater) }
          if (i == 0) {
            instanceLabel.withTopMarginRes(R.dimen.pixel_8dp)
          }
          this.nextInstancesList.add(instanceLabel)
        }

        this.seeAllNextInstancesLabel = TextComponent.create(
          getString(R.string.see_all).toUpperCase(),
          5439520
        ).apply {
          createView(inflater)
          withTopMarginRes(R.dimen.pixel_16dp)
        }
      }

      // This check runs again in onPopulateView, and the bar fields are touched there only under
      // it.
      if (shouldShowRsvpBar()) {
        this.rsvpPresenceTopDivider = DividerComponent.lineDividerLightBgFull().apply {
          createView(inflater)
          withHorizontalMarginsRes(R.dimen.pixel_16dp)
        }
        this.rsvpPresenceBar = PresenceBarComponent(PresenceBarModel()).apply {
          createView(inflater)
          withHorizontalMarginsRes(R.dimen.pixel_16dp)
        }
        this.rsvpPresenceBottomDivider = DividerComponent.lineDividerLightBgFull().apply {
          createView(inflater)
          withHorizontalMarginsRes(R.dimen.pixel_16dp)
        }
      }
    } else {
      this.createActionBar()
    }
  }

  // region Model To View
  override fun onPopulateView() {
    // Clearing first lets this method run repeatedly, including from the RSVP callback, without
    // adding the same child twice.
    this.containerComponent.clearChildren()

    val cardModel = this.model.cardModel
    val card = this.model.cardModel.card
    val event = card.post.event

    this.containerComponent
      .setStyle(ContainerComponent.Style.BOX)
      .model
      .setWhiteColor()
      .setMatchParentHeight(false)
      .markDirty()

    this.addActionText()
    this.addAttributionTitle()
    this.addTags()
    this.containerComponent.addChild(this.topBodySpacer)

    this.eventInfoComposite
      .withTopMarginRes(R.dimen.pixel_20dp)
      .model
      .apply {
        setEventCardModel(this@EventComposite.model.cardModel)
        // Any state change reported by the info composite triggers a title refresh.
        setOnStateChanged { eventInfoModel -> this@EventComposite.refreshTitle() }
        markDirty()
      }

    this.titleTextComponent.apply {
      withTopMarginRes(R.dimen.pixel_20dp)
      withDefaultHorizontalMargins()
      setStyle(11)
      model.apply {
        setTextAsHtml(card.postTitle)
        // The title is unlimited in detail mode and cut to two lines in the feed.
        if (this@EventComposite.isDetailMode) {
          clearMaxLines()
        } else {
          setMaxLines(2)
        }
        setOnClickHandler { this@EventComposite.onCardClicked() }
      }
    }

    if (this.isDetailMode) {
      this.setupWebView()
      if (event.isRecurring) {
        this.nextInstancesContainer.clearChildren()
        this.nextInstancesContainer.addChild(this.upcomingEventLabel)
        // Each upcoming instance start is parsed as ISO-8601 in the event's display zone,
        // formatted, and written into the label at the same index, after the heading.
        event.upcomingInstances.forEachIndexed { index, eventInstanceData ->
          this.nextInstancesList[index].model.setText(event.upcomingInstances[index].startsAt.parseAsISO8601(event.zoneIdForDisplay).formatSmartDateLong())
          this.nextInstancesContainer.addChild(this.nextInstancesList[index])
        }

        // A tap on "see all" is delegated to the card model.
        this.seeAllNextInstancesLabel.model.setOnClickHandler { this.onSeeAllInstancesClicked(cardModel) }
        this.nextInstancesContainer.addChild(this.seeAllNextInstancesLabel)
      }
    } else {
      // Feed mode shows a three-line HTML excerpt, and link taps are allowed only when the card
      // enables content clicks.
      this.bodyTextComponent.model
        .setTextAsHtml(card.postText)
        .setMaxLines(3)
        .setHtmlLinkClickEnabled(card.isContentClickEnabled)
        .setOnClickHandler { this.onCardClicked() }
      this.bodyTextComponent
        .withDefaultHorizontalMargins()
        .setStyle(110)
    }

    if (this.isDetailMode) {
      this.containerComponent
        .addChild(this.titleTextComponent)
        .addChild(this.eventInfoComposite)
        .addChild(this.webViewComponent)
      if (event.isRecurring) {
        this.containerComponent
          .addChild(this.nextInstancesContainer)
      }
    } else {
      // In the feed, the event info sits above the title when the card has an image and below the
      // body when it has none.
      if (card.isImageAvailable) {
        this.containerComponent
          .addChild(this.eventInfoComposite)
          .addChild(this.titleTextComponent)
          .addChild(this.bodyTextComponent)
      } else {
        this.containerComponent
          .addChild(this.titleTextComponent)
          .addChild(this.bodyTextComponent)
          .addChild(this.eventInfoComposite)
      }
    }

    this.containerComponent.addChild(this.bottomBodySpacer)

    this.addLocationAndDateText()

    if (this.isDetailMode) {
      if (shouldShowRsvpBar()) {
        // When the stored index differs from the current instance, the code shows the bar busy and
        // requests page 1 (15 per page) of YES RSVPs for that instance. For example, with loaded
        // "2" and current "3" it fetches; the callback stores "3" and repopulates, which then
        // takes the branch below.
        if (this.loadedInstanceIndex != event.currentInstance.index) {
          this.rsvpPresenceBar.model.markBusy()

          NetworkPresenter.getEventMembersByRSVP(
            FragmentNavigator.getCurrentFragment(),
            event.id,
            RsvpResponse.YES,
            1,
            15,
            event.currentInstance.index,
            { data -> this.onRsvpMembersLoaded(event, data.items) },
            { error -> this.onRsvpMembersFailed(error) }
          )

          this.containerComponent.addChild(this.rsvpPresenceTopDivider)
          this.containerComponent.addChild(this.rsvpPresenceBar)
          this.containerComponent.addChild(this.rsvpPresenceBottomDivider)
        } else if (this.rsvpMembers.isNotEmpty()) {
          this.rsvpPresenceBar.setStyle(1)
            .setItemClickListener { presenceBarComponent, item -> openMemberProfile(presenceBarComponent, item) }
            .setItemButtonClickListener { presenceBarComponent, item -> messageMember(presenceBarComponent, item) }
            .setMoreClickListener { presenceBarComponent -> showRsvpMembers(cardModel, presenceBarComponent) }
            .model
            .setTitle(if (event.hasEnded()) R.string.see_who_attended else R.string.see_whos_going)
            .setMoreButtonText(getString(R.string.see_all_rsvps_arrow).toUpperCase())
            .syncFromMembersList(this.rsvpMembers, false)
            .mapDefaultButtonText(R.string.say_hi)
            .markIdle()

          this.containerComponent.addChild(this.rsvpPresenceTopDivider)
          this.containerComponent.addChild(this.rsvpPresenceBar)
          this.containerComponent.addChild(this.rsvpPresenceBottomDivider)
        }
      }

    } else {
      this.addActionBar()
    }
  }
  //endregion

  //region Handlers
  private fun onSeeAllInstancesClicked(eventCardModel: EventCard) {
    eventCardModel.handleSeeAllClick()
  }

  private fun onRsvpMembersLoaded(data: Event, members: List<MemberData>) {
    // With no RSVPs returned, fall back to showing the event creator
    this.rsvpMembers = if (members.isEmpty()) mutableListOf(data.creator) else members
    // The index is stored before repopulating so that the repopulate shows the members instead of
    // fetching again.
    this.loadedInstanceIndex = data.currentInstance.index
    this.onPopulateView()
  }

  private fun onRsvpMembersFailed(error: CommandError) {
    // This removes the pieces that were added in the busy state. loadedInstanceIndex stays
    // unchanged, so a later populate requests again.
    this.containerComponent.removeChild(this.rsvpPresenceTopDivider)
    this.containerComponent.removeChild(this.rsvpPresenceBar)
    this.containerComponent.removeChild(this.rsvpPresenceBottomDivider)
  }

  private fun openMemberProfile(component: PresenceBarComponent, item: PresenceBarModel.Item) {
    // Items whose tag is not MemberData cast to null and are ignored.
    val member: MemberData? = item.dataTag as? MemberData

    if (member != null) {
      ProfileFragment
        .createForUser(member.id)
        .show()
    }
  }

  private fun messageMember(presenceBarComponent: PresenceBarComponent, item: PresenceBarModel.Item) {
    val member: MemberData? = item.dataTag as? MemberData

    if (member != null) {
      MessageFragment
        .create(Person.create(member))
        .show()
    }
  }

  private fun showRsvpMembers(eventCardModel: EventCard, presenceBarComponent: PresenceBarComponent) {
    // This opens the RSVP list for the whole event card, not only the loaded page.
    RsvpMembersFragment
      .create(eventCardModel)
      .show()
  }
  // endregion

  // region HTML
  private fun handleUrlClick(url: String) {
    UrlUtil.handleUrl(url)
  }

  private fun launchVideo(urlData: JSVideoSourceData) {
    Timber.d("Video Link Clicked: %s", urlData)
    // The video source is built from this card's model plus the data from the page script, and it
    // is launched on the main activity.
    VideoManager.launch(MBApplication.getMainActivity(), VideoSource.createFromCard(this.model.cardModel, urlData))
  }
  //endregion HTML

  private fun setupWebView() {
    // The article full text loads with JavaScript on, and its base URL is the card link, so
    // relative links resolve against it. URL requests go to UrlUtil, and video requests go to
    // launchVideo.
    this.webViewComponent
      .setCustomUrlRequestHandler { str: String -> this.handleUrlClick(str) }
      .setOpenVideoHandler { urlData: JSVideoSourceData -> this.launchVideo(urlData) }
      .model
      .setJSEnabled(true)
      .setBaseUrl(this.feedCard.link)
      .setHtml(this.feedCard.articleFullText)
      .setMimeTextHtml()
      .setTextEncodingUtf8()
      .setScrollType(0)
  }

  override fun onRenderLayout() {

  }

  private fun shouldShowRsvpBar(): Boolean {
    val event = feedCard.post.event
    // The bar shows when the user can RSVP, or when RSVPs are enabled and some already exist. For
    // example, with RSVPs enabled but none yet and the user unable to RSVP, the result is false.
    return event.canUserRsvp || (event.rsvpEnabled && event.hasAnyRsvp())
  }
}
