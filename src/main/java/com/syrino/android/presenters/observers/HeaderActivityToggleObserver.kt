/*
 * Listens for header-activity broadcasts and refreshes the new-activity dot and theme on the title
 * component's primary left icon. A broadcast is handled only when the fragment's model space
 * matches the observer's space, the user is a member, and the bundle carries the same space id. It
 * then fetches SpaceInfo, sets the indicator from hasNewActivity, and marks the model dirty.
 * hasNewActivity suppresses the kinds of activity the current fragment already shows.
 */
package com.syrino.android.presenters.observers

import android.os.Bundle
import com.syrino.android.models.component.subcomponent.title.IconGutterModel
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.presenters.FeedManager
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.utils.CourseHelper
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.FilteredFeedFragment
import com.syrino.android.views.fragments.MBFragment
import com.syrino.android.views.fragments.MainFeedFragment
import com.syrino.android.views.fragments.content.TableOfContentsFragment
import com.syrino.android.views.fragments.lists.content.EventsList

class HeaderActivityToggleObserver : BroadcastObserver {

  private val titleComponent: TitleComponent
  private val spaceId : Long

  /**
   * The handler lives in the companion because a lambda passed to the super constructor cannot use
   * the instance being built, so it captures the constructor parameters instead.
   */
  constructor(titleComponent: TitleComponent, spaceId: Long, fragment: MBFragment) : super(fragment, "event:data:header_activity",
      MNConsumer { handleBroadcast(spaceId, fragment, titleComponent, it) }) {
    this.titleComponent = titleComponent
    this.spaceId = spaceId
  }

  companion object {
    private fun handleBroadcast(spaceId: Long, fragment: MBFragment, titleComponent: TitleComponent, bundle: Bundle) {
      // A missing key reads as -1, which never matches a real positive space id.
      val actualSpaceId: Long = bundle.getLong("Key::space_id", -1)
      if (shouldUpdateIndicator(spaceId, fragment)) {
        if (actualSpaceId == spaceId) {
          // The indicator and theme are only changed after the fetch succeeds.
          SpaceInfo.fetchFromSpaceId(fragment,
              spaceId,
              { updateTitleIndicator(titleComponent, spaceId, fragment, it) },
              { onFetchError(it) })
        }
      }
    }

    /**
     * On a failed fetch the indicator keeps its previous state.
     */
    private fun onFetchError(error: CommandError) {
      // Fetch errors are ignored
    }

    private fun updateTitleIndicator(titleComponent: TitleComponent,
                                     spaceId: Long,
                                     fragment: MBFragment,
                                     spaceInfo: SpaceInfo) {

      val titleComponentModel = titleComponent.model
      // Only an IconGutterModel is updated, but the model is marked dirty either way.
      val itemModel = titleComponentModel.getLeftItem("ID:Primary_Left_Action")
      if (itemModel is IconGutterModel) {
        itemModel.indicatorShown = hasNewActivity(spaceId, fragment)
        itemModel.themeContext = spaceInfo.theme
      }

      titleComponentModel.markDirty()
    }

    @JvmStatic
    fun shouldUpdateIndicator(currentSpaceId: Long, fragment: MBFragment): Boolean {
      val currentModelSpace = fragment.spaceInfoFromModel
      // True only when the fragment's model space is this space and the user is a member of it.
      return currentSpaceId == currentModelSpace.spaceId && currentModelSpace.isMember
    }

    /**
     * Example: in a MainFeedFragment for space 5, feed activity for space 5 is ignored, so the
     * result depends only on new events or coursework. A TableOfContentsFragment ignores
     * coursework for any space id.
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

      // Each kind of activity counts unless the fragment excludes it; any single remaining kind
      // turns the indicator on.
      val hasFeedActivity = !excludeFeedNotification && FeedManager.hasGlobalNewActivity(spaceId)
      val hasEventActivity = !excludeEventsNotification && FeedManager.hasNewEvent(spaceId)
      val hasCourseActivity = !excludeTableOfContentFragment && CourseHelper.hasNewCoursework(spaceId)

      return hasFeedActivity || hasEventActivity || hasCourseActivity
    }
  }
}
