/*
 * Builds and shows the app's small modal dialogs and action menus. These cover error and info
 * notices, the two-level more menu for a post card, menus for events, profiles, conversations,
 * comments and topics, image picking, confirmation and multi-item menus driven by web UI data,
 * payment notices, and the join, report, hide, block and mute flows. Each public entry point fills
 * a SmallDialogBuilder with titled actions or gutters whose lambdas call private handlers. Those
 * handlers usually show LoadingDialog, call NetworkPresenter, User or a card method with success
 * and error callbacks, then close the loader and report through a caller-supplied MNAction or
 * MNConsumer. The post more menus share one AtomicInteger per dialog between its dismiss listener
 * and its actions: an action that stores 100 takes over reporting, and otherwise the listener
 * reports the code it holds. The object has no fields, so all per-dialog state lives in locals
 * captured by listeners and lambdas.
 */
package com.syrino.android.views.utils

import android.content.Intent

import com.syrino.android.R
import com.syrino.android.extensions.getIfNotBlank
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.extensions.iff
import com.syrino.android.extensions.isNotBlankOrNull
import com.syrino.android.extensions.withConditionalDownArrow
import com.syrino.android.models.constants.RepeatEventAction
import com.syrino.android.models.constants.SpaceType
import com.syrino.android.models.constants.ToastStyle
import com.syrino.android.models.data.ActionWithTitle
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.Event
import com.syrino.android.models.data.FeedContext
import com.syrino.android.models.data.FileInfo
import com.syrino.android.models.data.LegacyDraftPost
import com.syrino.android.models.data.Person
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.Tag
import com.syrino.android.models.data.User
import com.syrino.android.models.data.cards.EventCard
import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.models.data.content.Comment
import com.syrino.android.models.global.AppModel
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.json.data.UserData
import com.syrino.android.models.json.data.finance.BundleThinData
import com.syrino.android.models.json.data.finance.PlanData
import com.syrino.android.models.json.data.space.TopicData
import com.syrino.android.models.json.data.webui.JSConfirmDialogData
import com.syrino.android.models.json.data.webui.JSMultiItemMenuData
import com.syrino.android.models.utils.HtmlUtil
import com.syrino.android.models.utils.MoreMenuResult
import com.syrino.android.models.utils.SiloUtil
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.models.utils.ToastUtil
import com.syrino.android.presenters.FeedManager
import com.syrino.android.presenters.FeedStatus
import com.syrino.android.presenters.builders.PostNavigationBuilder
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.callbacks.MNOptional
import com.syrino.android.presenters.network.Analytics
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.permission.DevicePermissionHandler
import com.syrino.android.presenters.time.TimeKeeper
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.presenters.utils.ExternalServiceHelper
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.utils.PaymentUtils
import com.syrino.android.views.dialogs.LoadingDialog
import com.syrino.android.views.dialogs.MBDialog
import com.syrino.android.views.dialogs.component.SmallDialog
import com.syrino.android.views.dialogs.component.SmallDialog.SmallDialogBuilder
import com.syrino.android.views.fragments.MessageFragment
import com.syrino.android.views.fragments.PinnedItemsFragment
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.fragments.events.EventDeletePopup
import com.syrino.android.views.fragments.events.EventMessageAllPopup
import com.syrino.android.views.fragments.lists.content.EventsFragment
import com.syrino.android.views.fragments.profile.ProfileFragment
import com.syrino.android.views.navigation.FragmentNavigator

import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import timber.log.Timber

object DialogUtil
{
  //region Miscellaneous Dialogs
  @JvmStatic
  @JvmOverloads
  fun showError(error: CommandError,
                onDismiss: MNAction = MNAction {})
  {
    // A null or blank message shows no dialog at all, but onDismiss still runs at once, so a
    // caller that chains work after the error keeps going in both cases.
    if (error.message.isNullOrBlank())
    {
      MNCallback.safeInvoke(onDismiss)
    }
    else
    {
      // The elvis fallback only satisfies the String? type, because the check above has already
      // ruled out null.
      showError(error.message ?: "", onDismiss)
    }
  }

  @JvmStatic
  @JvmOverloads
  fun showError(message: String = "",
                onDismiss: MNAction = MNAction {})
  {
    // onDismiss runs from the dialog's dismiss listener rather than from the OK gutter, which is
    // given no handler of its own.
    val dialog = SmallDialog().also {
      it.addOnDismissListener {
        MNCallback.safeInvoke(onDismiss)
      }
    }
    SmallDialogBuilder(dialog).also {
      it.withGutter(ActionWithTitle(R.string.okay))
      it.withTitle(R.string.something_went_wrong)
      // When the message is not blank it becomes the subtitle; otherwise the subtitle is the
      // try-again-later string. For example, showError() with no arguments shows the
      // something-went-wrong title over that fallback text.
      it.withSubtitle(message.isNotBlank()
                             .iff(message, R.string.error_try_again_later.getString()))
    }.show()
  }

  @JvmStatic
  @JvmOverloads
  fun showInfo(title: String = "",
               subtitle: String = "",
               onDismissed: MNAction? = null)
  {
    // With both texts blank there is nothing to show, so the method returns before any dialog
    // exists and onDismissed is never called in that case.
    if (title.isBlank() && subtitle.isBlank()) return

    // The callback is nullable here, so ?.run() skips it when it is absent instead of going
    // through MNCallback.safeInvoke as showError does.
    val dialog = SmallDialog().also {
      it.addOnDismissListener {
        onDismissed?.run()
      }
    }
    SmallDialogBuilder(dialog).also {
      it.withTitle(title)
      it.withSubtitle(subtitle)
      it.withGutter(ActionWithTitle(R.string.okay))
    }.show()
  }

  @JvmStatic
  @JvmOverloads
  fun showInfo(title: String = "",
               subtitle: String = "",
               leftGutter: ActionWithTitle,
               rightGutter: ActionWithTitle? = null)
  {
    // Same early exit as the other overload. This overload has no dismiss callback; the gutter
    // actions carry their own handlers.
    if (title.isBlank() && subtitle.isBlank()) return

    SmallDialogBuilder(SmallDialog())
      .also { builder ->
        builder.withTitle(title)
        builder.withSubtitle(subtitle)
        // With a right gutter both gutters are set as a pair, left first; without one, only the
        // left gutter is set.
        rightGutter?.let { builder.withGutters(leftGutter, rightGutter) }
                   ?: builder.withGutter(leftGutter)
      }
      .show()
  }
  //endregion

  //region More Menu Dialogs
  @JvmStatic
  fun showRootMoreMenu(card: PostCard,
                       onDismiss: MNConsumer<MoreMenuResult>)
  {
    // Membership gate: a non-member first gets the join dialog, and only a successful join reopens
    // this menu through reopenRootMoreMenu. The join dialog's cancel gutter has no handler, so
    // cancelling there leaves onDismiss uncalled.
    if (!User.current().isMemberOf(card.owningSpaceTag))
    {
      showJoinOwningSpaceDialog(card.owningSpaceTag) { reopenRootMoreMenu(card, onDismiss) }
      return
    }

    // Result slot for this menu, read by the dismiss listener. It starts at 0, so a plain
    // dismissal reports code 0. Handlers that finish asynchronously store 100 first, which keeps
    // the listener silent so they can report later themselves.
    val resultAction = AtomicInteger(0)
    val dialog = SmallDialog().also {
      it.addOnDismissListener {
        // The listener hands over the dialog's intent, which notifyMoreMenuResult does not read.
        notifyMoreMenuResult(resultAction, onDismiss, it)
      }
    }
    SmallDialogBuilder(dialog).apply {
      // The cheer row appears only when cheering is enabled, and its label switches between
      // uncheer and cheer on hasCurrentUserCheered.
      if (card.cheeringEnabled)
      {
        addAction(ActionWithTitle(
          card.hasCurrentUserCheered.iff(R.string.uncheer, R.string.cheer),
          { toggleCheerAction(card, onDismiss) }
        ))
      }
      addAction(ActionWithTitle(R.string.comment, { openCommentComposer(card) }))
      // postType is compared as a raw string. For "event" cards the event comes from
      // card.card.post.event, and the calendar label gets the down arrow when that event is
      // recurring.
      if (card.postType == "event")
      {
        val event = card.card.post.event
        addAction(ActionWithTitle(
          R.string.add_to_calendar.getString()
            .withConditionalDownArrow(event.isRecurring),
          { addEventToCalendar(event) }))
      }
      // Course lessons get no save row. For other cards the chosen template is filled with
      // postTypeFriendly; for example, a card the user has already bookmarked gets the unsave
      // template with the friendly type name inserted.
      if (!card.isCourseLesson)
      {
        addAction(ActionWithTitle(
          card.hasCurrentUserBookmarked.iff(R.string.unsave_post_template,
                                            R.string.save_post_template)
            .getStringTemplate(card.postTypeFriendly),
          { toggleBookmarkAction(resultAction, card, onDismiss) }
        ))
      }
      // The mute row is always present, and its template flips on hasCurrentUserMuted.
      addAction(ActionWithTitle(
        card.hasCurrentUserMuted.iff(R.string.unmute_post_template,
                                     R.string.mute_post_template)
          .getStringTemplate(card.postTypeFriendly),
        { toggleMuteAction(resultAction, card, onDismiss) }
      ))
      // Messaging needs all three conditions: an EventCard, permission to message, and RSVP
      // enabled. The cast to EventCard inside sendEventMessage relies on this check.
      if (card is EventCard && card.canCurrentUserMessage && card.event.rsvpEnabled)
      {
        addAction(ActionWithTitle(
          R.string.send_message.getString()
            .withConditionalDownArrow(card.event.isRecurring),
          { sendEventMessage(card) }))
      }
      // The settings row appears only for an EventCard whose user can edit its settings, with the
      // arrow for recurring events.
      if (card is EventCard && card.canCurrentUserEditSettings)
      {
        addAction(ActionWithTitle(
          R.string.event_settings.getString()
            .withConditionalDownArrow(card.event.isRecurring),
          { openEventSettings(card) }))
      }
      if (card.canCurrentUserEdit)
      {
        // Computed once here and passed to editPostAction, so the arrow on the label and the
        // choice between series and instance editing come from the same value.
        val isRecurringEvent = card.postType == "event" && card.card.post.event.isRecurring
        addAction(ActionWithTitle(
          R.string.edit.getString()
            .withConditionalDownArrow(isRecurringEvent),
          { editPostAction(card, isRecurringEvent, onDismiss) }))
      }
      // Share appears only when canCurrentUserShare is true. Its handler reports 5 as soon as the
      // share is launched.
      if (card.canCurrentUserShare)
      {
        addAction(ActionWithTitle(R.string.share, { sharePostAction(card, onDismiss) }))
      }
      // Always the last row. It opens showAdditionalMoreMenu with the same onDismiss, so one
      // consumer can hear from both the root menu's dismissal and the second menu.
      addAction(ActionWithTitle(R.string.more_down_arrow, { openAdditionalMenu(card, onDismiss) }))
      show()
    }
  }

