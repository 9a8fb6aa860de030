/*
 * Builds an event card from child components and refills it whenever the event or the display mode
 * changes. In card mode a compact top bar shows the date, the external link and an RSVP or join
 * control. Detail mode adds date, recurrence and location rows and a bottom bar of text actions.
 * onSetupComponents sets styles and margins once. onPopulateView detaches every child and re-adds
 * the same instances for the current event, so the children are reused rather than recreated. Taps
 * go through buildPrimaryAction, which picks an action for the event type and may first fetch an
 * event pass; RSVP and instance-navigation results signal a state change on the model.
 */
package com.syrino.android.views.component.content.feed

import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.dp
import com.syrino.android.extensions.formatSmartDateLong
import com.syrino.android.extensions.formatSmartDateMedium
import com.syrino.android.extensions.formatStandardTime
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.extensions.isEqualAny
import com.syrino.android.extensions.isNotBlankOrNull
import com.syrino.android.extensions.measureTextForStyle
import com.syrino.android.extensions.string
import com.syrino.android.models.component.content.feed.EventInfoModel
import com.syrino.android.models.component.content.feed.EventRSVPModel
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.generic.ImageModel
import com.syrino.android.models.component.generic.LinkModel
import com.syrino.android.models.component.generic.SplitContainerModel
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.models.configs.Config
import com.syrino.android.models.constants.AspectRatio
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.constants.RsvpResponse
import com.syrino.android.models.data.ActionWithTitle
import com.syrino.android.models.data.VideoSource
import com.syrino.android.models.json.data.EventPassData
import com.syrino.android.models.utils.ImgUtil
import com.syrino.android.models.utils.MNColor
import com.syrino.android.models.utils.ToastUtil
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.presenters.video.VideoManager
import com.syrino.android.utils.ZoomHandler
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.BaseCompositeComponent
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.ContainerComponent
import com.syrino.android.views.component.generic.ImageComponent
import com.syrino.android.views.component.generic.LinkComponent
import com.syrino.android.views.component.generic.SplitContainerComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.generic.ViewComponent
import com.syrino.android.views.dialogs.LoadingDialog
import com.syrino.android.views.dialogs.ViewImageDialog
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.ui.IconWithTextView
import com.syrino.android.views.utils.DialogUtil
import com.syrino.android.views.utils.ViewHelper
import kotlin.math.roundToInt
import timber.log.Timber

/**
 * Every child below is created once per composite and kept for its lifetime. Branches in the
 * populate methods each reset the properties they use (title, style, margins, handler) because a
 * child keeps whatever an earlier populate gave it.
 */
class EventInfoComposite(model: EventInfoModel) : BaseCompositeComponent<EventInfoComposite, EventInfoModel>(model)
{
    //region Deps
    private val headerImage = ImageComponent(ImageModel())
    /**
     * Card that holds the top bar and, in detail mode, the info rows and bottom bar; the header
     * image is added as a sibling above it, not inside it.
     */
    private val container = ContainerComponent.createCard()
    /**
     * Shared by both layouts: its left, center and right slots are reassigned on every populate,
     * and in detail mode it may be left out of the container entirely.
     */
    private val topBar = SplitContainerComponent(SplitContainerModel())
    //endregion

    //region Lazy Accessors
    //region Top Bar
    private val rsvpComponent = EventRSVPComponent(EventRSVPModel())
    /**
     * The three icon views are lazy so that rootView.context is read on first use rather than
     * while the fields are initialised.
     */
    private val dateIconComponent by lazy { ViewComponent(IconWithTextView(rootView.context)) }
    private val linkIconComponent by lazy { ViewComponent(IconWithTextView(rootView.context)) }
    private val rsvpIconComponent by lazy { ViewComponent(IconWithTextView(rootView.context)) }
    /**
     * One button reused in four roles: Join or Event info in card mode after start, RSVP in card
     * mode before start, the primary action in detail mode after start, and Change RSVP in detail
     * mode. Each role sets its own title, style and handler.
     */
    private val joinButton = ButtonComponent(ButtonModel())
    //endregion
    //region Info Block
    private val dateLink = LinkComponent(LinkModel())
    /**
     * Only added for multi-day events, directly under dateLink, which is why it gets no top margin
     * in setup.
     */
    private val endDateLink = LinkComponent(LinkModel())
    private val recurrenceLink = LinkComponent(LinkModel())
    private val locationLink = LinkComponent(LinkModel())
    /**
     * Holds a third location line, added only when eventLocationData has more than two entries.
     */
    private val locationText = TextComponent(TextModel())
    //endregion
    //region Bottom Bar
    private val bottomBar = SplitContainerComponent(SplitContainerModel())
    private val addToCalendarText = TextComponent(TextModel())
    private val actionText = TextComponent(TextModel())
    private val seeAllText = TextComponent(TextModel())
    //endregion
    //endregion

    //region Instance Vars
    private val headerImageHeight: Int = (Config.screenWidth / AspectRatio.getRatio(AspectRatio.SIXTEEN_BY_NINE)).toInt()
    //endregion

    //region Accessors
    private val detailMode get() = model.isDetailMode
    /**
     * These getters read through model on every access, so a handler that runs later sees the
     * event the model holds at that moment, not the one seen at populate time.
     */
    private val eventModel get() = model.eventCardModel
    private val event get() = eventModel.event
    //endregion

