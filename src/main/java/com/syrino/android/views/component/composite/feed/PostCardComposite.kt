/*
 * Base for feed post cards that inflates child components (action text, attribution, location and
 * date, tags, action bar, cheer bar) and attaches them to a root container. Each part follows a
 * two-step order: a create call inflates the component's view and stores it in componentMap under
 * a key, then the matching add call looks it up by that key, fills its model from the card model
 * and attaches it. An add call made before its create call fails on the cast of the missing entry.
 * In detail mode the shared container title is styled as well.
 */
package com.syrino.android.views.component.composite.feed

import android.view.LayoutInflater
import com.syrino.android.R
import com.syrino.android.extensions.layoutInflater
import com.syrino.android.models.component.content.feed.ActionBarModel
import com.syrino.android.models.component.content.feed.PostCardCompositeModel
import com.syrino.android.models.component.content.feed.TagModel
import com.syrino.android.models.component.content.shared.AttributionModel
import com.syrino.android.models.component.generic.ContainerModel
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.component.specialized.LegacyCheerBarModel
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.data.Tag
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.builders.TagNavigationBuilder
import com.syrino.android.presenters.utils.CourseHelper
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.BaseCompositeComponent
import com.syrino.android.views.component.content.feed.ActionBarComponent
import com.syrino.android.views.component.content.feed.TagComponent
import com.syrino.android.views.component.content.shared.AttributionComponent
import com.syrino.android.views.component.generic.ContainerComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.specialized.LegacyCheerBarComponent