  // Runs the whole build again, including the membership check, for the join dialog's success
  // callback.
  private fun reopenRootMoreMenu(card: PostCard, onDismiss: MNConsumer<MoreMenuResult>)
  {
    showRootMoreMenu(card, onDismiss)
  }

  private fun notifyMoreMenuResult(resultAction: AtomicInteger,
                                   onDismiss: MNConsumer<MoreMenuResult>,
                                   intent: Intent?)
  {
    // 100 means a follow-up action reports the result itself
    val resultCode = resultAction.get()
    if (resultCode == 100) return

    // Any value other than 100, which is 0 unless a handler changed it, goes to onDismiss wrapped
    // by MoreMenuResult.create.
    MNCallback.safeInvoke(onDismiss, MoreMenuResult.create(resultCode))
  }

  private fun toggleCheerAction(card: PostCard, onDismiss: MNConsumer<MoreMenuResult>)
  {
    Timber.d("Toggle Cheer Selected")
    // The loader stays up until the toggle's callback closes it. This handler leaves resultAction
    // at its value, so the menu's dismiss listener reports its own code, and onCheerToggled later
    // reports 1 when the toggle completes.
    LoadingDialog.showDark()
    card.toggleCheer(
      FragmentNavigator.getCurrentFragment(),
      { onCheerToggled(onDismiss) })
  }

  private fun onCheerToggled(onDismiss: MNConsumer<MoreMenuResult>)
  {
    LoadingDialog.close()
    MNCallback.safeInvoke(onDismiss, MoreMenuResult.create(1))
  }

  private fun openCommentComposer(card: PostCard)
  {
    Timber.d("(New) Comment Selected")
    // Opens the post with a new comment started. Nothing is reported from here, so the code sent
    // by the dismiss listener is the only result for this choice.
    PostNavigationBuilder()
      .withCard(card)
      .withStartNewComment()
      .go()
  }

  private fun addEventToCalendar(event : Event)
  {
    event.addToCalendar()
  }

  private fun toggleBookmarkAction(resultAction: AtomicInteger,
                                   card: PostCard,
                                   onDismiss: MNConsumer<MoreMenuResult>)
  {
    Timber.d("Toggle Bookmark Selected")
    LoadingDialog.showDark()
    // Set before the request so the dismiss listener stays silent when the menu closes. The
    // outcome is then reported from onBookmarkToggled; the error path only shows a toast.
    resultAction.set(100)
    card.toggleBookmark(
      FragmentNavigator.getCurrentFragment(),
      { onBookmarkToggled(card, onDismiss) },
      { error: CommandError -> showBookmarkError(error) })
  }

  private fun onBookmarkToggled(card: PostCard,
                                onDismiss: MNConsumer<MoreMenuResult>)
  {
    LoadingDialog.close()
    // hasCurrentUserBookmarked is read after the toggle, so true means the post was just saved.
    // That branch shows a success toast whose tap opens the saved posts list and reports nothing
    // to onDismiss; the unsave branch toasts and reports 3.
    if (card.hasCurrentUserBookmarked)
    {
      ToastUtil.showStyle(
        R.string.post_saved_template.getStringTemplate(card.postTypeFriendly),
        ToastStyle.SUCCESS,
        { showSavedPosts() })
    }
    else // (not is bookmarked)
    {
      ToastUtil.showNeutral(R.string.post_unsaved_template
        .getStringTemplate(card.postTypeFriendly))
      MNCallback.safeInvoke(onDismiss, MoreMenuResult.create(3))
    }
  }

  private fun showSavedPosts()
  {
    PinnedItemsFragment
      .createForSavedPosts().show()
  }

  private fun showBookmarkError(error: CommandError)
  {
    // The loader is closed before the error toast; no result reaches the menu's consumer on this
    // path.
    LoadingDialog.close()
    ToastUtil.showError(error)
  }

  private fun toggleMuteAction(resultAction: AtomicInteger,
                               card: PostCard,
                               onDismiss: MNConsumer<MoreMenuResult>)
  {
    Timber.d("Toggle Mute Selected")
    // Hands reporting over to muteOrUnmutePost, which makes its own result slot and its own
    // confirmation dialog. The target state is the opposite of hasCurrentUserMuted; for example, a
    // card that is not muted produces a mute request (isMuting = true).
    resultAction.set(100)
    muteOrUnmutePost(card,
                          !card.hasCurrentUserMuted,
                          onDismiss)
  }

  private fun sendEventMessage(card: PostCard)
  {
    // Wrapped as an MNAction so the same handler serves both as the single-instance choice and as
    // the direct path for a non-recurring event.
    val sendSingleInstanceMessage = MNAction { sendSingleInstanceMessage(card) }
    if ((card as EventCard).event.isRecurring)
    {
      // isTerminalAction = true, so neither choice carries the down arrow; both lead straight to a
      // message popup.
      showSingleVsAllInstanceDialog(RepeatEventAction.MESSAGE,
                                    isTerminalAction = true,
                                    onSingleEventClickHandler = sendSingleInstanceMessage,
                                    onAllEventsClickHandler = { sendAllInstancesMessage(card) })
    }
    else
    {
      sendSingleInstanceMessage.run()
    }
  }

  private fun sendSingleInstanceMessage(card: PostCard)
  {
    val eventCard = card as EventCard
    Timber.d("[EVENT] Send Message (SINGLE) Selected (${eventCard.event.instanceIndex})")
    // Only the single-instance path passes true to create; the series path calls create with the
    // card alone.
    EventMessageAllPopup.create(eventCard, true)
                        .show()
  }

  private fun sendAllInstancesMessage(card: PostCard)
  {
    Timber.d("[EVENT] Send Message (ALL INSTANCES) Selected")
    EventMessageAllPopup.create(card as EventCard)
                        .show()
  }

  private fun openEventSettings(card: PostCard)
  {
    val onSingleEventClickHandler = MNAction { openSingleEventSettings(card) }
    if ((card as EventCard).event.isRecurring)
    {
      showSingleVsAllInstanceDialog(RepeatEventAction.SETTINGS,
                                    isTerminalAction = true,
                                    onSingleEventClickHandler = onSingleEventClickHandler,
                                    onAllEventsClickHandler = { openAllEventSettings(card) })
    }
    else
    {
      onSingleEventClickHandler.run()
    }
  }

  private fun openSingleEventSettings(card: PostCard)
  {
    val eventCard = card as EventCard
    Timber.d("[EVENT] Settings (SINGLE) Selected (${eventCard.event.instanceIndex})")
    // This method is also reached directly for non-recurring events, so it checks isRecurring
    // again. A recurring event opens instance settings; any other event opens the plain event
    // settings, the same screen the all-instances path opens.
    if (eventCard.event.isRecurring)
    {
      WebUiNavigator.inNetwork().eventInstanceSettings(eventCard.event).show()
    }
    else
    {
      WebUiNavigator.inNetwork().eventSettings(eventCard.event).show()
    }
  }

  private fun openAllEventSettings(card: PostCard)
  {
    Timber.d("[EVENT] Settings (ALL INSTANCES) Selected")
    WebUiNavigator.inNetwork().eventSettings((card as EventCard).event).show()
  }

  private fun editPostAction(card: PostCard,
                             isRecurringEvent: Boolean,
                             onDismiss: MNConsumer<MoreMenuResult>)
  {
    Timber.d("Edit Selected")
    // Branches on the raw postType string. Articles and events open web UI editors; every other
    // type loads the card into the shared draft post and reports 6 to onDismiss.
    when (card.postType)
    {
      "article" -> WebUiNavigator.inNetwork().editArticle(card.card).show()
      // Event -- singular or repeating?
      "event" -> {
        // Recurring events first ask whether to edit the whole series or one instance.
        // Non-recurring events skip the question and open the event editor.
        if (isRecurringEvent)
        {
          showSingleVsAllInstanceDialog(RepeatEventAction.EDIT,
                                        isTerminalAction = true,
                                        onSingleEventClickHandler = { editEventInstance(card) },
                                        onAllEventsClickHandler = { editEventSeries(card) })
        }
        else
        {
          WebUiNavigator.inNetwork().editEvent(card.card).show()
        }
      }
      // Post
      else -> {
        // draftPost is the single AppModel instance, the same object showPostImageSelectDialog
        // reads and changes.
        AppModel.getInstance().draftPost.updateWithFeedCard(card.card)
        MNCallback.safeInvoke(onDismiss, MoreMenuResult.create(6))
      }
    }
  }