    //region Lifecycle
    override fun onSetupComponents()
    {
        // Styling here is applied once; onPopulateView only changes what differs between modes or
        // events.
        container
                .withHorizontalMarginsRes(R.dimen.pixel_16dp)
                .model.whiteColorLightBorder = true
        topBar
                .setVerticalAlignment(1)
                .setHorizontalAlignment(1)
                .model
                .apply()
                {
                    setStyle(2)
                    setInternalPadding(R.dimen.pixel_8dp.dp)
                    setHeight(R.dimen.component_event_info_top_bar_height.dp)
                }
        // Two thirds of the 8dp dimension, rounded: if it resolves to 16 px, then 16 × 0.66 =
        // 10.56, which rounds to 11 px.
        joinButton.withTopMargin((R.dimen.pixel_8dp.dp * 0.66).roundToInt())
        rsvpComponent.withHorizontalMarginsRes(R.dimen.pixel_8dp)
        // Date text gets up to two lines with balanced breaks; its style is chosen later in
        // applyTextStyle or in detail mode.
        dateIconComponent.wrappedView.apply()
        {
            setIconSize(16)
            setTextMaxLines(2)
            setOverrideTextColor(MNColor.grey_1)
            setTextPosition(2)
            setBreakStrategyBalanced()
            setTextIconMargin(R.dimen.pixel_3dp.dp)
        }
        // Unlike the date and RSVP icons, the link label autosizes, in addition to the style
        // picked by applyTextStyle.
        linkIconComponent.wrappedView.apply()
        {
            setIconSize(16)
            setTextMaxLines(2)
            setOverrideTextColor(MNColor.grey_1)
            enableAutosizing(true)
            setTextPosition(2)
            setTextIconMargin(R.dimen.pixel_3dp.dp)
        }
        // No text colour is fixed here; the card layout sets icon and text colours per RSVP
        // answer.
        rsvpIconComponent.wrappedView.apply()
        {
            setIconSize(16)
            setTextMaxLines(2)
            setTextPosition(2)
            setTextIconMargin(R.dimen.pixel_3dp.dp)
        }
        joinButton.model.setSize(0)

        // dateLink gets the 16dp top gap; endDateLink gets only side margins so it sits tight
        // under it.
        applyDefaultSpacing(dateLink, top = true)
                .model.apply()
                {
                    setTitleMaxLines(1)
                    setSubtitleMaxLines(1)
                    setHasMinHeight(false)
                }
        applyDefaultSpacing(endDateLink)
                .model.apply()
                {
                    setTitleMaxLines(1)
                    setSubtitleMaxLines(1)
                    setSubtitleAlignment(1)
                    setHasMinHeight(false)
                }
        applyDefaultSpacing(recurrenceLink, top = true)
        // Avatar size 0 and no circle transform apply to the non-local branch, where the left
        // image may be a custom avatar URL.
        applyDefaultSpacing(locationLink, top = true)
                .model.apply()
                {
                    setAvatarSize(0)
                    setTitleMaxLines(2)
                    setSubtitleMaxLines(2)
                    setSubtitleAlignment(0)
                    setHasMinHeight(false)
                    setDisableAvatarCircleTransformation(true)
                }
        // withLeftMargin runs after applyDefaultSpacing, so it replaces the 16dp left margin with
        // 16dp plus the link side margin; the right margin stays 16dp.
        applyDefaultSpacing(locationText)
                .withLeftMargin(R.dimen.pixel_16dp.dp + R.dimen.component_link_side_margins.dp)
                .setStyle(5309440)
                .model
                .setMaxLines(2)

        applyDefaultSpacing(bottomBar)
                .withVerticalMarginRes(R.dimen.pixel_8dp)
                .model.apply()
                {
                    setColumnWidth(312)
                    setShowDivider(true)
                }
        // Set on the model directly, after the chained apply, as a pixel value from the 5dp
        // dimension.
        bottomBar.model.dividerVerticalMargin = R.dimen.pixel_5dp.dp

        // addToCalendarText and seeAllText have fixed labels; actionText gets its label on each
        // detail populate from buildPrimaryAction.
        addToCalendarText
                .setStyle(5439488)
                .withHorizontalPaddingRes(R.dimen.pixel_8dp)
                .withVerticalPaddingRes(R.dimen.pixel_8dp)
                .model
                .setText(R.string.add_to_calendar)
        actionText
                .setStyle(5439488)
                .withHorizontalPaddingRes(R.dimen.pixel_8dp)
                .withVerticalPaddingRes(R.dimen.pixel_8dp)
        seeAllText
                .setStyle(5439488)
                .withHorizontalPaddingRes(R.dimen.pixel_8dp)
                .withVerticalPaddingRes(R.dimen.pixel_8dp)
                .model
                .setText(R.string.see_all)
    }