abstract class PostCardComposite<C : BaseCompositeComponent<*, *>, M : PostCardCompositeModel<*>>
    (model: M) : BaseCompositeComponent<C, M>(model)
{
    companion object
    {
        const val DIVIDER_FULL_HEIGHT = 1f
        const val SIMPLE_MODE_TITLE_MAX_LINES = 2
        const val SIMPLE_MODE_TEXT_MAX_LINES = 3
    }

    /**
     * Read through the model on every access, so it always reflects the model's current card.
     */
    val feedCard: FeedCard get() = model.cardModel.card

    /**
     * Every add method attaches here unless given another container; the containerComponent setter
     * swaps which instance that is.
     */
    private var rootContainer: ContainerComponent = ContainerComponent(ContainerModel())
    /**
     * Holds each created child under its key until the matching add call reads it back; putting
     * the same key again replaces the earlier component.
     */
    private val componentMap = HashMap<String, BaseComponent<*, *>>()

    protected val isDetailMode get() = model.cardModel.isDetailMode()
    protected var containerComponent: ContainerComponent
        get() = rootContainer
        set(value)
        {
            rootContainer = value
        }

    private fun createInflater(): LayoutInflater
    {
        return rootView.layoutInflater
    }

    /**
     * Lazy, so rootView is first read at the first create call and must exist by then.
     */
    private val inflaterLazy = lazy { createInflater() }
    private val inflater get() = inflaterLazy.value

    /**
     * The title text is set only for course lessons and is empty otherwise. A contrastStyle of 1
     * gives color style 2 before the lesson or post type is checked. Otherwise, for example, a
     * non-lesson "poll" gets 101 with the theme, a "tip" with contrastStyle 2 gets 100 with the
     * theme, and a "tip" with contrastStyle 0 gets 0 and keeps its theme.
     */
    protected open fun onSetupTitle(titleModel: TitleModel)
    {
        val cardModel = model.cardModel
        val titleName = if (cardModel.isCourseLesson)
            CourseHelper.getHeaderTitle(feedCard)
        else
            ""

        titleModel.setTitle(titleName)

        if (cardModel.contrastStyle == 1)
        {
            titleModel.setColorStyle(2)
        }
        else
        {
            if (cardModel.isCourseLesson)
            {
                titleModel.setColorStyle(100)
                titleModel.themeContext = cardModel.contextTheme
            }
            else
            {
                when (cardModel.postType)
                {
                    "poll" ->
                    {
                        titleModel.setColorStyle(101)
                        titleModel.themeContext = cardModel.contextTheme
                    }
                    "tip" ->
                    {
                        when (cardModel.contrastStyle)
                        {
                            1 ->
                            {
                                titleModel.setColorStyle(2)
                            }
                            2 ->
                            {
                                titleModel.setColorStyle(100)
                                titleModel.themeContext = cardModel.contextTheme
                            }
                            else ->
                            {
                                titleModel.setColorStyle(0)
                            }
                        }
                    }
                    else ->
                    {
                        titleModel.setColorStyle(100)
                        titleModel.themeContext = cardModel.contextTheme
                    }
                }
            }
        }

        // Called once, after the title and all style fields are set.
        titleModel.markDirty()
    }

    /**
     * Outside detail mode the container title model is left untouched.
     */
    public override fun onSetupComponents()
    {
        if (isDetailMode)
        {
            onSetupTitle(model.cardModel.context.containerTitleModel)
        }
    }

    /**
     * Repeats the detail-mode title setup so it can run again after setup.
     */
    protected fun refreshTitle()
    {
        if (isDetailMode)
        {
            onSetupTitle(model.cardModel.context.containerTitleModel)
        }
    }

    protected fun setHeight(height: Int)
    {
        // Requires rootView to already have layout params, or this line throws.
        rootView.layoutParams.height = height
    }

    protected fun setMinimumHeight(minimumHeight: Int)
    {
        rootView.minimumHeight = minimumHeight
    }

    protected fun createAndAddContainer()
    {
        // The view is inflated before the model flag is set and before the container is added as a
        // child.
        rootContainer.createView(inflater)
        rootContainer.model.matchParentHeight = true
        addComponent(rootContainer)
    }

    protected fun createActionText()
    {
        // In detail mode nothing is stored; addActionText returns early in the same case, so the
        // missing entry is never read.
        if (isDetailMode) return
        putTextComponent(componentMap, CardComponentType.ACTION_TEXT)
    }

    /**
     * Add action text, if the card has story text.
     */
    protected fun addActionText(container: ContainerComponent = rootContainer)
    {
        if (isDetailMode) return
        // Looked up before the story-text check, so outside detail mode createActionText must
        // already have run.
        val component = getTextComponent(componentMap, CardComponentType.ACTION_TEXT)
        val card = model.cardModel.card

        if (model.cardModel.hasStoryText())
        {
            // A contrast style of 1 selects text style 100; every other value selects 101.
            val style = if (model.cardModel.actionTextAndAttributionContrastStyle == 1)
            {
                100
            }
            else
            {
                101
            }

            component.setStyle(style)
                .withDefaultHorizontalMargins()
                .withTopMarginRes(R.dimen.pixel_16dp)
            component.model.text = card.actionText

            // Without story text the component stays in the map but is never attached.
            container.addChild(component)
        }
    }

    protected fun createAttributionTitle()
    {
        putComponent(componentMap, CardComponentType.ATTRIBUTION_TITLE, AttributionComponent(AttributionModel()))
    }

    protected fun addAttributionTitle(container: ContainerComponent = rootContainer)
    {
        (componentMap[CardComponentType.ATTRIBUTION_TITLE] as AttributionComponent).also { view ->
            view.model.updateFromCard(model.cardModel.card).markDirty()

            // A contrast style of 1 gives 11 and 2 gives 12; anything else, including 0, gives 10.
            view.model.style = when (model.cardModel.actionTextAndAttributionContrastStyle)
            {
                1 -> 11
                2 -> 12
                else -> 10
            }

            container.addChild(view)
        }
    }

    protected fun createLocationAndDateText()
    {
        putComponent(componentMap, CardComponentType.LOCATION_AND_DATE_TEXT, TextComponent(TextModel()))
    }

    /**
     * The text content comes from the card model; the component always goes into rootContainer,
     * whatever container is passed elsewhere.
     */
    protected fun addLocationAndDateText()
    {
        (componentMap[CardComponentType.LOCATION_AND_DATE_TEXT] as TextComponent).also { view ->
            model.cardModel.setupLocationAndDate(view)

            rootContainer.addChild(view)
        }
    }

    protected fun createTags()
    {
        putComponent(componentMap, CardComponentType.TAGS, TagComponent(TagModel()))
    }

    protected fun addTags()
    {
        val cardModel = model.cardModel
        (componentMap[CardComponentType.TAGS] as TagComponent).also { view ->
            view.withDefaultHorizontalMargins()
            view.withTopMarginRes(R.dimen.pixel_8dp)

            view.model.apply {
                card = cardModel
                themeContext = cardModel.contextTheme
                contrastStyle = cardModel.contrastStyle
                // The lambda captures this TagModel, so navigation uses the card set on the tag
                // model, not the composite's model.
                onTagClickListener = { _, tag -> navigateToTag(this, tag) }
            }

            containerComponent.addChild(view)
        }
    }

    /**
     * Opens the tag, scoped to the id of the owning space tag of the card held by the given tag
     * model.
     */
    private fun navigateToTag(model: TagModel, tag: Tag)
    {
        TagNavigationBuilder()
                .withTag(tag)
                .withOwningSpaceId(model.card.owningSpaceTag.id)
                .go()
    }

    protected fun createActionBar()
    {
        putComponent(componentMap, CardComponentType.ACTION_BAR, ActionBarComponent(ActionBarModel()))
    }

    protected fun addActionBar()
    {
        (componentMap[CardComponentType.ACTION_BAR] as ActionBarComponent).also { view ->
            view.withTopMarginRes(R.dimen.pixel_16dp).model.apply {
                // The theme and style come from feedCard itself, while addTags reads them from the
                // card model.
                setFeedCardModel(model.cardModel)
                themeContext = feedCard.contextTheme
                style = feedCard.contrastStyle
            }

            rootContainer.addChild(view)
        }
    }

    protected fun createCheerBar()
    {
        // The card model is set at creation and again in addCheerBar, so the model current at add
        // time wins.
        putComponent(componentMap, CardComponentType.CHEER_BAR, LegacyCheerBarComponent(LegacyCheerBarModel().apply {
            cardModel = model.cardModel
        }))
    }

    protected fun addCheerBar()
    {
        (componentMap[CardComponentType.CHEER_BAR] as LegacyCheerBarComponent).also { view ->
            view.withTopMarginRes(R.dimen.pixel_40dp).model.apply {
                cardModel = model.cardModel
            }

            rootContainer.addChild(view)
        }
    }

    /**
     * Taps are ignored in detail mode; otherwise the card is selected for display.
     */
    protected fun onCardClicked()
    {
        if (isDetailMode) return
        ContentController.selectCard(feedCard).go()
    }

    /**
     * Inflates with the shared lazy inflater before storing, so every stored component already has
     * a view.
     */
    private fun putComponent(map: HashMap<String, BaseComponent<*, *>>, key: String, component: BaseComponent<*, *>)
    {
        component.createView(inflater)
        map[key] = component
    }

    /**
     * Same as putComponent, but it always builds a fresh TextComponent.
     */
    private fun putTextComponent(map: HashMap<String, BaseComponent<*, *>>, key: String)
    {
        val component = TextComponent(TextModel())
        component.createView(inflater)
        map[key] = component
    }

    /**
     * Throws if the key was never put or holds a non-text component.
     */
    private fun getTextComponent(map: HashMap<String, BaseComponent<*, *>>, key: String): TextComponent
    {
        return map[key] as TextComponent
    }
}