  private fun editEventInstance(card: PostCard)
  {
    WebUiNavigator.inNetwork().editEventInstance(card.card).show()
  }

  private fun editEventSeries(card: PostCard)
  {
    WebUiNavigator.inNetwork().editEvent(card.card).show()
  }

  private fun sharePostAction(card: PostCard, onDismiss: MNConsumer<MoreMenuResult>)
  {
    Timber.d("Share Selected")
    // Reported as 5 right after the share is launched, without waiting for any outcome of the
    // share.
    AppUtil.launchShareCard(card)
    MNCallback.safeInvoke(onDismiss, MoreMenuResult.create(5))
  }

  private fun openAdditionalMenu(card: PostCard, onDismiss: MNConsumer<MoreMenuResult>)
  {
    Timber.d("More Selected")
    showAdditionalMoreMenu(card, onDismiss)
  }

  @JvmStatic
  fun showAdditionalMoreMenu(card: PostCard, onDismiss: MNConsumer<MoreMenuResult>)
  {
    val resultAction = AtomicInteger(0)
    // Computed once per menu. The hide-from-feed row and the topic rows need a valid feed context.
    val isValidContext = FeedContext.isValidContext(card.context.feedContext)
    val dialog = SmallDialog().also {
      it.addOnDismissListener {
        // Same reporting contract as the root menu: stay silent on 100, otherwise forward the
        // stored code.
        notifyAdditionalMenuResult(resultAction, onDismiss, it)
      }
    }
    SmallDialogBuilder(dialog).apply {
      // The delete label carries the arrow for a recurring EventCard, because deletePostAction
      // then asks whether to delete the series or one instance.
      if (card.canCurrentUserDelete)
      {
        addAction(ActionWithTitle(R.string.delete_post_template
          .getStringTemplate(card.postTypeFriendly)
          .withConditionalDownArrow(
            card is EventCard && card.isRecurring),
          { deletePostAction(card, resultAction, onDismiss) }))
      }
      // Report and block are offered only for posts the current user did not write; the block
      // label names the creator's first name.
      if (!card.isCurrentUserPost)
      {
        addAction(ActionWithTitle(R.string.report_post_template
          .getStringTemplate(card.postTypeFriendly),
          { openReportMenuAction(resultAction, card, onDismiss) }))
      }
      if (!card.isCurrentUserPost)
      {
        addAction(ActionWithTitle(R.string.block_member_title_template
          .getStringTemplate(card.creator.firstName),
          { blockMemberAction(resultAction, card, onDismiss) }))
      }
      // Hiding from the activity feed needs both conditions: someone else's post and a valid feed
      // context.
      if (!card.isCurrentUserPost && isValidContext)
      {
        addAction(ActionWithTitle(R.string.hide_from_activity_feed
          .getStringTemplate(card.postTypeFriendly),
          { hidePostAction(resultAction, card, onDismiss) }))
      }
      // The topic rows need a topic and a valid context. The row flips between unhide and hide
      // depending on whether the current user has blacklisted this topic's id.
      if (card.hasTopic && isValidContext)
      {
        val topic = card.topicTag
        if (User.current().hasBlacklistedTopic(topic.id))
        {
          addAction(ActionWithTitle(R.string.unhide_topic,
                                    { unhideTopicAction(resultAction,
                                                        topic,
                                                        onDismiss) }))
        }
        else
        {
          // Captured here so hideTopicAction can name the owning space in its confirmation title.
          val owningSpaceTag = card.owningSpaceTag
          addAction(ActionWithTitle(R.string.hide_topic,
                                    { hideTopicAction(resultAction,
                                                      topic,
                                                      owningSpaceTag,
                                                      onDismiss) }))
        }
      }
      // Copying the post id is always offered, as the last row.
      addAction(ActionWithTitle(R.string.copy_post_id_template
        .getStringTemplate(card.postTypeFriendly),
        { copyPostId(card) }))
      show()
    }
  }

  private fun notifyAdditionalMenuResult(resultAction: AtomicInteger,
                                         onDismiss: MNConsumer<MoreMenuResult>,
                                         intent: Intent?)
  {
    val resultCode = resultAction.get()
    // The same 100 check as notifyMoreMenuResult, applied to this menu's own slot.
    if (resultCode == 100) return

    MNCallback.safeInvoke(onDismiss, MoreMenuResult.create(resultCode))
  }

  private fun deletePostAction(card: PostCard,
                               resultAction: AtomicInteger,
                               onDismiss: MNConsumer<MoreMenuResult>)
  {
    // Deferred so that each branch below decides whether the plain delete runs immediately or only
    // after another popup.
    val onDeleteHandler = MNAction { performDelete(resultAction, card, onDismiss) }
    if (card is EventCard)
    {
      // Order matters: recurrence is checked before Zoom type and RSVP mode. A recurring event
      // asks about series or instance with isTerminalAction = false, so both choices show the
      // arrow.
      if (card.isRecurring)
      {
        showSingleVsAllInstanceDialog(RepeatEventAction.DELETE,
                                      isTerminalAction = false,
                                      onSingleEventClickHandler = { deleteSingleEvent(card,
                                                                                           onDismiss) },
                                      onAllEventsClickHandler = { deleteAllEvents(card) })
      }
      else if (card.event.isZoomType)
      {
        EventDeletePopup.create(card).show()
      }
      else if (card.event.creatorOnlyRsvp)
      {
        // Events with creator-only RSVP delete at once without a popup; the remaining events go
        // through the message popup in its delete mode.
        MNCallback.safeInvoke(onDeleteHandler)
      }
      else
      {
        EventMessageAllPopup.createForDelete(card)
                            .show()
      }
    }
    else
    {
      // Posts that are not events are deleted without any confirmation step in this file.
      MNCallback.safeInvoke(onDeleteHandler)
    }
  }

  private fun performDelete(resultAction: AtomicInteger,
                            card: PostCard,
                            onDismiss: MNConsumer<MoreMenuResult>)
  {
    // Set before the request, like the bookmark toggle, so the menu's dismissal is not reported.
    // onPostDeleted reports 7 on success; the error path only shows a toast.
    resultAction.set(100)
    LoadingDialog.showDark()
    card.delete(
      FragmentNavigator.getCurrentFragment(),
      { onPostDeleted(onDismiss) },
      { error: CommandError -> showDeleteError(error) })
  }

  private fun onPostDeleted(onDismiss: MNConsumer<MoreMenuResult>)
  {
    LoadingDialog.close()
    ToastUtil.showNeutral(R.string.deleted)
    MNCallback.safeInvoke(onDismiss, MoreMenuResult.create(7))
  }

  private fun showDeleteError(error: CommandError)
  {
    LoadingDialog.close()
    ToastUtil.showError(error)
  }

  private fun deleteSingleEvent(card: PostCard,
                                onDismiss: MNConsumer<MoreMenuResult>)
  {
    Timber.d("Delete Single Event Selected")
    val eventCard = card as EventCard
    if (eventCard.event.creatorOnlyRsvp)
    {
      LoadingDialog.showDark()
      // Unlike performDelete, this call passes an extra true. The non-creator-only branch below
      // likewise passes true to createForDelete, whereas the delete path in deletePostAction
      // passes the card alone.
      eventCard.delete(
        FragmentNavigator.getCurrentFragment(),
        true,
        { onSingleEventDeleted(onDismiss) },
        { error: CommandError -> showSingleDeleteError(error) })
    }
    else
    {
      EventMessageAllPopup.createForDelete(eventCard, true)
                          .show()
    }
  }

  private fun onSingleEventDeleted(onDismiss: MNConsumer<MoreMenuResult>)
  {
    LoadingDialog.close()
    ToastUtil.showNeutral(R.string.deleted)
    MNCallback.safeInvoke(onDismiss, MoreMenuResult.create(7))
  }

  private fun showSingleDeleteError(error: CommandError)
  {
    LoadingDialog.close()
    // Unlike showDeleteError, a failure here is shown as a dialog through showError rather than as
    // a toast.
    showError(error)
  }

  private fun deleteAllEvents(card: PostCard)
  {
    Timber.d("Delete All Events Selected")
    // Deleting all instances always opens EventDeletePopup, whatever the event's RSVP mode or
    // type.
    EventDeletePopup.create(card as EventCard).show()
  }

  private fun openReportMenuAction(resultAction: AtomicInteger,
                                   card: PostCard,
                                   onDismiss: MNConsumer<MoreMenuResult>)
  {
    // Hands reporting to the report menu, which reports 8 after a successful report. That menu has
    // no cancel gutter, so closing it without a choice reports nothing.
    resultAction.set(100)
    showReportMenu(card, onDismiss)
  }

  private fun blockMemberAction(resultAction: AtomicInteger,
                                card: PostCard,
                                onDismiss: MNConsumer<MoreMenuResult>)
  {
    // Hands reporting to the block dialog. Its cancel gutter reports 0; a successful block only
    // shows a toast and reports nothing.
    resultAction.set(100)
    showBlockMemberDialog(card, onDismiss)
  }

  private fun hidePostAction(resultAction: AtomicInteger,
                             card: PostCard,
                             onDismiss: MNConsumer<MoreMenuResult>)
  {
    // Hands reporting to the hide dialog. Its cancel gutter reports 0, and a successful hide
    // reports 8.
    resultAction.set(100)
    showHidePostDialog(card, onDismiss)
  }

  private fun unhideTopicAction(resultAction: AtomicInteger,
                                topic: Tag,
                                onDismiss: MNConsumer<MoreMenuResult>)
  {
    resultAction.set(100)
    LoadingDialog.showDark()
    // The slot is already 100, so the result comes only from onTopicUnhidden; a failure shows an
    // error dialog and reports nothing.
    NetworkPresenter.unBlacklistTopic(
      FragmentNavigator.getCurrentFragment(),
      topic.id,
      { onTopicUnhidden(onDismiss, topic) },
      { error: CommandError -> showUnhideTopicError(error) })
  }