    /**
     * Runs on first show and again after each RSVP success. It begins by detaching children from
     * this composite, the container and both bars, so repeated calls do not stack duplicates, then
     * rebuilds header, container and one of the two layouts.
     */
    override fun onPopulateView()
    {
        clearAllComponents()
        container.clearChildren()
        topBar.clearComponentAndViews()
        bottomBar.clearComponentAndViews()
        // With a header, the card gets a negative top margin of half the top bar height, so the
        // bar overlaps the image's lower edge: a 48dp bar gives −24dp. Without a header the margin
        // goes back to 0, since an earlier populate may have set it.
        if(event.hasHeader)
        {
            val hasVideo = event.hasVideoHeader
            headerImage.model.apply()
            {
                // Requests the image at the screen width and the 16:9 height computed for this
                // instance.
                imageUrl = ImgUtil.generateImagePath(event.headerImageUrl, Config.screenWidth, headerImageHeight, 3)
                // A video header shows a play icon and launches the player; an image header clears
                // any icon left from an earlier populate and opens the image viewer.
                if(hasVideo)
                {
                    setIconPlay()
                    setOnClickHandler { this@EventInfoComposite.onHeaderVideoClick(it) }
                }
                else
                {
                    clearIcon()
                    setOnClickHandler { this@EventInfoComposite.onHeaderImageClick(it) }
                }
                setImageHeight(headerImageHeight)
            }
            container.withTopMargin(-(R.dimen.component_event_info_top_bar_height.dp / 2))
            addComponent(headerImage)
        }
        else
        {
            container.withTopMargin(0)
        }
        addComponent(container)
        container.withBottomMarginRes(R.dimen.pixel_3dp)
        // Set on every populate because the container is re-added after clearAllComponents.
        container.rootView.elevation = ViewHelper.HIGH_ELEVATION
        // The bar is reset to its neutral state before the layouts change it: divider only in card
        // mode, grey background, and no custom right-slot colour. The card layout can then paint
        // that colour again for a YES answer or a join button.
        val topBarModel = topBar
                .setHorizontalAlignment(1)
                .model
        topBarModel.setShowDivider(!detailMode)
        topBarModel.setBackgroundGrey8()
        topBarModel.clearCustomRightComponentBgColor()
        // The margin goes to 0 and the text style is reset because detail mode gives this same
        // view a left margin and a bold status style.
        dateIconComponent
                .apply()
                {
                    wrappedView.resetTextStyle()
                    withHorizontalMargins(0)
                    setHorizontalAlignment(1)
                    // This handler and the one on linkIconComponent act only when detailMode is
                    // false; detail mode offers the same actions in the bottom bar.
                    model.setOnClickHandler { onAddToCalendarClick(it) }
                }
        linkIconComponent
                .apply()
                {
                    setHorizontalAlignment(1)
                    model.setOnClickHandler { onRsvpClick(it) }
                }
        rsvpIconComponent
                .apply()
                {
                    setHorizontalAlignment(1)
                }
        // Resets the 8dp right margin that the Change RSVP branch of the detail layout applies.
        joinButton
                .apply()
                {
                    withRightMargin(0)
                }
        locationLink
                .apply()
                {
                    // The subtitle is cleared because the local-location branch sets it only when
                    // a second location entry exists.
                    model.clearSubtitle()
                }
        if(model.isDetailMode)
        {
            populateDetailLayout()
        }
        else
        {
            populateCardLayout()
        }
    }

    override fun onRenderLayout()
    {
        //No custom layout is needed.
    }
    //endregion

