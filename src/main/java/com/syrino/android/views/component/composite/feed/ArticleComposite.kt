/*
 * Builds an article post card for the feed and, in detail mode, the full article page with
 * course-lesson progress controls. onSetupComponents creates the child components, and
 * onPopulateView clears the card container and adds them back in display order. For an enrolled
 * course lesson in detail mode, the page marks the lesson viewed, fetches the next post, then
 * renderCourseActions fills coursesContainer with the action card and next-lesson navigation. A
 * failed mark or fetch stores a retry in pendingRetry and replaces the course section with a
 * reload card; a later success clears it. visitedMarked and nextPost are shared state that the
 * course rendering reads.
 */
package com.syrino.android.views.component.composite.feed

import android.view.ViewGroup

import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.layoutInflater
import com.syrino.android.models.component.content.detail.ActionCardModel
import com.syrino.android.models.component.content.detail.MemberAttributionCardModel
import com.syrino.android.models.component.content.detail.PostNavigationCardModel
import com.syrino.android.models.component.content.feed.ArticleCompositeModel
import com.syrino.android.models.component.generic.HtmlModel
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.models.constants.SpaceType
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.Tag
import com.syrino.android.models.data.User
import com.syrino.android.models.data.VideoSource
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.models.json.data.PostData
import com.syrino.android.models.json.data.webui.JSVideoSourceData
import com.syrino.android.models.utils.ArticleUtil
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.models.utils.UrlUtil
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.CourseHelper
import com.syrino.android.presenters.video.VideoManager
import com.syrino.android.views.component.content.detail.ActionCardComponent
import com.syrino.android.views.component.content.detail.MemberAttributionCardComponent
import com.syrino.android.views.component.content.detail.PostNavigationCardComponent
import com.syrino.android.views.component.generic.ContainerComponent
import com.syrino.android.views.component.generic.DividerComponent
import com.syrino.android.views.component.generic.HtmlComponent
import com.syrino.android.views.component.generic.PlaceholderComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.dialogs.LoadingDialog
import com.syrino.android.views.fragments.MBFragment
import com.syrino.android.views.fragments.profile.ProfileFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.utils.DialogUtil

import timber.log.Timber

class ArticleComposite(model: ArticleCompositeModel) : PostCardComposite<ArticleComposite, ArticleCompositeModel>(model) {
  private lateinit var storyAndAttributionContainer: ContainerComponent
  private lateinit var topBodySpacer: DividerComponent
  private lateinit var titleTextComponent: TextComponent
  private lateinit var bodyTextComponent: TextComponent
  private lateinit var webViewComponent: HtmlComponent
  private lateinit var coursesContainer: ContainerComponent
  private lateinit var coursesLoadingPlaceholder: PlaceholderComponent
  private lateinit var lessonActionCard: ActionCardComponent
  private lateinit var nextLessonNavigation: PostNavigationCardComponent
  private lateinit var bottomMemberAttribution: MemberAttributionCardComponent
  private lateinit var bottomBodySpacer: DividerComponent
  // Action re-run when the reload card is tapped after a failed request
  private var pendingRetry: MNAction? = null
  /**
   * Set only after a "completed" mark succeeds for a lesson with the "visited" criterion, so
   * isLessonCompleted reads true even when CourseHelper.isCompleted returns false.
   */
  private var visitedMarked = false
  /**
   * Starts empty and is replaced by each successful loadMorePosts; renderCourseActions and
   * renderNextLesson treat isEmpty() as meaning there is no next lesson.
   */
  private var nextPost = PostData()

  private val courseId: Long get() = model.cardModel.courseId
  /**
   * Always false for posts that are not course lessons; for a lesson, either CourseHelper's record
   * or the local visitedMarked flag is enough.
   */
  private val isLessonCompleted: Boolean
    get() =
      feedCard.isCourseLesson &&
      (CourseHelper.isCompleted(courseId, feedCard.postId) || visitedMarked)

  /**
   * Resolved at each call, so network calls and delayed runs are tied to whichever fragment is
   * current at that moment.
   */
  private fun getHostFragment(): MBFragment {
    return FragmentNavigator.getCurrentFragment()
  }