  private fun onTopicUnhidden(onDismiss: MNConsumer<MoreMenuResult>,
                              topic: Tag)
  {
    // Marks the feed dirty, closes the loader and reports 9, then shows the confirmation dialog
    // naming the topic.
    FeedStatus.getInstance().setIsFeedDirty(true)
    LoadingDialog.close()
    MNCallback.safeInvoke(onDismiss, MoreMenuResult.create(9))
    showTopicUnhiddenDialog(topic.name)
  }

  private fun showUnhideTopicError(commandError: CommandError)
  {
    LoadingDialog.close()
    showError(commandError)
  }

  private fun hideTopicAction(resultAction: AtomicInteger,
                              topic: Tag,
                              spaceTag: Tag,
                              onDismiss: MNConsumer<MoreMenuResult>)
  {
    resultAction.set(100)
    // The hide dialog reports a Boolean when it closes. onTopicHidden forwards 9 only when that
    // value is true, so cancelling reports nothing, because resultAction already holds 100.
    showHideTopicDialog(topic.id,
                        topic.name,
                        spaceTag.toSpaceType(),
                        spaceTag.name,
                        onDismiss = { onTopicHidden(onDismiss, it) })
  }

  private fun onTopicHidden(onDismiss: MNConsumer<MoreMenuResult>,
                            result: Boolean)
  {
    if (result)
    {
      FeedStatus.getInstance().setIsFeedDirty(true)
      MNCallback.safeInvoke(onDismiss, MoreMenuResult.create(9))
    }
  }

  private fun copyPostId(card: PostCard)
  {
    // Copies the id as text through AppUtil, then confirms with a success toast naming the post
    // type.
    AppUtil.setClipboardText(card.postId.toString(), null, false)
    ToastUtil.showSuccess(
      R.string.post_type_has_been_copied_template.getStringTemplate(card.postTypeFriendly))
  }

  @JvmStatic
  fun showRsvpMembersListMoreMenu(card: EventCard,
                                  preSelectedOption: String,
                                  onShowFilteredCalendar: MNConsumer<String>)
  {
    // No dismiss listener is attached here; results flow only through the chosen action.
    SmallDialogBuilder().also {
      it.addAction(ActionWithTitle(R.string.view_event, { viewEvent(card) }))
      // The send-message row needs canCurrentUserMessage, and the filtered calendar row appears
      // only for recurring events.
      if (card.canCurrentUserMessage)
      {
        it.addAction(ActionWithTitle(R.string.send_message,
                                     { sendEventMessageTo(card, preSelectedOption) }))
      }
      if (card.isRecurring)
      {
        it.addAction(ActionWithTitle(R.string.view_filtered_calendar,
                                     { showFilteredCalendar(card, onShowFilteredCalendar) }))
      }
      it.withCancelIfGutterEmpty(true)
    }.show()
  }

  private fun viewEvent(card: EventCard)
  {
    Timber.d("View Event Selected")
    PostNavigationBuilder().withCard(card).go()
  }

  private fun sendEventMessageTo(card: EventCard,
                                 preSelectedOption: String)
  {
    Timber.d("Send Message Selected")
    // The single preselected option is wrapped in a one-element list for the preSelectedOptions
    // parameter.
    val selectedOptions = arrayListOf(preSelectedOption)
    EventMessageAllPopup.create(card,
                                preSelectedOptions = selectedOptions)
                        .show()
  }

  private fun showFilteredCalendar(card: EventCard,
                                   onShowFilteredCalendar: MNConsumer<String>)
  {
    Timber.d("View Filtered Calendar Selected")
    // show() returns an id here. The id is logged and then handed to onShowFilteredCalendar.
    val resultId = WebUiNavigator.inNetwork().filteredCalendar(card.event).show()
    Timber.d("Launching Web UI with New Result ID: $resultId")
    MNCallback.safeInvoke(onShowFilteredCalendar, resultId)
  }

  @JvmStatic
  fun showProfileEventsListMoreMenu(person: Person)
  {
    SmallDialogBuilder().also {
      it.addAction(ActionWithTitle(R.string.all_events, { showAllEvents() }))
      it.addAction(
        ActionWithTitle(
          if (person.isCurrentUser) R.string.view_profile.getString()
          else R.string.users_profile_template.getStringTemplate(person.firstName),
          { openProfile(person) }))
      it.withCancelIfGutterEmpty(true)
    }.show()
  }

  private fun showAllEvents()
  {
    Timber.d("All Events Selected")
    EventsFragment.create().show()
  }

  private fun openProfile(person: Person)
  {
    ProfileFragment.createForUser(person.id).show()
  }

  @JvmStatic
  fun showConversationMoreMenu(person: Person,
                               conversationId: Long,
                               onSelectionTapped: MNConsumer<String>)
  {
    SmallDialogBuilder().also {
      addFollowAction(person, it, onSelectionTapped)
      // A negative conversationId leaves out the archive row. For example, -1 gives only the
      // follow and block rows, while 0 or above adds archive between them.
      if (conversationId >= 0)
      {
        it.addAction(
          ActionWithTitle(
            R.string.archive_conversation,
            { archiveConversationAction(conversationId, onSelectionTapped) }))
      }
      addBlockAction(person, it, onSelectionTapped)
      it.withCancelIfGutterEmpty(true)
    }.show()
  }

  private fun archiveConversationAction(conversationId: Long,
                                        onSelectionTapped: MNConsumer<String>)
  {
    // On success the consumer receives "ARCHIVE". On error an error dialog shows and the consumer
    // is not called.
    NetworkPresenter.archiveConversation(
      FragmentNavigator.getCurrentFragment(),
      conversationId,
      { onConversationArchived(onSelectionTapped) },
      { error: CommandError -> showArchiveError(error) })
  }

  private fun onConversationArchived(onSelectionTapped: MNConsumer<String>)
  {
    LoadingDialog.close()
    MNCallback.safeInvoke(onSelectionTapped, "ARCHIVE")
  }

  private fun showArchiveError(error: CommandError)
  {
    LoadingDialog.close()
    showError(error)
  }

  @JvmStatic
  fun showProfileMoreOptions(person: Person,
                             onSelectionTapped: MNConsumer<String>)
  {
    // Rows come out as follow or unfollow, then block or unblock, then chat.
    SmallDialogBuilder().also {
      addFollowAction(person, it, onSelectionTapped)
      addBlockAction(person, it, onSelectionTapped)
      it.addAction(ActionWithTitle(R.string.chat, { openChat(person) }))
      it.withCancelIfGutterEmpty(true)
    }.show()
  }

  private fun openChat(person: Person)
  {
    Timber.d("Chat Selected")
    FragmentNavigator.showFragment(MessageFragment.create(person))
  }

  @JvmStatic
  fun showJoinOwningSpaceDialog(space: SpaceInfo, onSuccess: MNAction)
  {
    // Both overloads lead to the same join dialog. This one takes the title, type and id from a
    // SpaceInfo.
    showJoinSpaceDialog(space.spaceTitle, space.type, space.spaceId, onSuccess)
  }

  @JvmStatic
  fun showJoinOwningSpaceDialog(tag: Tag, onSuccess: MNAction)
  {
    // This overload takes the name, the converted space type and the id from a Tag, for callers
    // that only hold the owning space's tag.
    showJoinSpaceDialog(tag.name, tag.toSpaceType(), tag.id, onSuccess)
  }

  // Offers single-instance or whole-series handling for a recurring event. Callers in this file
  // pass DELETE, EDIT, MESSAGE or SETTINGS, and RepeatEventAction turns
  // the code into the title. When isTerminalAction is false, both options carry a down arrow,
  // marking that another step follows.
  @JvmStatic
  fun showSingleVsAllInstanceDialog(action: Int,
                                    isTerminalAction: Boolean,
                                    onSingleEventClickHandler: MNAction,
                                    onAllEventsClickHandler: MNAction)
  {
    SmallDialogBuilder().also {
      it.withTitle(RepeatEventAction.getDisplayString(action))
      // CALENDAR gets a different pair: "only this event" plus a calendar sync option that always
      // shows the down arrow. Every other action lists the whole series first and the single event
      // second.
      if (action == RepeatEventAction.CALENDAR)
      {
        it.addAction(
          ActionWithTitle(
            R.string.only_this_event.getString()
              .withConditionalDownArrow(!isTerminalAction),
            onSingleEventClickHandler))
        it.addAction(
          ActionWithTitle(
            R.string.sync_to_calendar.getString()
              .withConditionalDownArrow(true),
            onAllEventsClickHandler))
      }
      else
      {
        it.addAction(
          ActionWithTitle(
            R.string.all_events_in_series.getString()
              .withConditionalDownArrow(!isTerminalAction),
            onAllEventsClickHandler))
        it.addAction(
          ActionWithTitle(
            R.string.only_this_event.getString()
              .withConditionalDownArrow(!isTerminalAction),
            onSingleEventClickHandler))
      }
    }.show()
  }