    //region Views
    //region Populate
    private fun populateCardLayout()
    {
        // Picks the right-hand control. If RSVP is enabled and the user can RSVP or already did:
        // an event that has ended gets nothing; one that has started gets a Join or Event info
        // button if it has an external link, otherwise nothing; one that has not started gets the
        // answer icon if answered, otherwise an RSVP button. In every other case the slot is null.
        val rightComponent: BaseComponent<*, *>? = when
        {
            event.rsvpEnabled && (event.canUserRsvp || event.hasUserRsvp()) ->
            {
                when
                {
                    event.hasStarted() ->
                    {
                        when
                        {
                            event.hasEnded() -> null
                            event.hasExternalEventLink ->
                            {
                                // Paints the right slot with the theme's button colour behind the
                                // white-filled button.
                                topBar.model.setCustomRightComponentBgColor(model.themeContext.buttonColor)
                                joinButton.setStyle(ButtonStyle.FILL_WHITE_SPACE_SMALL)
                                joinButton.model.apply()
                                {
                                    // Local events label the button Event info; online events
                                    // label it Join now. Both run the primary action.
                                    setTitle(if(event.isLocalEvent) R.string.event_info else R.string.join_now)
                                    setOnClickHandler { onJoinClick(it) }
                                }
                                joinButton
                            }
                            else -> null
                        }
                    }
                    event.hasUserRsvp() ->
                    {
                        rsvpIconComponent
                                .apply()
                                {
                                    when(event.response)
                                    {
                                        // Only YES paints the right slot with the button colour;
                                        // MAYBE and NO keep the grey background set in
                                        // onPopulateView and use grey tints.
                                        RsvpResponse.YES   ->
                                        {
                                            topBar.model.setCustomRightComponentBgColor(model.themeContext.buttonColor)
                                            rsvpIconComponent.wrappedView.setIcon(R.drawable.check_circle_fill_16)
                                            rsvpIconComponent.wrappedView.setText(R.string.you_are_going_bang)
                                            rsvpIconComponent.wrappedView.setColor(model.themeContext.textOnButtonColor)
                                        }
                                        RsvpResponse.MAYBE ->
                                        {
                                            rsvpIconComponent.wrappedView.setIcon(R.drawable.poll_question_circle_16)
                                            rsvpIconComponent.wrappedView.setText(R.string.maybe)
                                            rsvpIconComponent.wrappedView.setIconColor(MNColor.grey_5)
                                            rsvpIconComponent.wrappedView.setOverrideTextColor(MNColor.grey_1)
                                        }
                                        RsvpResponse.NO    ->
                                        {
                                            rsvpIconComponent.wrappedView.setIcon(R.drawable.close_circle_outline_16)
                                            rsvpIconComponent.wrappedView.setText(R.string.not_going)
                                            rsvpIconComponent.wrappedView.setIconColor(MNColor.grey_5)
                                            rsvpIconComponent.wrappedView.setOverrideTextColor(MNColor.grey_4)
                                        }
                                    }
                                    // Measured once the answer's label is set.
                                    applyTextStyle(rsvpIconComponent.wrappedView, rsvpIconComponent.wrappedView.text, true)
                                    // The tap calls submitRsvp with no argument, which sends
                                    // RsvpResponse.NONE.
                                    rsvpIconComponent.model.setOnClickHandler { onRsvpIconClick(it) }
                                }
                        rsvpIconComponent
                    }
                    else                   ->
                    {
                        // The style is set again because the same button may carry the Join style
                        // from an earlier populate.
                        joinButton
                                .apply()
                                {
                                    setStyle(ButtonStyle.FILL_SPACE_NO_MARGINS)
                                    model.setTitle(R.string.rsvp)
                                    model.setOnClickHandler { onRsvpButtonClick(it) }
                                }
                        joinButton
                    }
                }
            }
            else                                          -> null
        }
        // The right slot is set first because the applyTextStyle calls below read
        // topBar.rightComponent to decide whether the text gets a third or a half of the width.
        val componentWithRight = topBar.setRightComponent(rightComponent)
        dateIconComponent.apply()
        {
            wrappedView.setIcon((if(event.isRecurring) R.drawable.repeat_16 else R.drawable.calendar_16))
            // A multi-day event fills the range template with both medium dates; a single-day
            // event shows only the start date.
            val fullDateString = if(!event.isSingleDay) R.string.date_x_to_x_template.getStringTemplate(event.eventStart.formatSmartDateMedium(), event.eventEnd.formatSmartDateMedium())
            else event.eventStart.formatSmartDateMedium()
            this.wrappedView.setText(fullDateString)
            applyTextStyle(wrappedView, fullDateString, topBar.rightComponent != null)
            wrappedView.setIconColor(MNColor.grey_5)
            this.wrappedView.setOverrideTextColor(MNColor.grey_1)
        }

        val componentWithLeft = componentWithRight.setLeftComponent(dateIconComponent)
        linkIconComponent.apply()
        {
            // A custom link type shows its own icon untinted; otherwise the fallback icon is
            // tinted grey only when shouldPaintExternalEventTypeIcon is true, and the tint is
            // cleared in the other case so an earlier tint does not carry over.
            if(event.hasExternalEventCustomType)
            {
                wrappedView.setIcon(event.externalEventLinkIcon)
                wrappedView.clearIconColor()
            }
            else
            {
                wrappedView.setIcon(event.fallbackExternalEventIcon)
                when
                {
                    event.shouldPaintExternalEventTypeIcon -> wrappedView.setIconColor(MNColor.grey_5)
                    else                                   -> wrappedView.clearIconColor()
                }
            }
            wrappedView.setText(event.externalEventLinkName)
            applyTextStyle(wrappedView, event.externalEventLinkName, topBar.rightComponent != null)
        }
        // The column width depends on whether a right component exists: 300 with one, 1 without.
        componentWithLeft.setCenterComponent(linkIconComponent).model.setStyle(1)
                .setColumnWidth(if(topBar.rightComponent != null) 300 else 1)
        container.addChild(topBar)
    }