  override fun onSetupComponents() {
    super.onSetupComponents()

    val layoutInflater = rootView.layoutInflater

    createAndAddContainer()

    storyAndAttributionContainer = ContainerComponent.create()
    storyAndAttributionContainer.createView(layoutInflater)

    createActionText()
    createAttributionTitle()

    topBodySpacer = DividerComponent.spaceDividerFullWeight()
    topBodySpacer.createView(layoutInflater)

    titleTextComponent = TextComponent(TextModel())
    titleTextComponent.createView(layoutInflater)

    bodyTextComponent = TextComponent(TextModel()).apply {
      createView(layoutInflater)
      withTopMarginRes(R.dimen.pixel_16dp)
    }

    // These components exist only in detail mode and are lateinit, so setupWebView and the course
    // methods must run only when isDetailMode is true.
    if (isDetailMode) {
      webViewComponent = HtmlComponent(HtmlModel()).apply {
        createView(layoutInflater)
        withTopMarginRes(R.dimen.pixel_16dp)
      }

      coursesContainer = ContainerComponent.createBox().apply {
        createView(layoutInflater)
        withTopMarginRes(R.dimen.pixel_40dp)
        withTopPaddingRes(R.dimen.pixel_40dp)
        withBottomPaddingRes(R.dimen.pixel_40dp)
        withLeftPaddingRes(R.dimen.pixel_16dp)
        withRightPaddingRes(R.dimen.pixel_16dp)
        // Inside apply, model resolves to the box's own model, so this darkens the courses box
        // rather than the card.
        model.isLightColor = false
      }

      coursesLoadingPlaceholder = PlaceholderComponent.darkSpinnerPlaceholder()
      coursesLoadingPlaceholder.createView(layoutInflater)

      lessonActionCard = ActionCardComponent(ActionCardModel())
      lessonActionCard.createView(layoutInflater)

      nextLessonNavigation = PostNavigationCardComponent(PostNavigationCardModel())
      // The navigation card's view is inflated against coursesContainer's root, so
      // coursesContainer must be created before this line.
      nextLessonNavigation.createView(layoutInflater, coursesContainer.rootView as ViewGroup)

      bottomMemberAttribution =
        MemberAttributionCardComponent(MemberAttributionCardModel())
      createCheerBar()
    }

    bottomBodySpacer = DividerComponent.spaceDividerFullWeight()
    bottomBodySpacer.createView(layoutInflater)

    createLocationAndDateText()
    createTags()
    createActionBar()
  }

  override fun onRenderLayout() {}