  fun showCommentMoreDialog(card: PostCard,
                            comment: Comment,
                            onEdit: MNAction,
                            onReply: MNAction,
                            onDelete: MNAction)
  {
    val dialog = SmallDialog()
    val builder = SmallDialogBuilder(dialog)
    // isAdmin is true for a host of the card's owning space or when comment.isUserComment holds.
    // It gates edit and delete, while share and reply are always offered; rows come out as share,
    // edit, reply, delete.
    val isAdmin = User.current().isHostOf(card.owningSpaceTag) || comment.isUserComment

    builder.also {
      it.addAction(ActionWithTitle(R.string.share, { shareComment(comment) }))
      if (isAdmin)
      {
        it.addAction(ActionWithTitle(R.string.edit, { editCommentAction(onEdit) }))
      }
      it.addAction(ActionWithTitle(R.string.reply, { replyToCommentAction(onReply) }))
      if (isAdmin)
      {
        it.addAction(ActionWithTitle(R.string.delete, { deleteCommentAction(onDelete) }))
      }
    }
    Timber.d("Showing Comment More Dialog...")
    builder.show()
  }

  private fun shareComment(comment: Comment)
  {
    Timber.d("Share Comment Selected...")
    AppUtil.launchShareCard(comment)
  }

  private fun editCommentAction(onEdit: MNAction)
  {
    Timber.d("Edit Comment Selected...")
    MNCallback.safeInvoke(onEdit)
  }

  private fun replyToCommentAction(onReply: MNAction)
  {
    Timber.d("Reply to Comment Selected...")
    MNCallback.safeInvoke(onReply)
  }

  private fun deleteCommentAction(onDelete: MNAction)
  {
    Timber.d("Delete Comment Selected...")
    // The analytics event is sent on the tap, before confirmation, so it is recorded even if the
    // user then cancels.
    Analytics.sendGAEvent("user_gesture_interaction", "button_pressed", "comment_delete")
    // onDelete runs only through the confirm gutter; cancelling leaves it uncalled.
    showCommentDeleteConfirm({ onCommentDeleted(onDelete) })
  }

  private fun onCommentDeleted(onDelete: MNAction)
  {
    MNCallback.safeInvoke(onDelete)
  }

  @JvmStatic
  fun showCommentDeleteConfirm(onConfirm: MNAction)
  {
    val dialog = SmallDialog()
    val builder = SmallDialogBuilder(dialog)
    builder.withTitle(R.string.confirm_delete_comment)
    // The cancel gutter dismisses the dialog explicitly through dismissDialogAction; the delete
    // gutter only runs onConfirm.
    builder.withGutters(ActionWithTitle(R.string.cancel,
                                        { dismissDialogAction(dialog) }),
                        ActionWithTitle(R.string.delete, { confirmCommentDelete(onConfirm) }))
    Timber.d("Showing Comment Delete Confirmation...")
    builder.show()
  }

  private fun dismissDialogAction(dialog: MBDialog)
  {
    Timber.d("Cancel Selected")
    dialog.dismiss()
  }

  private fun confirmCommentDelete(onConfirm: MNAction)
  {
    Timber.d("Delete Selected")
    MNCallback.safeInvoke(onConfirm)
  }

  @JvmStatic
  fun showCommentDraftDirtyDialog(onDiscard: MNAction,
                                  onKeep: MNAction)
  {
    val dialog = SmallDialog()
    val builder = SmallDialogBuilder(dialog)
    builder.withTitle(R.string.confirm_abandon_changes)
    // The title asks whether to abandon the changes, so "no" keeps the draft and "yes" discards
    // it.
    builder.withGutters(ActionWithTitle(R.string.no,
                                        { keepDraftAction(onKeep) }),
                        ActionWithTitle(R.string.yes,
                                        { discardDraftAction(onDiscard) }))
    builder.show()
  }

  private fun keepDraftAction(onKeep: MNAction)
  {
    MNCallback.safeInvoke(onKeep)
  }

  private fun discardDraftAction(onDiscard: MNAction)
  {
    MNCallback.safeInvoke(onDiscard)
  }

  @JvmStatic
  fun showTopicsMoreMenu(showFollowButton: Boolean,
                         owningSpace: SpaceInfo,
                         topic: TopicData,
                         onDismiss: MNAction?)
  {
    val dialog = SmallDialog()

    SmallDialogBuilder(dialog).also {
      // Registered on the dialog itself, so the nullable onDismiss is passed to
      // MNCallback.safeInvoke on every dismissal, whichever action came first.
      dialog.addOnDismissListener { intent ->
        notifyTopicsMenuDismissed(onDismiss, intent)
      }
      // The follow row appears when the caller asks for it or when the topic is hidden, so a
      // hidden topic always offers follow or unfollow. Which label appears depends on
      // hasFollowedTopic.
      if (showFollowButton || User.current().hasBlacklistedTopic(topic.id))
      {
        if (User.current().hasFollowedTopic(topic.id))
        {
          // These topic actions pass false as the third ActionWithTitle argument and close the
          // dialog themselves after a successful request. The other actions in this file that do
          // that pass the same false.
          it.addAction(
            ActionWithTitle(R.string.unfollow_topic,
                            { unfollowTopicAction(topic, dialog) },
                            false))
        }
        else
        {
          it.addAction(
            ActionWithTitle(R.string.follow_topic,
                            { followTopicAction(topic, dialog) },
                            false))
        }
      }
      if (User.current().hasBlacklistedTopic(topic.id))
      {
        it.addAction(
          ActionWithTitle(R.string.unhide_topic,
                          { unhideTopicMenuAction(topic, dialog) },
                          false))
      }
      else
      {
        it.addAction(
          ActionWithTitle(R.string.hide_topic,
                          { hideTopicMenuAction(topic, owningSpace, dialog) },
                          false))
      }
      // Only hosts of the owning space get the manage row. It opens the topic editor in that
      // space's web UI and is the one row here without the false argument.
      if (owningSpace.isHost)
      {
        it.addAction(
          ActionWithTitle(R.string.manage_topic,
                          { manageTopicAction(owningSpace, topic) }))
      }
    }.show()
  }

  private fun notifyTopicsMenuDismissed(action: MNAction?, intent: Intent?)
  {
    MNCallback.safeInvoke(action)
  }

  private fun unfollowTopicAction(topic: TopicData, dialog: SmallDialog)
  {
    LoadingDialog.showDark()
    NetworkPresenter.unfollowTopic(
      FragmentNavigator.getCurrentFragment(),
      topic.id,
      { onTopicUnfollowed(dialog) },
      { error: CommandError -> showUnfollowError(error) })
  }

  // Dismissing the topics menu also fires its dismiss listener, so the caller's onDismiss runs
  // here. Unfollowing does not mark the feed dirty; following does.
  private fun onTopicUnfollowed(dialog: SmallDialog)
  {
    dialog.dismiss()
    LoadingDialog.close()
    ToastUtil.showDefault(R.string.successfully_unfollowed_topic)
  }

  private fun showUnfollowError(commandError: CommandError)
  {
    LoadingDialog.close()
    showError(commandError)
  }

  private fun followTopicAction(topic: TopicData, dialog: SmallDialog)
  {
    LoadingDialog.showDark()
    // followTopics takes a list, so the single id is wrapped by HackUtil.createList; the returned
    // ListData is not used by onTopicFollowed.
    NetworkPresenter.followTopics(
      FragmentNavigator.getCurrentFragment(),
      HackUtil.createList(topic.id),
      { data: ListData<TopicData> -> onTopicFollowed(dialog, data) },
      { error: CommandError -> showFollowError(error) })
  }

  private fun onTopicFollowed(dialog: SmallDialog, data: ListData<TopicData>)
  {
    FeedStatus.getInstance().setIsFeedDirty(true)
    dialog.dismiss()
    LoadingDialog.close()
    ToastUtil.showDefault(R.string.successfully_followed_topic)
  }

  private fun showFollowError(commandError: CommandError)
  {
    LoadingDialog.close()
    showError(commandError)
  }

  private fun unhideTopicMenuAction(topic: TopicData, dialog: SmallDialog)
  {
    LoadingDialog.showDark()
    NetworkPresenter.unBlacklistTopic(
      FragmentNavigator.getCurrentFragment(),
      topic.id,
      { onTopicUnhiddenFromMenu(dialog, topic) },
      { error: CommandError -> showUnhideMenuError(error) })
  }

  private fun onTopicUnhiddenFromMenu(dialog: SmallDialog, topic: TopicData)
  {
    // Here the current community's feed is checked for new activity instead of being marked dirty
    // as in onTopicUnhidden. Then the loader and the menu close, and the confirmation dialog names
    // the topic.
    FeedManager.checkFeedHasNewActivity(Community.current().id)
    LoadingDialog.close()
    dialog.dismiss()
    showTopicUnhiddenDialog(topic.name)
  }

  private fun showUnhideMenuError(error: CommandError)
  {
    LoadingDialog.close()
    showError(error)
  }

  private fun hideTopicMenuAction(topic: TopicData,
                                  owningSpace: SpaceInfo,
                                  dialog: SmallDialog)
  {
    // The owning space's type and title feed the hide dialog's title. The topics menu stays open
    // until that dialog reports true.
    showHideTopicDialog(topic.id,
                        topic.name,
                        owningSpace.type,
                        owningSpace.spaceTitle,
                        onDismiss = { onTopicHiddenFromMenu(dialog, it) })
  }

  private fun onTopicHiddenFromMenu(dialog: SmallDialog, result: Boolean)
  {
    // A false result, such as a cancel or a failed request, leaves the topics menu open and the
    // feed untouched.
    if (result)
    {
      FeedStatus.getInstance().setIsFeedDirty(true)
      dialog.dismiss()
    }
  }

  private fun manageTopicAction(owningSpace: SpaceInfo, topic: TopicData)
  {
    WebUiNavigator.inSpace(owningSpace).editTopic(topic).show()
  }