    /**
     * The top bar takes one of three forms: a status line with an optional action button once the
     * event has started; an RSVP state before start when RSVP is enabled; or none at all. Date,
     * recurrence, location and bottom-bar rows follow.
     */
    private fun populateDetailLayout()
    {
        if(event.hasStarted())
        {
            container.addChild(topBar)
            // Ended events read as ended in grey; otherwise local events show happening now and
            // online events show the live text, in black.
            val text = when
            {
                event.hasEnded()     -> R.string.event_has_ended.string
                event.isLocalEvent   -> R.string.happening_now.string
                else                 -> R.string.were_live.string
            }
            val textStyle = when
            {
                event.hasEnded() -> R.style.TextStyle4_Grey4_Bold
                else             -> R.style.TextStyle4_Black_Bold
            }
            // The button title is empty, so no button is shown, when the event has ended or when
            // it is restricted and the user has not said yes. Only the title is chosen here; a tap
            // runs buildPrimaryAction, which makes its own choice.
            val label = when
            {
                event.hasEnded()                                                 -> ""
                !event.isRestricted || event.isRsvpYes                           -> when
                {
                    event.isLocalEvent ->
                    {
                        when
                        {
                            event.hasExternalEventLink -> R.string.event_info.string
                            event.hasLocation          -> R.string.get_directions.string
                            else                       -> ""
                        }
                    }
                    else               ->
                    {
                        when
                        {
                            event.isZoomType                                      -> R.string.join_with_zoom.string
                            // The live_chat type gets Join now even without an external link.
                            event.hasExternalEventLink || event.type == "live_chat" -> R.string.join_now.string
                            else                                                  -> ""
                        }
                    }
                }
                else                                                             -> ""
            }
            // Detail mode reuses the date icon view as a left-aligned status label, inset 8dp.
            dateIconComponent.apply()
            {
                withLeftMarginRes(R.dimen.pixel_8dp)
                wrappedView.setText(text)
                wrappedView.setTextStyle(textStyle)
                setHorizontalAlignment(0)
            }
            val componentWithLeft = topBar.setLeftComponent(dateIconComponent)
            // Without a label the left text takes column width 4 and there is no button; with one,
            // column width 0 and joinButton carries the label.
            val rightComponent = when
            {
                label.isBlank() ->
                {
                    topBar.model.setColumnWidth(4)
                    null
                }
                else            ->
                {
                    joinButton.apply()
                    {
                        topBar.model.setColumnWidth(0)
                        model.setTitle(label).setOnClickHandler { onPrimaryButtonClick(it) }
                        setStyle(ButtonStyle.FILL_SPACE_NO_MARGINS)
                    }
                    joinButton
                }
            }
            componentWithLeft
                    .setRightComponent(rightComponent)
                    .setHorizontalAlignment(0)
                    .model.markDirty()
        }
        else if(event.rsvpEnabled)
        {
            container.addChild(topBar)
            // Answered yes: a white "you are going" label on the theme background, with a Change
            // RSVP button. That button calls submitRsvp() with no argument, sending
            // RsvpResponse.NONE.
            if(event.isRsvpYes)
            {
                val alignedTopBar = topBar.setHorizontalAlignment(0)
                dateIconComponent.apply()
                {
                    withLeftMarginRes(R.dimen.pixel_8dp)
                    wrappedView.setText(R.string.you_are_going_bang.string)
                    wrappedView.setTextStyle(R.style.TextStyle4_White_Bold)
                }
                val componentWithLeftElement = alignedTopBar.setLeftComponent(dateIconComponent)
                joinButton.apply()
                {
                    withRightMarginRes(R.dimen.pixel_8dp)
                    setStyle(ButtonStyle.FILL_SPACE_WHITE_ALPHA_60)
                    model.setTitle(R.string.change_rsvp)
                            .setOnClickHandler { onChangeRsvpClick(it) }
                }
                componentWithLeftElement
                        .setRightComponent(joinButton)
                        .model.setBackgroundFromTheme(this.model.themeContext)
                        .setThemeContext(model.themeContext)
                        .setColumnWidth(311)
                        .setStyle(2)
                        .markDirty()
            }
            else if(!event.canUserRsvp && event.response == RsvpResponse.NONE)
            {
                // The user cannot RSVP and has no answer, so only a grey closed notice is shown,
                // with no right component.
                val bottomBarContent = dateIconComponent.apply()
                {
                    withHorizontalMarginsRes(R.dimen.pixel_8dp)
                    wrappedView.setText(R.string.rsvps_are_closed.string)
                    wrappedView.setTextStyle(R.style.TextStyle4_Grey4_Bold)
                }
                topBar.setLeftComponentOnly(bottomBarContent)
                        .model
                        .setColumnWidth(4)
                        .markDirty()
            }
            else
            {
                // RSVP is still open with no yes answer: the selector is refreshed from
                // eventModel, and a choice goes to submitRsvp with the chosen response.
                rsvpComponent.setOnRsvpClickListener(::onRsvpSelected)
                rsvpComponent.model.updateFromModel(eventModel)
                topBar.setLeftComponentOnly(rsvpComponent)
                        .model
                        .setColumnWidth(3)
                        .markDirty()
            }
        }
        else
        {
            // Neither started nor RSVP-enabled, so no top bar is shown.
            container.removeChild(topBar)
        }
        // A single-day event uses one row: the long date, with a subtitle giving the start and end
        // times. A multi-day event uses two rows, each holding a medium date and a single time.
        if(event.isSingleDay)
        {
            dateLink.model.apply()
            {
                if(event.isRecurring)
                {
                    // Recurring events turn the row's side icons into previous/next arrows in
                    // place of the calendar icon.
                    configureRecurrenceNav(this)
                }
                else
                {
                    setLeftIconResId(R.drawable.calendar_24)
                    // As below, a tint from an earlier recurring populate is reset.
                    resetLeftIconColor()
                    clearRightIcon()
                }
                setTitle(event.eventStart.formatSmartDateLong())
                setSubtitle("${event.eventStart.formatStandardTime()} - ${event.eventEnd.formatStandardTime(true)}")
                setSubtitleAlignment(0)
            }
            container.addChild(dateLink)
        }
        else
        {
            dateLink.model.apply()
            {
                if(event.isRecurring)
                {
                    configureRecurrenceNav(this)
                }
                else
                {
                    setLeftIconResId(R.drawable.calendar_24)
                    resetLeftIconColor()
                    clearRightIcon()
                }
                setTitle(event.eventStart.formatSmartDateMedium())
                setSubtitle(R.string.time_at_to_template.getStringTemplate(event.eventStart.formatStandardTime()))
                setSubtitleAlignment(1)
            }
            endDateLink.model
                    .setTitle(event.eventEnd.formatSmartDateMedium())
                    .setSubtitle(R.string.time_at_template.getStringTemplate(event.eventEnd.formatStandardTime(true)))
            container.addChild(dateLink)
            container.addChild(endDateLink)
        }
        // The rule text sits in its own row under the date rows.
        if(event.isRecurring)
        {
            recurrenceLink.model
                    .setLeftIconResId(R.drawable.repeat_24)
                    .setTitle(event.recurrenceRuleText)
            container.addChild(recurrenceLink)
        }
        // Title reads eventLocationData[0] without a size check, so this branch relies on
        // hasLocation meaning the list has at least one entry. Entry 1 becomes the subtitle and
        // entry 2 a separate text line.
        if(event.isLocalEvent && event.hasLocation)
        {
            container.addChild(locationLink)
            locationLink.model.apply()
            {
                setLeftIconLocation()
                setTitle(event.eventLocationData[0])
                setOnClickHandler { onMapClick(it) }
                setPaintLeftIcon(true)
            }
            if(event.eventLocationData.size > 1) locationLink.model.setSubtitle(event.eventLocationData[1])
            if(event.eventLocationData.size > 2)
            {
                locationText.model.setText(event.eventLocationData[2])
                container.addChild(locationText)
            }
        }
        else
        {
            // Online events, and local events without a location, show the external link row;
            // tapping it runs the primary action.
            locationLink.model.apply()
            {
                if(event.hasExternalEventCustomType)
                {
                    setLeftAvatarUrl(event.externalEventLinkIcon)
                }
                else
                {
                    setLeftIconResId(event.fallbackExternalEventIcon)
                    setPaintLeftIcon(event.shouldPaintExternalEventTypeIcon)
                }
                setTitle(event.externalEventLinkName)
                setSubtitle(event.externalEventLinkSubtitle)
                setOnClickHandler { onLinkRowClick(it) }
            }
            container.addChild(locationLink)
        }
        bottomBar.apply()
        {
            // The add-to-calendar tap here works in detail mode, unlike the top-bar date handler.
            val componentWithLeftElement = setLeftComponent(addToCalendarText.apply { model.setOnClickHandler { onCalendarTextClick(it) } })
            val primaryAction = buildPrimaryAction()
            val centerComponent = when
            {
                // The center text appears only when the built action has a title. The
                // ActionWithTitle captured here is what the tap runs, while the top-bar button
                // rebuilds its action at tap time.
                primaryAction.title.isNotBlankOrNull() -> actionText.apply { model.setText(primaryAction.title).setOnClickHandler { onActionTextClick(primaryAction, it) } }
                else                                  -> null
            }
            componentWithLeftElement.setCenterComponent(centerComponent).model.setColumnWidth(312)
        }
        container.addChild(bottomBar)
        if(event.isRecurring)
        {
            // See all is added only for recurring events, after the bar is in the container.
            bottomBar.setRightComponent(seeAllText.apply { model.setOnClickHandler { onSeeAllClick(it) } })
        }
    }