  override fun onPopulateView() {
    // Clearing first lets this method run again on the same card without adding the children
    // twice.
    containerComponent.clearChildren()
    setHeight(model.cardModel.cardHeight)
    setMinimumHeight(model.cardModel.cardMinimumHeight)
    containerComponent.setStyle(ContainerComponent.Style.BOX).model.setOnClickHandler {
      onCardClicked()
    }
    containerComponent.model.setWhiteColor()

    containerComponent.renderAndPopulate()

    // The components are reused across populates, so the background image and minimum height must
    // be cleared when they don't apply.
    if (feedCard.isImageAvailable && !isDetailMode) {
      storyAndAttributionContainer.setStyle(ContainerComponent.Style.BOX).model.apply {
        setMinimumHeight(getDp(R.dimen.article_bg_image_height))
        setBackgroundImageUrl(feedCard.articleImageUrl)
      }
    } else {
      storyAndAttributionContainer.model.clearMinimumHeight().clearBackgroundImageUrl()
    }

    addActionText(storyAndAttributionContainer)
    addAttributionTitle(storyAndAttributionContainer)

    containerComponent.addChild(storyAndAttributionContainer)
    addTags()

    containerComponent.addChild(topBodySpacer)

    titleTextComponent.withTopMarginRes(R.dimen.pixel_16dp).withDefaultHorizontalMargins()
      .setStyle(11).model.apply {
        setOnClickHandler {
          onCardClicked()
        }
        setTextAsHtml(feedCard.postTitle)
        // Detail mode shows the whole title, while feed cards cap it at two lines.
        if (isDetailMode) {
          clearMaxLines()
        } else {
          setMaxLines(2)
        }
        isHtmlLinkClickEnabled = feedCard.isContentClickEnabled
        setOnClickHandler {
          onCardClicked()
        }
      }
    containerComponent.addChild(titleTextComponent)

    if (isDetailMode) {
      setupWebView()

      // The chain runs in order: mark the lesson "viewed", then fetch the next post, then draw the
      // actions. The container is added at once, so its loading placeholder shows while the
      // requests are pending.
      if (isEnrolledInCourse()) {
        markLessonProgress(false) {
          loadMorePosts {
            renderCourseActions()
          }
        }

        containerComponent.addChild(coursesContainer)
      } else {
        addLocationAndDateText()
      }
      // Lessons credit the attributed user; every other article credits the post's creator.
      val memberToShow = if (feedCard.isCourseLesson) {
        feedCard.feedData.post.attributedUser
      } else {
        feedCard.feedData.post.creator
      }

      bottomMemberAttribution.setStyle(2).model.setThemeContext(model.cardModel.contextTheme).updateFromMember(
        memberToShow
      ).setOnClickHandler {
        openMemberProfile(
          memberToShow
        )
      }


      // For lessons, the attribution card is labelled with the course's singular instructor name
      // and themed by the owning space tag. A new Tag is used when that tag is null.
      if (feedCard.isCourseLesson) {
        val instructorName = CourseHelper.getInstructorSiloName(
          feedCard.courseId,
          StringUtil.SiloPart.SINGULAR
        )

        bottomMemberAttribution.withTopMarginRes(R.dimen.pixel_40dp).model
          .setThemeContext(feedCard.owningSpaceTag ?: Tag.create())
          .setSegment(instructorName)
      }

      containerComponent.addChild(bottomMemberAttribution)

      addCheerBar()
    }
    else {
      val text = feedCard.postText

      // A blank body adds no text component at all, so the card goes straight from title to
      // location and date.
      if (!text.isBlank()) {
        bodyTextComponent.withDefaultHorizontalMargins()
          .setStyle(110).model.apply {
            setOnClickHandler {
              onCardClicked()
            }
            setMaxLines(3)
            setTextAsHtml(feedCard.postText)
            isHtmlLinkClickEnabled = feedCard.isContentClickEnabled
          }
        containerComponent.addChild(bodyTextComponent)
      }
      addLocationAndDateText()
      containerComponent.addChild(bottomBodySpacer)
      addActionBar()
    }
  }

  private fun setupWebView() {
    // Link taps inside the page are sent to UrlUtil, and video taps are sent to launchVideo.
    webViewComponent.setCustomUrlRequestHandler { url ->
      openUrl(url)
    }.setOpenVideoHandler { videoSourceData ->
      launchVideo(videoSourceData)
    }.model.apply {
      isJSEnabled = true
      setBaseUrl(feedCard.link)
      // The page HTML is built from the theme's link colour and the article's full text.
      setHtml(ArticleUtil.wrapArticle("", feedCard.contextTheme.linkColor, feedCard.articleFullText))
      setMimeTextHtml()
      setTextEncodingUtf8()
      setScrollType(0)
    }
    containerComponent.addChild(webViewComponent)
  }

  private fun isEnrolledInCourse(): Boolean {
    // Enrolment needs both: the post must be a course lesson, and the current user must be a
    // member of that course as a COURSE space.
    return feedCard.isCourseLesson && User.current().isMemberOf(courseId, SpaceType.COURSE)
  }

  /**
   * Fetches the posts around this one. On success it stores the next post and clears any retry
   * before continuing. On failure it arms a retry that repeats the same call with the same
   * continuation.
   */
  private fun loadMorePosts(onSuccess: MNAction) {
    lessonActionCard.model.markDirty()
    NetworkPresenter.getMorePosts(
      getHostFragment(), model.cardModel.card.postId,
      { data ->
        nextPost = data.next
        // A fetch that succeeds drops any pending retry, as a successful mark does.
        pendingRetry = null
        onSuccess.run()
      },
      { error ->
        pendingRetry = MNAction {
          loadMorePosts(onSuccess)
        }
        showRetry()
      }
    )
  }