  @JvmStatic
  fun showPostImageSelectDialog(onDismiss: MNAction)
  {
    val draftPost = AppModel.getInstance().draftPost
    val dialog = SmallDialog()
    val builder = SmallDialogBuilder(dialog)

    // A draft that already has an image gets only a remove option. Otherwise the chooser opens
    // directly, and the dialog created above is never shown.
    if (draftPost.hasImage())
    {
      builder.addAction(ActionWithTitle(R.string.remove_image, {
        removeImageAction(draftPost, dialog, onDismiss)
      })).show()
    }
    else
    {
      showImageChooserDialog { onImageChosen(draftPost, onDismiss, it) }
    }
  }

  private fun removeImageAction(post: LegacyDraftPost,
                                dialog: SmallDialog,
                                onDismiss: MNAction)
  {
    // Clears both the pending image and the image asset before closing the menu and running
    // onDismiss.
    post.removePendingImage()
    post.removeImageAsset()
    dialog.dismiss()
    onDismiss.run()
  }

  private fun onImageChosen(post: LegacyDraftPost,
                            onDismiss: MNAction,
                            optionalFile: MNOptional<FileInfo>)
  {
    // An empty optional, as sent when the chooser closes without a pick, returns here, and
    // onDismiss is not run.
    val file = optionalFile.value ?: return

    // Image files become the draft's pending image; any other file becomes its pending file.
    if (file.isImage)
    {
      post.pendingImage = file
    }
    else
    {
      post.pendingFile = file
    }

    onDismiss.run()
  }


  @JvmStatic
  fun showImageChooserDialog(onDismiss: MNConsumer<MNOptional<FileInfo>>)
  {
    val dialog = SmallDialog()
    val builder = SmallDialogBuilder(dialog)

    // Shared by the dismiss listener and resultHandler. It stays false when the user closes the
    // chooser without acting, and the listener then sends an empty MNOptional.
    var hasTakenAction = false
    dialog.addOnDismissListener {
      if (!hasTakenAction)
      {
        onDismiss.accept(MNOptional(null))
      }
    }

    val resultHandler = MNConsumer<MNOptional<FileInfo>> {
      // Order matters: the flag is set before dismiss(), so the listener sees true and sends
      // nothing. The real result goes out once, after the dialog closes, and enableDismiss(true)
      // precedes that dismiss() call.
      hasTakenAction = true
      dialog.enableDismiss(true)
      dialog.dismiss()
      onDismiss.accept(it)
    }

    // Both actions pass the dialog and resultHandler on to ExternalServiceHelper, which delivers
    // the chosen file through the handler.
    builder.addAction(ActionWithTitle(R.string.take_photo, {
      takePhotoAction(dialog, resultHandler)
    }, false)).addAction(ActionWithTitle(R.string.photo_library, {
      pickFromLibraryAction(dialog, resultHandler)
    }, false)).show()
  }

  private fun takePhotoAction(dialog: SmallDialog,
                              resultHandler: MNConsumer<MNOptional<FileInfo>>)
  {
    DevicePermissionHandler.handlePermission(
      false,
      { onCameraPermissionResult(dialog, resultHandler, it) },
      DevicePermissionHandler.Permission.CAMERA)
  }

  private fun onCameraPermissionResult(dialog: SmallDialog,
                                       resultHandler: MNConsumer<MNOptional<FileInfo>>,
                                       result: Boolean)
  {
    // A denied camera permission shows the permission dialog and returns. The chooser stays open
    // and resultHandler is not called.
    if (!result)
    {
      DialogHelper.showPermissionDeniedDialog(DevicePermissionHandler.Permission.CAMERA)
      return
    }

    Timber.d("Launching camera to take picture")

    ExternalServiceHelper.openCameraToTakePhoto(dialog,
                                                resultHandler)
  }

  private fun pickFromLibraryAction(dialog: SmallDialog,
                                    resultHandler: MNConsumer<MNOptional<FileInfo>>)
  {
    ExternalServiceHelper.openPhotoGallery(dialog,
                                           resultHandler)
  }

  @JvmStatic
  fun showConfirmationDialog(menuData: JSConfirmDialogData,
                             onSelection: MNConsumer<Boolean>)
  {
    val dialog = SmallDialog()
    val builder = SmallDialogBuilder(dialog)

    if (menuData.title.isNotBlankOrNull())
    {
      // The title has HTML stripped; the message is passed through as given.
      builder.withTitle(HtmlUtil.stripHtml(menuData.title))
    }

    if (menuData.message.isNotBlankOrNull())
    {
      builder.withSubtitle(menuData.message)
    }

    // A blank reject or confirm title falls back to cancel or okay. Rejecting sends false and
    // confirming sends true; a dismissal with no gutter tap sends nothing from here.
    builder.withGutters(ActionWithTitle(menuData.rejectTitle.getIfNotBlank(R.string.cancel)) {
      onConfirmationRejected(onSelection)
    }, ActionWithTitle(menuData.confirmTitle.getIfNotBlank(R.string.okay)) {
      onConfirmationAccepted(onSelection)
    })

    Timber.d("Showing Confirmation Dialog...")
    builder.show()
  }

  private fun onConfirmationRejected(onSelection: MNConsumer<Boolean>)
  {
    Timber.d("Reject Action Selected")
    MNCallback.safeInvoke(onSelection, false)
  }

  private fun onConfirmationAccepted(onSelection: MNConsumer<Boolean>)
  {
    Timber.d("Confirm Action Selected")
    MNCallback.safeInvoke(onSelection, true)
  }

  @JvmStatic
  fun showMultiItemMenuDialog(menuData: JSMultiItemMenuData,
                              onSelection: MNConsumer<String>,
                              onCancel: MNAction)
  {
    // Both flags are read by the dismiss listener. onCancel runs if the cancel gutter was tapped
    // or no item was chosen, so a dismissal after an item tap runs only onSelection.
    var cancelled = false
    var itemSelected = false
    val dialog = SmallDialog().also {
      it.addOnDismissListener {
        if (cancelled || !itemSelected)
          MNCallback.safeInvoke(onCancel)
      }
    }
    val builder = SmallDialogBuilder(dialog)

    if (menuData.title.isNotBlank())
    {
      builder.withTitle(menuData.title)
    }
    if (menuData.description.isNotBlank())
    {
      builder.withSubtitle(menuData.description)
    }
    // With allowCancel, a cancel gutter sets the flag. Without it, no gutter is added and
    // withCancelIfGutterEmpty(false) is set instead.
    if (menuData.allowCancel)
    {
      builder.withGutter(ActionWithTitle(R.string.cancel) {
        cancelled = true
      })
    }
    else
    {
      builder.withCancelIfGutterEmpty(false)
    }
    // Items become actions in their given order, and each one passes its id to onSelection.
    menuData.items.forEach { menuItem ->
      builder.addAction(ActionWithTitle(menuItem.text) {
        Timber.d("Item \"${menuItem.text}\" [${menuItem.id}] Clicked")
        itemSelected = true
        MNCallback.safeInvoke(onSelection, menuItem.id)
      })
    }

    Timber.d("Showing Multi-Item Menu Dialog...")
    builder.show()
  }

  fun showDeleteCardDialog(onDelete: MNAction?)
  {
    SmallDialogBuilder().also {
      it.withTitle(R.string.confirm_delete_card)
      it.withSubtitle(R.string.confirm_delete_card_description)
      // Cancel has no handler; yes-delete runs onDelete, which may be null.
      it.withGutters(ActionWithTitle(R.string.cancel), ActionWithTitle(R.string.yes_delete, onDelete))
    }.show()
  }
  //endregion

  //region Payment Dialogs
  fun showNoPlanToggleDuringTrialDialog(oppositePlan: PlanData)
  {
    SmallDialog.SmallDialogBuilder().also {
      it.withTitle(R.string.alert_no_toggle_trial)
      // The opposite plan's interval text is lowercased with the device's default locale before it
      // goes into the description template.
      it.withSubtitle(R.string.alert_no_toggle_trial_description_template
                        .getStringTemplate(oppositePlan.intervalText.lowercase(Locale.getDefault())))
      it.withGutter(ActionWithTitle(R.string.okay))
    }.show()
  }

  fun showExpiringNetworkSubscriptionDialog(bundle: BundleThinData,
                                            plan: PlanData,
                                            onResult: MNConsumer<Boolean>)
  {
    SmallDialog.SmallDialogBuilder().also {
      // getSubscribeToOrPurchase(plan) fills both the title and the description, and the
      // description also shows the user's canceling subscription end date formatted as month, day
      // and year.
      it.withTitle(R.string.alert_expiring_network_template
                     .getStringTemplate(PaymentUtils.getSubscribeToOrPurchase(plan), bundle.name))
      it.withSubtitle(R.string.alert_expiring_network_description_template
                        .getStringTemplate(TimeKeeper.formatMonthDayYear(
                                             User.current().cancelingNetworkSubscriptionEndDate),
                                           PaymentUtils.getSubscribeToOrPurchase(plan),
                                           bundle.name))
      // Cancel sends false and the buy button sends true; a dismissal with no gutter tap sends
      // nothing.
      it.withGutters(
        ActionWithTitle(R.string.cancel) { rejectExpiringSubscription(onResult) },
        ActionWithTitle(PaymentUtils.getBuyButtonShortDefinitive(plan))
        {
          confirmExpiringSubscription(onResult)
        })
    }.show()
  }

  private fun rejectExpiringSubscription(onResult: MNConsumer<Boolean>)
  {
    onResult.accept(false)
  }

  private fun confirmExpiringSubscription(onResult: MNConsumer<Boolean>)
  {
    onResult.accept(true)
  }
  //endregion