    private fun buildPrimaryAction(): ActionWithTitle
    {
        var title = ""
        var action = MNAction { showLinkUnavailable() }
        when
        {
            !event.isRestricted || event.isRsvpYes -> when
            {
                event.isLocalEvent ->
                {
                    when
                    {
                        // A local event with a location but no link returns Get directions at
                        // once; the pass check below would not apply to it anyway.
                        !event.hasExternalEventLink && event.hasLocation ->
                        {
                            return ActionWithTitle(R.string.get_directions.string, MNAction { this.openMap() })
                        }
                        event.hasExternalEventLink ->
                        {
                            title = R.string.event_info.string
                            action = MNAction { this.openBrowser() }
                        }
                    }
                }
                else               ->
                {
                    when
                    {
                        event.type == "live_chat" ->
                        {
                            // Chat returns early, so it opens without fetching an event pass even
                            // when the event has an external link.
                            return ActionWithTitle(R.string.go_to_chat.string, MNAction { this.openTextChat() })
                        }
                        event.isZoomType          ->
                        {
                            title = R.string.zoom_link.string
                            action = MNAction { this.startZoomCall() }
                        }
                        // Online types with a custom link type use the link's own name in the
                        // title template.
                        event.type.isEqualAny("online_meeting", "webinar", "live_video") &&
                        event.hasExternalEventCustomType ->
                        {
                            title = R.string.custom_meeting_link_template.getStringTemplate(event.externalEventLinkName)
                            action = MNAction { this.openMeetingLink() }
                        }
                        event.hasExternalEventLink ->
                        {
                            // The title depends on the type, but both cases open the same link
                            // from the event pass.
                            title = if(event.type == "live_video") R.string.video_link.string else R.string.meeting_link.string
                            action = MNAction { openVideoLink() }
                        }
                    }
                }
            }
        }
        // Whenever the user has access and a link exists but no pass is held, the chosen action is
        // replaced by a fetch that re-runs this method after loading; the title is kept.
        if(!event.hasEventPass && event.hasExternalEventLink && (!event.isRestricted || event.isRsvpYes)) action = MNAction { fetchEventPassAndOpen() }
        return ActionWithTitle(title, action)
    }

