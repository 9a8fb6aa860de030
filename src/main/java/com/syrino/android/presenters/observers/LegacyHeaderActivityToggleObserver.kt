/*
 * Deprecated counterpart that drives the left-button indicator on the older fixed title header
 * from the same header-activity broadcast. It checks the same space and membership conditions,
 * then sets the indicator straight away, with no SpaceInfo fetch and no theme change. Its
 * hasNewActivity applies the same per-fragment exclusions.
 */
package com.syrino.android.presenters.observers

import android.os.Bundle
import com.syrino.android.presenters.FeedManager
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.utils.CourseHelper
import com.syrino.android.views.component.headers.FixedTitleHeaderComponent
import com.syrino.android.views.fragments.FilteredFeedFragment
import com.syrino.android.views.fragments.MBFragment
import com.syrino.android.views.fragments.MainFeedFragment
import com.syrino.android.views.fragments.content.TableOfContentsFragment
import com.syrino.android.views.fragments.lists.content.EventsList

@Deprecated("Should use non-legacy header activity toggle observer with new Title Component")
class LegacyHeaderActivityToggleObserver : BroadcastObserver {
  private val headerComponent: FixedTitleHeaderComponent
  private val spaceId: Long

  constructor(
      headerComponent: FixedTitleHeaderComponent,
      spaceId: Long,
      fragment: MBFragment): super(fragment, "event:data:header_activity",
      MNConsumer<Bundle> { handleBroadcast(spaceId, fragment, headerComponent, it) }) {

    this.headerComponent = headerComponent
    this.spaceId = spaceId
  }

  companion object {
    private fun handleBroadcast(
        spaceId: Long,
        fragment: MBFragment,
        headerComponent: FixedTitleHeaderComponent,
        bundle: Bundle) {

      // A missing key reads as -1, so a broadcast without a space id is ignored.
      val actualSpaceId: Long = bundle.getLong("Key::space_id", -1)
      if (shouldUpdateIndicator(spaceId, fragment)) {
        if (actualSpaceId == spaceId) {
          // Updates the header synchronously; the builder-style setter returns the model, so
          // markDirty runs on that same model.
          headerComponent
              .model
              .setShouldShowLeftButtonIndicator(hasNewActivity(spaceId, fragment))
              .markDirty()
        }
      }
    }

    @JvmStatic
    fun shouldUpdateIndicator(currentSpaceId: Long, fragment: MBFragment): Boolean {
      val currentModelSpace = fragment.spaceInfoFromModel
      // Requires the fragment's model space to equal this space and the user to be a member.
      return currentSpaceId == currentModelSpace.spaceId && currentModelSpace.isMember
    }

    /**
     * Feed activity is skipped for main or filtered feed fragments of the same space, events for
     * an EventsList of the same space, and coursework for any TableOfContentsFragment.
     */
    fun hasNewActivity(spaceId: Long, fragment: MBFragment): Boolean {
      val hasMainFeedFragment = fragment is MainFeedFragment
      val excludeMainFeedNotification = hasMainFeedFragment &&
          spaceId == fragment.spaceInfoFromModel.spaceId

      val hasFilteredFeedFragment = fragment is FilteredFeedFragment
      val excludeFilteredFeedNotification = hasFilteredFeedFragment &&
          spaceId == fragment.spaceInfoFromModel.spaceId

      val hasEventListWidget = fragment is EventsList
      val excludeEventsNotification = hasEventListWidget &&
          spaceId == fragment.spaceInfoFromModel.spaceId

      val excludeTableOfContentFragment = fragment is TableOfContentsFragment

      val excludeFeedNotification = excludeMainFeedNotification
          || excludeFilteredFeedNotification

      val hasFeedActivity = !excludeFeedNotification && FeedManager.hasGlobalNewActivity(spaceId)
      val hasEventActivity = !excludeEventsNotification && FeedManager.hasNewEvent(spaceId)
      val hasCourseActivity = !excludeTableOfContentFragment && CourseHelper.hasNewCoursework(spaceId)

      // Any one remaining kind of activity is enough to show the indicator.
      return hasFeedActivity || hasEventActivity || hasCourseActivity
    }
  }
}