  /**
   * Rebuilds the course section from scratch: the action card when shown, a spacer, the
   * next-lesson card, and an extra spacer when showDivider holds. Example: a non-host with an
   * uncompleted lesson and criterion "button" gets showActionCard and showDivider true. That means
   * 10dp top padding, a card with CourseHelper's button text, a 40dp spacer, the navigation card,
   * then a 20dp spacer.
   */
  private fun renderCourseActions() {
    coursesContainer.clearChildren()

    val isHostOrInstructor = CourseHelper.getState(courseId).spaceInfo.isHost

    val showActionCard =
      isHostOrInstructor || feedCard.hasAnyCompletionCriteria("visited", "button", "video")
    val showDivider =
      (!isHostOrInstructor && !isLessonCompleted && "button" == feedCard.completionCriteria)

    coursesContainer.withTopPaddingRes(
      if (showActionCard) R.dimen.pixel_10dp else R.dimen.pixel_40dp)

    if (showActionCard) {
      // Hosts count as completed, so they never get the click handler that marks progress.
      val completed: Boolean = isHostOrInstructor || isLessonCompleted

      val model = ActionCardModel()
        .setTitleText(CourseHelper.getActionCardTitle(courseId, feedCard, nextPost))
        .setHasDivider(showDivider)
        .setThemeContext(CourseHelper.getState(courseId).spaceInfo)
        .markIdle()

      val actionCard = ActionCardComponent(model)
        .setStyle(1)

      // Branch order matters: host first, then completed, then a pending retry, and only then the
      // criterion-specific setup.
      when {
        isHostOrInstructor -> {
          model.setSubTitleText(StringUtil.getString(R.string.host_completion_subtitle))
        }
        completed -> {
          // A completed lesson with no next post gets a disabled card.
          if (nextPost.isEmpty())
            model.markDisabled()

          model.setStateLessonCompleted(courseId, feedCard, nextPost)
        }
        // showRetry replaces the section with the reload card; the steps after this when still
        // append below it.
        pendingRetry != null -> {
          showRetry()
        }
        else -> when (feedCard.completionCriteria) {
          "video" -> {
            model
              .setPictureResId(R.drawable.stopwatch_24)
              .removeButton()
            actionCard.pictureStyle = 1
          }
          "visited" -> {
            // "visited" lessons are marked completed as soon as they render. Once visitedMarked is
            // set, isLessonCompleted is true, so the re-render takes the completed branch instead
            // of marking again.
            markLessonProgress(true) {
              LoadingDialog.close()
              renderCourseActions()
            }
          }
          else -> model.buttonText =
            CourseHelper.getActionCardButtonText(courseId, feedCard.post.postData)
        }
      }

      // Tapping sends a "completed" mark. On success the card shows a check and is disabled, and
      // one second later the next post is refetched and the section redrawn.
      if (!completed) {
        actionCard.model.setOnClickHandler {
          markLessonProgress(true) {
            model.markIdle().setButtonImage(R.drawable.check_breakout_circle_24)
              .markDisabled().markDirty()

            getHostFragment().runWithDelay({
              loadMorePosts {
                renderCourseActions()
              }
            }, 1000L)
          }
        }
      }

      // A card with neither title nor subtitle text is left out of the section.
      if (model.titleText.isNotBlank() || model.subTitleText.isNotBlank()) {
        coursesContainer.addChild(actionCard)
      }
    }
    else {
      // With no action card, nothing else in this method closes the loading dialog, so it is
      // closed here.
      LoadingDialog.close()
    }

    coursesContainer.addChild(
      if (showDivider) DividerComponent.spaceDivider40dp()
      else DividerComponent.spaceDivider10dp(),
    )

    renderNextLesson()

    if (showDivider) {
      coursesContainer.addChild(DividerComponent.spaceDivider20dp())
    }

    // Marks the container for redraw after all its children have been replaced.
    coursesContainer.model.markDirty()
  }

