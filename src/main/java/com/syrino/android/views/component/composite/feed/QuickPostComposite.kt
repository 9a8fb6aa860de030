/*
 * Renders a feed post card inside the container from PostCardComposite, with action text,
 * attribution, an optional image, body text, one attachment or embedded link, location and date,
 * tags, and a detail-mode or feed-mode footer. onSetupComponents builds every child component
 * once. onPopulateView then clears the container and adds the children back for the current card,
 * so display order comes from the add calls, not from creation order. The lateinit spacers exist
 * only outside detail mode, so both methods rely on isDetailMode giving the same answer each time,
 * and setup must run before populate.
 */
package com.syrino.android.views.component.composite.feed

import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.layoutInflater
import com.syrino.android.models.component.content.feed.EmbeddedMediaModel
import com.syrino.android.models.component.content.feed.QuickPostCompositeModel
import com.syrino.android.models.component.generic.ContainerModel
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.utils.UrlUtil
import com.syrino.android.presenters.AssetHandler
import com.syrino.android.views.component.content.feed.EmbeddedMediaComponent
import com.syrino.android.views.component.generic.ContainerComponent
import com.syrino.android.views.component.generic.DividerComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.dialogs.ViewImageDialog

class QuickPostComposite(model: QuickPostCompositeModel) :
    PostCardComposite<QuickPostComposite, QuickPostCompositeModel>(model) {
    /**
     * Created only when not in detail mode; onPopulateView reads it only in a !isDetailMode
     * branch, since reading it otherwise would throw.
     */
    private lateinit var topBodySpacer: DividerComponent
    private lateinit var bodyTextComponent: TextComponent
    /**
     * Same rule as topBodySpacer: it exists only outside detail mode.
     */
    private lateinit var bottomBodySpacer: DividerComponent
    /**
     * A box whose background is the cropped image, shown at the card's cropped height.
     */
    private lateinit var croppedImageContainer: ContainerComponent
    private lateinit var embeddedMediaComponent: EmbeddedMediaComponent

    override fun onSetupComponents() {
        super.onSetupComponents()
        val inflater = rootView.layoutInflater

        createAndAddContainer()

        createActionText()
        createAttributionTitle()

        if (!isDetailMode) {
            topBodySpacer = DividerComponent.spaceDividerFullWeight()
            topBodySpacer.createView(inflater)
        }

        croppedImageContainer = ContainerComponent(ContainerModel())
        croppedImageContainer.createView(inflater)

        bodyTextComponent = TextComponent(TextModel())
        bodyTextComponent.createView(inflater)

        embeddedMediaComponent = EmbeddedMediaComponent(EmbeddedMediaModel())
        // Unlike the other children, this one is inflated with containerComponent.container as its
        // parent.
        embeddedMediaComponent.createView(inflater, containerComponent.container)

        if (isDetailMode) {
            createCheerBar()
        } else {
            bottomBodySpacer = DividerComponent.spaceDividerFullWeight()
            bottomBodySpacer.createView(inflater)
            createActionBar()
        }

        createLocationAndDateText()
        createTags()
    }

    override fun onPopulateView() {
        // The same component instances are reused for every card, so clearing first stops children
        // from a previous card from staying or being added twice.
        containerComponent.clearChildren()
        val card = model.cardModel.card

        setHeight(model.cardModel.cardHeight)
        setMinimumHeight(model.cardModel.cardMinimumHeight)
        // Only the detail-mode full-image branch sets a top padding, so this reset stops padding
        // from an earlier card carrying over.
        containerComponent.withTopPadding(0)

        // Background Image
        if (card.shouldShowFullImage) {
            if (isDetailMode) {
                containerComponent.withTopPadding(R.dimen.title_bar_height.getDp())
                // In detail mode the image becomes the screen's background rather than the card's,
                // and the title-bar-height padding starts the content below the bar.
                model.cardModel.context.setDetailBackgroundImage(card.imageUrl)
            } else {
                containerComponent.model.setBackgroundImageUrl(card.imageUrl)
                containerComponent.setOnClickListener { ViewImageDialog.createUsingUrl(card.largeScaledImageUrl) }
            }
        } else {
            containerComponent.model.clearBackgroundImageUrl()
            // Dropping the listener keeps a reused card from still opening an earlier card's
            // image.
            containerComponent.setOnClickListener(null)
        }

        containerComponent.setStyle(ContainerComponent.Style.BOX)

        // Value 1 gives a transparent box and 2 a color from contextSpace; 0 and any other value
        // give white.
        when (card.contrastStyle) {
            1 -> containerComponent.model.setTransparentColor()
            2 -> containerComponent.model.setColorFromSpace(card.contextSpace)
            else -> containerComponent.model.setWhiteColor()
        }

        containerComponent.renderAndPopulate()

        addActionText()
        addAttributionTitle()

        // The cropped image takes the top spacer's place; in detail mode with no cropped image,
        // neither is added.
        if (card.shouldShowCroppedImage) {
            croppedImageContainer.setStyle(ContainerComponent.Style.BOX)
                .withTopMarginRes(R.dimen.pixel_8dp)
                .withDefaultHorizontalMargins()

            croppedImageContainer.model.setBackgroundImageUrl(card.croppedImageUrl)
                .setFixedHeight(card.croppedImageHeight)

            containerComponent.addChild(croppedImageContainer)
        } else if (!isDetailMode) {
            containerComponent.addChild(topBodySpacer)
        }

        // Text
        if (card.postText.isNotBlank()) {
            bodyTextComponent.model.apply {
                setTextAsHtml(card.postText)
                setHtmlLinkClickEnabled(card.isContentClickEnabled)
                setThemeContext(card.contextTheme)
                // Theme link colors are used only when contrastStyle is exactly 0, even though
                // unknown values also get the white box.
                setUseThemeForLinks(card.contrastStyle == 0)
                // The qualified this sends clicks to the composite's onCardClicked, because inside
                // apply the receiver is the text model.
                setOnClickHandler { this@QuickPostComposite.onCardClicked() }

                if (isDetailMode) {
                    clearMaxLines()
                } else {
                    // The feed shows at most 3 lines, while detail mode shows the whole text.
                    setMaxLines(3)
                }
            }
            bodyTextComponent.withTopMarginRes(R.dimen.pixel_16dp)
                .withDefaultHorizontalMargins()
                .setStyle(
                    when (card.contrastStyle) {
                        1 -> 111
                        2 -> 112
                        else -> 110
                    }
                )

            containerComponent.addChild(bodyTextComponent)
        }

        addLocationAndDateText()

        // An attachment takes precedence over an embedded link, because the single
        // embeddedMediaComponent shows at most one of them.
        if (card.hasFileAttachment()) {
            val attachment = card.firstFileAttachment

            embeddedMediaComponent.model
                .setThemeContext(model.cardModel.contextTheme)
                .populateFromAsset(attachment, false)
                .show()
                .markDirty()

            embeddedMediaComponent.apply {
                withTopMarginRes(R.dimen.pixel_8dp).withDefaultHorizontalMargins()
                // Tapping starts a background download of the attachment instead of opening the
                // card.
                setOnClickListener { AssetHandler.downloadFileInBackground(attachment) }
            }

            containerComponent.addChild(embeddedMediaComponent)
        }
        else if (card.hasEmbeddedLink()) {
            val embeddedLink = card.embeddedLink

            embeddedMediaComponent.model
                .setThemeContext(model.cardModel.contextTheme)
                .populateFromEmbeddedLink(embeddedLink)
                .show()
                .markDirty()

            embeddedMediaComponent.apply {
                withTopMarginRes(R.dimen.pixel_8dp).withDefaultHorizontalMargins()
                setOnClickListener { UrlUtil.handleUrl(embeddedLink.url) }
            }

            containerComponent.addChild(embeddedMediaComponent)
        }

        addTags()

        if (isDetailMode) {
            addCheerBar()
        } else {
            // A card with an image gives the bottom spacer weight 0, and a card without one gives
            // it weight 1.
            val bodySpacerWeight = if (card.isImageAvailable) 0f else 1f
            bottomBodySpacer.model.setWeight(bodySpacerWeight)

            containerComponent.addChild(bottomBodySpacer)
            addActionBar()
        }
    }

    // An image without a cropped version is shown as the card's background
    private val FeedCard.shouldShowFullImage: Boolean
        get() = isImageAvailable && !hasCroppedImage()

    /**
     * The complement of shouldShowFullImage: at most one of the two is true, and both are false
     * when no image is available.
     */
    private val FeedCard.shouldShowCroppedImage: Boolean
        get() = isImageAvailable && hasCroppedImage()

    /**
     * Does nothing, because the card's layout comes from the children added in onPopulateView.
     */
    override fun onRenderLayout() {}
}