    /**
     * Example with the 16dp dimension at 48 px and 8dp at 24 px on a 1080 px screen: available
     * width is 984. With a right component, 984 / 3 − 48 = 280; without one, 492 − 48 = 444. Text
     * measured in the TextStyle4 style that is wider than this limit gets the smaller TextStyle6.
     */
    private fun applyTextStyle(view: IconWithTextView, text: String, hasRightComponent: Boolean)
    {
        val availableWidth = Config.screenWidth - R.dimen.pixel_16dp.dp * 2
        val divideBy = when
        {
            hasRightComponent -> 3
            else              -> 2
        }
        val textPadding = R.dimen.pixel_8dp.dp * 2
        val adjustedWidth = availableWidth.toFloat() / divideBy - textPadding
        val textWidth = text.measureTextForStyle(R.style.TextStyle4_Black_Regular_Center)
        when
        {
            textWidth > adjustedWidth -> view.setTextStyle(R.style.TextStyle6_Black_Regular_Center)
            else                      -> view.setTextStyle(R.style.TextStyle4_Black_Regular_Center)
        }
    }

    /**
     * Returns the same component so callers can keep chaining. It always sets 16dp side margins;
     * the top and bottom 16dp margins are added only when asked for.
     */
    private fun <C : BaseComponent<*, *>> applyDefaultSpacing(component: C, top: Boolean = false, bottom: Boolean = false): C = component.apply()
    {
        when
        {
            top -> withTopMarginRes(R.dimen.pixel_16dp)
        }
        when
        {
            bottom -> withBottomMarginRes(R.dimen.pixel_16dp)
        }
        withHorizontalMarginsRes(R.dimen.pixel_16dp)
    }

    /**
     * Each handler captures the LinkModel it was configured on, so the spinner and busy state go
     * on that row. A missing neighbour greys its arrow, and the click handlers check for it again,
     * so a tap on a grey arrow does nothing.
     */
    private fun configureRecurrenceNav(model: LinkModel) = model.apply()
    {
        setLeftIconClickListener { onPreviousInstanceClick(model, it) }
        setRightIconClickListener { onNextInstanceClick(model, it) }
        setLeftIconArrowTipBackward()
        setLeftIconColor(if(event.hasPreviousInstance) MNColor.grey_5 else MNColor.grey_7)
        setRightIconArrowTipForward()
        setRightIconColor(if(event.hasNextInstance) MNColor.grey_5 else MNColor.grey_7)
    }
    //endregion

    //region Interactivity
    private fun showLinkUnavailable()
    {
        // Runs only when buildPrimaryAction matched no case, so a tap then does nothing visible.
        Timber.w("Event Link button was visible when it should not have been!")
    }

    /**
     * Defaults to NONE for the Change RSVP, RSVP-icon and RSVP-button taps. Success repopulates
     * the view; failure shows an error dialog.
     */
    private fun submitRsvp(response: String = RsvpResponse.NONE)
    {
        event.handleRsvpClick(FragmentNavigator.getCurrentFragment(), response, ::onRsvpSuccess, ::showRsvpError)
    }

    private fun fetchEventPassAndOpen()
    {
        // The loading dialog opens before the request, and both the success and the error callback
        // close it.
        LoadingDialog.showDark()
        event.fetchEventPass(FragmentNavigator.getCurrentFragment(), ::onEventPassLoaded, ::showEventPassError)
    }

    /**
     * This method and the link openers below read event.eventPass; buildPrimaryAction puts a fetch
     * in front of them when no pass is held and a link exists.
     */
    private fun openVideoLink()
    {
        AppUtil.launchBrowser(event.eventPass.externalEventLink)
    }

    private fun openMeetingLink()
    {
        AppUtil.launchBrowser(event.eventPass.externalEventLink)
    }

    private fun startZoomCall()
    {
        ZoomHandler.startCall(event.eventPass.externalEventId, event.eventPass.externalEventPassword)
    }

    private fun openTextChat()
    {
        WebUiNavigator.inNetwork().textChat(event).show()
    }

    /**
     * Opens fullLocation, while tapping the location row opens googleMapAddress.
     */
    private fun openMap()
    {
        AppUtil.launchMap(event.fullLocation)
    }

    private fun openBrowser()
    {
        AppUtil.launchBrowser(event.eventPass.externalEventLink)
    }

    private fun runPrimaryAction()
    {
        // The action is rebuilt on every call, so it reflects the event as it is when tapped,
        // including a pass fetched just before.
        buildPrimaryAction().action.run()
    }
    //endregion

    //region Responses
    private fun onRsvpSuccess()
    {
        // Signals the model first, then rebuilds this view from it.
        model.signalStateChanged()
        onPopulateView()
    }

    private fun showRsvpError(commandError: CommandError)
    {
        DialogUtil.showError(commandError)
    }

    //region RSVP
    private fun onRsvpSelected(@Suppress("UNUSED_PARAMETER") component: EventRSVPComponent, response: String)
    {
        submitRsvp(response)
    }

    //endregion

    //region Event Pass Callbacks
    private fun onEventPassLoaded(@Suppress("UNUSED_PARAMETER") eventPassData: EventPassData)
    {
        // The dialog is closed before rebuilding and running the action, which may open another
        // screen.
        LoadingDialog.close()
        runPrimaryAction()
    }