  /**
   * With no next post, the card shows CourseHelper's completion message. Otherwise it shows the
   * next title and its unlock date, styled by whether that post is locked.
   */
  private fun renderNextLesson() {
    if (nextPost.isEmpty()) {
      nextLessonNavigation.setStyle(1)
        .model.setMessage(CourseHelper.getNavigationCardCompletionMessage(courseId, feedCard.postData))
    }
    else {
      nextLessonNavigation.model
        .setPostTitle(nextPost.title)
        .setTimeUnlockedAsSubtitle(CourseHelper.getPostUnlockDate(courseId, nextPost.id))

      if (CourseHelper.isLocked(courseId, nextPost.id)) {
        nextLessonNavigation.setStyle(1)
      } else {
        nextLessonNavigation.setStyle(0)
      }
      nextLessonNavigation.model.setOnClickHandler {
        // The card stays busy until navigation ends. It returns to idle 200 ms after success, or
        // at once after a failure once the error is logged and shown.
        nextLessonNavigation.model.markBusy()
        CourseHelper.handleCourseworkNavigation(courseId, nextPost.id, nextPost.promptType,
          {
            getHostFragment().runWithDelay({
              nextLessonNavigation.model.markIdle()
            }, 200L)
          }, { error ->
            Timber.e("Failed to navigate to Coursework: %s", error.message)
            DialogUtil.showError(error)
            nextLessonNavigation.model.markIdle()
          })
      }
    }
    coursesContainer.addChild(nextLessonNavigation)
  }

  /**
   * Does nothing unless a retry is armed. Otherwise it replaces the section with the reload card,
   * whose tap marks it busy and runs the stored retry.
   */
  private fun showRetry() {
    pendingRetry?.let { onRetry ->
      coursesContainer.clearChildren()
      lessonActionCard.model.apply {
        setOnClickHandler {
          markBusy()
          onRetry.run()
        }
        titleText = getString(R.string.something_went_wrong_reload)
        subTitleText = getString(R.string.reload)
        setHasDivider(false)
        markIdle().markDirty()
      }
      coursesContainer.addChild(lessonActionCard)
    }
  }

  private fun showLoadingPlaceholder() {
    // Before the container has a view, a fixed placeholder style is used. After that, the spinner
    // takes the section's current height.
    if (coursesContainer.rootView == null) {
      coursesLoadingPlaceholder.setStyle(4)
    } else {
      coursesLoadingPlaceholder.customHeight = coursesContainer.rootView.height
    }
    coursesContainer.clearChildren()
    coursesContainer.addChild(coursesLoadingPlaceholder)
  }

  /**
   * Shows progress on the action card if it is already in the section, and otherwise swaps in the
   * spinner placeholder. It then sends "completed" or "viewed" and clears the retry on success. A
   * failure arms a retry with the same arguments.
   */
  private fun markLessonProgress(markAsCompleted: Boolean, onSuccess: MNAction) {
    if (coursesContainer.hasChild(lessonActionCard)) {
      lessonActionCard.model.markBusy()
    } else {
      showLoadingPlaceholder()
    }

    CourseHelper.markProgress(
      getHostFragment(),
      courseId,
      feedCard.postId,
      if (markAsCompleted) "completed" else "viewed",
      {
        if (feedCard.hasCompletionCriteria("visited") && markAsCompleted) {
          visitedMarked = true
        }
        pendingRetry = null
        onSuccess.run()
      },
      { error ->
        pendingRetry = MNAction {
          markLessonProgress(markAsCompleted, onSuccess)
        }
        showRetry()
      }
    )
  }

  private fun openMemberProfile(member: MemberData) {
    Timber.d("Launching Member Profile %s", member.id)
    FragmentNavigator.showFragment(
      ProfileFragment.createForUser(member.id)
    )
  }

  private fun openUrl(url: String) {
    UrlUtil.handleUrl(url)
  }

  private fun launchVideo(videoSourceData: JSVideoSourceData) {
    Timber.d("Video Link Clicked: %s", videoSourceData)
    // Videos that count toward lesson completion are played with the course's space info; all
    // others use the current network's.
    val currentSpace: SpaceInfo =
      if (feedCard.isCourseLesson && feedCard.hasCompletionCriteria("video"))
          CourseHelper.getState(feedCard.spaceId).spaceInfo
      else SpaceInfo.createFromCurrentNetwork()

    val source = VideoSource.createFromCard(
      currentSpace,
      model.cardModel,
      videoSourceData
    )
    // Only a finished playback has any effect. An already completed lesson is just redrawn;
    // otherwise the completion is sent first.
    VideoManager.launchForResult(MBApplication.getMainActivity(), source) { videoStatus ->
      if (videoStatus.isComplete()) {
        // Already completed: just redraw. Otherwise the completion is sent, then the actions are
        // redrawn; a failed send shows the reload card.
        if (isLessonCompleted) {
          renderCourseActions()
        } else {
          markLessonProgress(true) {
            renderCourseActions()
          }
        }
      }
    }
  }
}