  //region Internal
  private fun showJoinSpaceDialog(spaceName: String,
                                  @SpaceType
                                  spaceType: Int,
                                  spaceId: Long,
                                  onSuccess: MNAction)
  {
    // The cancel gutter has no handler, so onSuccess runs only after a successful join.
    SmallDialogBuilder().also {
      it.withTitle(R.string.join_now_to_contribute)
      it.withSubtitle(R.string.to_contribute_need_be_member_template.getStringTemplate(spaceName))
      it.withGutters(
        ActionWithTitle(R.string.cancel),
        ActionWithTitle(R.string.join) { joinSpaceAction(spaceType, spaceId, onSuccess) })
    }.show()
  }

  private fun joinSpaceAction(@SpaceType spaceType: Int,
                              spaceId: Long,
                              onSuccess: MNAction)
  {
    LoadingDialog.showDark()
    // A course is joined as a course; every other space is joined as a circle
    if (spaceType == SpaceType.COURSE)
    {
      NetworkPresenter.joinCourse(
        FragmentNavigator.getCurrentFragment(),
        spaceId,
        { data: UserData -> onCourseJoined(onSuccess, data) },
        { error: CommandError -> showCourseJoinError(error) })
    }
    else
    {
      NetworkPresenter.joinCircle(
        FragmentNavigator.getCurrentFragment(),
        spaceId,
        { data: UserData -> onCircleJoined(onSuccess, data) },
        { error: CommandError -> showCircleJoinError(error) })
    }
  }

  // The course and circle success paths do the same work: close the loader and run onSuccess. The
  // returned UserData is not used.
  private fun onCourseJoined(onSuccess: MNAction,
                             data: UserData)
  {
    LoadingDialog.close()
    MNCallback.safeInvoke(onSuccess)
  }

  private fun showCourseJoinError(error: CommandError)
  {
    LoadingDialog.close()
    showError(error)
  }

  private fun onCircleJoined(onSuccess: MNAction,
                             data: UserData)
  {
    LoadingDialog.close()
    MNCallback.safeInvoke(onSuccess)
  }

  private fun showCircleJoinError(error: CommandError)
  {
    LoadingDialog.close()
    showError(error)
  }

  private fun showReportMenu(card: PostCard,
                             consumer: MNConsumer<MoreMenuResult>)
  {
    // Built once and shared by the three reasons; after a successful report it shows the
    // report-sent dialog.
    val onReported = MNAction { onReportSubmitted(card) }
    SmallDialogBuilder().also {
      // This menu has a subtitle but no title and no cancel gutter; each reason passes its own
      // reason string to reportPost.
      it.withSubtitle(R.string.why_report_this)
      it.addAction(
          ActionWithTitle(R.string.its_not_interesting,
                          { reportNotInteresting(card, onReported, consumer) }))
        .addAction(
          ActionWithTitle(R.string.its_offensive,
                          { reportOffensive(card, onReported, consumer) }))
        .addAction(
          ActionWithTitle(R.string.its_spam,
                          { reportSpam(card, onReported, consumer) }))
    }.show()
  }

  private fun onReportSubmitted(card: PostCard)
  {
    showReportSentDialog(card)
  }

  private fun reportNotInteresting(card: PostCard,
                                   onReported: MNAction,
                                   onDismiss: MNConsumer<MoreMenuResult>)
  {
    reportPost(card, "not_interesting", onReported, onDismiss)
  }

  private fun reportOffensive(card: PostCard,
                              onReported: MNAction,
                              onDismiss: MNConsumer<MoreMenuResult>)
  {
    reportPost(card, "offensive", onReported, onDismiss)
  }

  private fun reportSpam(card: PostCard,
                         onReported: MNAction,
                         onDismiss: MNConsumer<MoreMenuResult>)
  {
    reportPost(card, "spam", onReported, onDismiss)
  }

  private fun showHidePostDialog(card: PostCard,
                                 consumer: MNConsumer<MoreMenuResult>)
  {
    SmallDialogBuilder().also {
      it.withTitle(R.string.hide_post_question_template.getStringTemplate(card.postTypeFriendly))
      it.withSubtitle(R.string.no_longer_see_post_template)
      // createCancelGutter reports 0 to the consumer; the hide action reports through reportPost.
      it.withGutters(createCancelGutter(consumer),
                     ActionWithTitle(R.string.hide) { hidePost(card, consumer) })
    }.show()
  }

  private fun hidePost(card: PostCard,
                       onDismiss: MNConsumer<MoreMenuResult>)
  {
    // Hiding reuses the not_interesting report reason. The only difference from a report is the
    // toast shown in place of the report-sent dialog; both report 8.
    reportPost(card, "not_interesting", { showPostHiddenToast(card) }, onDismiss)
  }

  private fun showPostHiddenToast(card: PostCard)
  {
    ToastUtil.showNeutral(R.string.you_have_hidden_post_template.getStringTemplate(card.postTypeFriendly))
  }

  private fun showReportSentDialog(card: PostCard)
  {
    SmallDialogBuilder().also {
      it.withTitle(R.string.report_sent)
      it.withSubtitle(
          R.string.no_longer_see_post_report_template.getStringTemplate(card.postTypeFriendly))
      it.withGutter(ActionWithTitle(R.string.okay))
    }.show()
  }

  private fun showHideTopicDialog(topicId: Long,
                                  topicName: String,
                                  @SpaceType
                                  spaceType: Int,
                                  spaceName: String,
                                  onDismiss: MNConsumer<Boolean>)
  {
    val dialog = SmallDialog().also {
      it.addOnDismissListener {
        // The Boolean handed to onDismiss comes from the intent the dialog passes to this
        // listener.
        notifyTopicBlacklisted(onDismiss, it)
      }
    }

    SmallDialogBuilder(dialog).also {
      // Circles and courses name the owning space in the confirmation
      it.withTitle(
        if (spaceType == SpaceType.CIRCLE || spaceType == SpaceType.COURSE)
        {
          R.string.stop_seeing_topic_space_confirm_template.getStringTemplate(
            topicName,
            SiloUtil.getSiloNameFromSpaceType(spaceType),
            spaceName)
        }
        else
        {
          R.string.hide_topic_confirm_template.getStringTemplate(topicName)
        })
      it.withSubtitle(R.string.stop_seeing_topic_subtitle_confirm)
      it.withGutters(
        ActionWithTitle(R.string.cancel),
        ActionWithTitle(
          R.string.hide,
          { blacklistTopicAction(topicId, dialog) },
          false))
    }.show()
  }

  private fun notifyTopicBlacklisted(onDismiss: MNConsumer<Boolean>, intent: Intent?)
  {
    // Only an intent carrying the flag set to true yields true. Cancel, a null intent or a missing
    // extra all give false.
    MNCallback.safeInvoke(onDismiss, intent?.getBooleanExtra("Key::blacklisted_topic", false) == true)
  }

  private fun blacklistTopicAction(topicId: Long, dialog: SmallDialog)
  {
    LoadingDialog.showDark()
    NetworkPresenter.blacklistTopic(
      FragmentNavigator.getCurrentFragment(),
      topicId,
      { onTopicBlacklisted(dialog) },
      { error: CommandError -> showBlacklistTopicError(error) })
  }

  private fun onTopicBlacklisted(dialog: SmallDialog)
  {
    LoadingDialog.close()
    // The flag reaches notifyTopicBlacklisted through the dialog's returnIntent, so it must be set
    // before dismiss().
    val intent = Intent()
    intent.putExtra("Key::blacklisted_topic", true)
    dialog.returnIntent = intent
    dialog.dismiss()
  }

  private fun showBlacklistTopicError(error: CommandError)
  {
    LoadingDialog.close()
    showError(error)
  }

  private fun showTopicUnhiddenDialog(topicName: String)
  {
    SmallDialogBuilder(SmallDialog()).also {
      it.withGutter(ActionWithTitle(R.string.okay))
      it.withTitle(R.string.unhide_topic_confirm_template.getStringTemplate(topicName))
      it.withCancelIfGutterEmpty(false)
    }.show()
  }

  private fun showBlockMemberDialog(card: PostCard,
                                    consumer: MNConsumer<MoreMenuResult>)
  {
    SmallDialogBuilder(SmallDialog()).also {
      it.withTitle(R.string.block_member_title_question_template.getStringTemplate(card.creator.firstName))
      it.withSubtitle(R.string.block_member_subtitle)
      // Cancel reports 0. A successful block only shows a toast naming the creator and reports
      // nothing.
      it.withGutters(createCancelGutter(consumer),
                     ActionWithTitle(R.string.block) { blockMember(card) })
    }.show()
  }

  private fun blockMember(card: PostCard)
  {
    LoadingDialog.showDark()
    NetworkPresenter.blacklistMember(
      FragmentNavigator.getCurrentFragment(),
      card.creator.id,
      { onPostCreatorBlocked(card) },
      { error: CommandError -> showBlockMemberError(error) })
  }

  private fun onPostCreatorBlocked(card: PostCard)
  {
    LoadingDialog.close()
    val message = R.string.you_have_blocked_member_template.getStringTemplate(card.creator.firstName)
    ToastUtil.showNeutral(message)
  }

  private fun showBlockMemberError(error: CommandError)
  {
    LoadingDialog.close()
    showError(error)
  }

  private fun muteOrUnmutePost(card: PostCard,
                               isMuting: Boolean,
                               onDismiss: MNConsumer<MoreMenuResult>)
  {
    // A fresh slot for this confirmation dialog, separate from the root menu's slot, which
    // toggleMuteAction has already set to 100.
    val resultAction = AtomicInteger(0)
    val dialog = SmallDialog()
    dialog.addOnDismissListener {
    val resultCode = resultAction.get()
    if (resultCode != 100)
    {
      MNCallback.safeInvoke(onDismiss, MoreMenuResult.create(resultCode))
    }
    }

    val onConfirmed = MNAction { performMuteToggle(resultAction, card, isMuting, onDismiss) }
    // The confirmation appears only for a mute when hasCurrentUserMutedBefore is false. Unmuting,
    // or muting after an earlier mute, runs the toggle at once, and the dialog built above is
    // never shown.
    if (isMuting && !card.hasCurrentUserMutedBefore)
    {
      SmallDialogBuilder(dialog).also {
        it.withTitle(R.string.mute_this_post_template.getStringTemplate(card.postTypeFriendly))
        it.withSubtitle(
            R.string.stop_receive_notifications_post_template.getStringTemplate(card.postTypeFriendly))
        // Cancel has no handler, so the dismissal reports the slot's 0 through the listener. The
        // mute button stores 100 before its request.
        it.withGutters(ActionWithTitle(R.string.cancel), ActionWithTitle(R.string.mute, onConfirmed))
      }.show()
    }
    else
    {
      MNCallback.safeInvoke(onConfirmed)
    }
  }