    private fun showEventPassError(commandError: CommandError)
    {
        LoadingDialog.close()
        ToastUtil.showError(commandError)
    }
    //endregion

    //region Callback Handlers
    //region Callbacks
    private fun onHeaderVideoClick(@Suppress("UNUSED_PARAMETER") it: ImageModel)
    {
        VideoManager.launch(MBApplication.getMainActivity(), VideoSource.createFromHeader(event.videoHeader))
    }

    private fun onHeaderImageClick(@Suppress("UNUSED_PARAMETER") it: ImageModel)
    {
        ViewImageDialog.createUsingUrl(event.headerImageUrl).show()
    }

    private fun onAddToCalendarClick(@Suppress("UNUSED_PARAMETER") it: Any)
    {
        // Top-bar taps act only in card mode.
        if(!detailMode) event.addToCalendar()
    }

    private fun onRsvpClick(@Suppress("UNUSED_PARAMETER") it: Any)
    {
        if(!detailMode) runPrimaryAction()
    }

    private fun onRsvpIconClick(@Suppress("UNUSED_PARAMETER") it: Any)
    {
        submitRsvp()
    }

    private fun onJoinClick(@Suppress("UNUSED_PARAMETER") it: ButtonModel)
    {
        runPrimaryAction()
    }

    private fun onChangeRsvpClick(@Suppress("UNUSED_PARAMETER") it: ButtonModel)
    {
        submitRsvp()
    }

    private fun onRsvpButtonClick(@Suppress("UNUSED_PARAMETER") it: ButtonModel)
    {
        submitRsvp()
    }

    private fun onPrimaryButtonClick(@Suppress("UNUSED_PARAMETER") it: ButtonModel)
    {
        runPrimaryAction()
    }

    private fun onMapClick(@Suppress("UNUSED_PARAMETER") it: LinkModel)
    {
        // Uses googleMapAddress, unlike openMap.
        AppUtil.launchMap(event.googleMapAddress)
    }

    private fun onLinkRowClick(@Suppress("UNUSED_PARAMETER") it: LinkModel)
    {
        // The link row and the top-bar buttons share runPrimaryAction, so they always take the
        // currently chosen action.
        runPrimaryAction()
    }

    private fun onCalendarTextClick(@Suppress("UNUSED_PARAMETER") it: TextModel)
    {
        event.addToCalendar()
    }

    private fun onActionTextClick(action: ActionWithTitle, @Suppress("UNUSED_PARAMETER") it: TextModel)
    {
        // Runs the action captured at populate time rather than rebuilding it.
        action.action.run()
    }

    private fun onSeeAllClick(@Suppress("UNUSED_PARAMETER") it: TextModel)
    {
        eventModel.handleSeeAllClick()
    }
    //endregion
    //region Nav Arrows
    private fun onPreviousInstanceClick(linkModel: LinkModel, @Suppress("UNUSED_PARAMETER") it: LinkModel)
    {
        // The busy flag stops repeat taps while a fetch is running; it is cleared on both success
        // and failure. Spinner style 0 here and 2 for next place the spinner by the arrow that was
        // tapped.
        when
        {
            !linkModel.isBusy && event.hasPreviousInstance ->
            {
                linkModel.setSpinnerAlignmentStyle(0)
                linkModel.markBusy()
                event.fetchPreviousInstance(FragmentNavigator.getCurrentFragment(), { onPreviousInstanceDone(linkModel) }, { onPreviousInstanceError(linkModel, it) })
            }
        }
    }

    private fun onPreviousInstanceDone(linkModel: LinkModel)
    {
        linkModel.markIdle()
        // A state change is signalled and the model marked dirty only on success; on failure the
        // model is left as it was.
        model.signalStateChanged().markDirty()
    }

    private fun onPreviousInstanceError(linkModel: LinkModel, commandError: CommandError)
    {
        // Falls back to the generic retry text when the error has no message.
        ToastUtil.showError(commandError.message ?: R.string.error_try_again.string)
        linkModel.markIdle()
    }

    private fun onNextInstanceClick(linkModel: LinkModel, @Suppress("UNUSED_PARAMETER") it: LinkModel)
    {
        when
        {
            // Same flow as the previous arrow, using the next-instance flag and fetch.
            !linkModel.isBusy && event.hasNextInstance ->
            {
                linkModel.setSpinnerAlignmentStyle(2)
                linkModel.markBusy()
                event.fetchNextInstance(FragmentNavigator.getCurrentFragment(), { onNextInstanceDone(linkModel) }, { onNextInstanceError(linkModel, it) })
            }
        }
    }

    private fun onNextInstanceDone(linkModel: LinkModel)
    {
        linkModel.markIdle()
        // Same completion path as onPreviousInstanceDone: idle first, then signal and mark dirty.
        model.signalStateChanged().markDirty()
    }

    private fun onNextInstanceError(linkModel: LinkModel, commandError: CommandError)
    {
        // Same error path as the previous arrow: a toast, then the row goes idle so it can be
        // tapped again.
        ToastUtil.showError(commandError.message ?: R.string.error_try_again.string)
        linkModel.markIdle()
    }
    //endregion
    //endregion
    //endregion
}