  private fun performMuteToggle(resultAction: AtomicInteger,
                                card: PostCard,
                                isMuting: Boolean,
                                onDismiss: MNConsumer<MoreMenuResult>)
  {
    // Set before the request so this dialog's dismiss listener stays silent; the result comes only
    // from onPostMuteToggled.
    resultAction.set(100)
    LoadingDialog.showDark()
    // Muting goes through togglePostBlacklist with the reason "unfollow" and isMuting as the
    // on/off value. reportPost makes the same call with a report reason and true.
    User.current().togglePostBlacklist(
      FragmentNavigator.getCurrentFragment(),
      card.postId,
      "unfollow",
      isMuting,
      { onPostMuteToggled(isMuting, card, onDismiss) },
      { error: CommandError -> showMuteError(error) })
  }

  private fun onPostMuteToggled(isMuting: Boolean,
                                card: PostCard,
                                onDismiss: MNConsumer<MoreMenuResult>)
  {
    LoadingDialog.close()
    if (isMuting)
    {
      // markFirstMute is called only after a successful mute, and only that branch reports 4.
      // Unmuting shows a toast and reports nothing.
      User.current().markFirstMute()
      ToastUtil.showDefault(R.string.mute_success_toast_template.getStringTemplate(card.postTypeFriendly))
      MNCallback.safeInvoke(onDismiss, MoreMenuResult.create(4))
    }
    else
    {
      ToastUtil.showNeutral(R.string.unmute_success_toast_template.getStringTemplate(card.postTypeFriendly))
    }
  }

  private fun showMuteError(error: CommandError)
  {
    LoadingDialog.close()
    ToastUtil.showError(error)
  }

  private fun reportPost(card: PostCard,
                         reason: String,
                         onReported: MNAction,
                         onDismiss: MNConsumer<MoreMenuResult>)
  {
    LoadingDialog.showDark()
    // Reports always pass true as the on/off value, so this path only ever adds the post to the
    // blacklist.
    User.current().togglePostBlacklist(
      FragmentNavigator.getCurrentFragment(),
      card.postId,
      reason,
      true,
      { onPostReported(onReported, onDismiss) },
      { error: CommandError -> showReportError(error) })
  }

  private fun onPostReported(onReported: MNAction,
                             onDismiss: MNConsumer<MoreMenuResult>)
  {
    LoadingDialog.close()
    MNCallback.safeInvoke(onReported)
    // onReported runs before the 8 is reported, so the report-sent dialog or the hidden toast
    // appears first.
    MNCallback.safeInvoke(onDismiss, MoreMenuResult.create(8))
  }

  private fun showReportError(error: CommandError)
  {
    LoadingDialog.close()
    ToastUtil.showError(error)
  }

  private fun createCancelGutter(consumer: MNConsumer<MoreMenuResult>): ActionWithTitle
  {
    return ActionWithTitle(R.string.cancel) { acceptCancel(consumer) }
  }

  private fun acceptCancel(onDismiss: MNConsumer<MoreMenuResult>)
  {
    // Reports 0 at once through accept; the showBlockMemberConfirm path passes a consumer that
    // discards it.
    onDismiss.accept(MoreMenuResult.create(0))
  }

  private fun addFollowAction(person: Person,
                              builder: SmallDialogBuilder,
                              onSelectionTapped: MNConsumer<String>)
  {
    // The label and the action flip on hasFollowedMember, and both are filled with the person's
    // first name.
    if (User.current().hasFollowedMember(person.id))
    {
      builder.addAction(
        ActionWithTitle(
          StringUtil.getStringTemplate(R.string.unfollow_name_template, person.firstName),
          { unfollowUserAction(person, onSelectionTapped) }))
    }
    else
    {
      builder.addAction(
        ActionWithTitle(StringUtil.getStringTemplate(R.string.follow_name_template, person.firstName),
                        { followUserAction(person, onSelectionTapped) }))
    }
  }

  private fun unfollowUserAction(person: Person,
                                 onSelectionTapped: MNConsumer<String>)
  {
    Timber.d("Unfollow Selected")
    // No loader is shown here. On success the consumer gets "FOLLOW" for both follow and unfollow;
    // on failure only a warning is logged and the consumer is not called.
    NetworkPresenter.unFollowUser(
      FragmentNavigator.getCurrentFragment(),
      person.id,
      { onUserUnfollowed(person, onSelectionTapped) },
      { error: CommandError -> logUnfollowError(error) })
  }

  private fun onUserUnfollowed(person: Person,
                               onSelectionTapped: MNConsumer<String>)
  {
    Timber.d("Successfully unfollowed user ${person.id}")
    MNCallback.safeInvoke(onSelectionTapped, "FOLLOW")
  }

  private fun logUnfollowError(error: CommandError)
  {
    Timber.w("Could not unfollow user: ${error.message}")
  }

  private fun followUserAction(person: Person,
                               onSelectionTapped: MNConsumer<String>)
  {
    Timber.d("Follow Selected")
    NetworkPresenter.followUser(
      FragmentNavigator.getCurrentFragment(),
      person.id,
      { onUserFollowed(person, onSelectionTapped) },
      { error: CommandError -> logFollowError(error) })
  }

  private fun onUserFollowed(person: Person,
                             onSelectionTapped: MNConsumer<String>)
  {
    Timber.d("Successfully followed user ${person.id}")
    MNCallback.safeInvoke(onSelectionTapped, "FOLLOW")
  }

  private fun logFollowError(error: CommandError)
  {
    Timber.w("Could not follow user: ${error.message}")
  }

  private fun addBlockAction(person: Person,
                             builder: SmallDialogBuilder,
                             onSelectionTapped: MNConsumer<String>)
  {
    // Unblocking runs at once, without confirmation; blocking first goes through
    // showBlockMemberConfirm.
    if (User.current().hasBlacklistedMember(person.id))
    {
      builder.addAction(
        ActionWithTitle(StringUtil.getStringTemplate(R.string.unblock_name_template, person.firstName),
                        { unblockMemberAction(person, onSelectionTapped) }))
    }
    else
    {
      builder.addAction(
        ActionWithTitle(
          StringUtil.getStringTemplate(R.string.block_name_template, person.firstName),
          { showBlockMemberConfirm(person, onSelectionTapped) }))
    }
  }

  private fun unblockMemberAction(person: Person,
                                  onSelectionTapped: MNConsumer<String>)
  {
    NetworkPresenter.unBlacklistMember(
      FragmentNavigator.getCurrentFragment(),
      person.id,
      { onMemberUnblocked(person, onSelectionTapped) },
      { error: CommandError -> showUnblockError(error) })
  }

  private fun onMemberUnblocked(person: Person,
                                onSelectionTapped: MNConsumer<String>)
  {
    // On success a toast names the person, and the consumer receives "BLOCK", the same string a
    // block sends.
    val message = R.string.you_have_unblocked_member_template.getStringTemplate(person.firstName)
    LoadingDialog.close()
    ToastUtil.showNeutral(message)
    MNCallback.safeInvoke(onSelectionTapped, "BLOCK")
  }

  private fun showUnblockError(error: CommandError)
  {
    LoadingDialog.close()
    showError(error)
  }

  private fun showBlockMemberConfirm(person: Person,
                                     onSelectionTapped: MNConsumer<String>)
  {
    Timber.d("Block Selected")
    SmallDialogBuilder(SmallDialog()).also {
      it.withTitle(R.string.block_member_title_question_template.getStringTemplate(person.firstName))
      it.withSubtitle(R.string.block_member_subtitle)
      // The cancel gutter's consumer discards the 0 result; this flow reports plain strings rather
      // than MoreMenuResult.
      it.withGutters(createCancelGutter { result -> ignoreResult(result) },
                     ActionWithTitle(R.string.block) { blockMemberAction(person, onSelectionTapped) })
    }.show()
  }

  private fun blockMemberAction(person: Person,
                                onSelectionTapped: MNConsumer<String>)
  {
    LoadingDialog.showDark()
    NetworkPresenter.blacklistMember(
      FragmentNavigator.getCurrentFragment(),
      person.id,
      { onPersonBlocked(person, onSelectionTapped) },
      { error: CommandError -> showBlockError(error) })
  }

  private fun onPersonBlocked(person: Person,
                              onSelectionTapped: MNConsumer<String>)
  {
    LoadingDialog.close()
    val message = R.string.you_have_blocked_member_template.getStringTemplate(person.firstName)
    ToastUtil.showNeutral(message)
    // The block path also sends "BLOCK", so the consumer gets the same string for block and
    // unblock and cannot tell them apart from it alone.
    MNCallback.safeInvoke(onSelectionTapped, "BLOCK")
  }

  private fun showBlockError(error: CommandError)
  {
    LoadingDialog.close()
    showError(error)
  }

  // A consumer that discards the result, used by showBlockMemberConfirm's cancel gutter.
  private fun ignoreResult(result: MoreMenuResult)
  {
    // Do nothing
  }
  //endregion
}
