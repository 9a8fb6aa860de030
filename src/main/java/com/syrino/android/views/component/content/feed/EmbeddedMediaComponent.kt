/*
 * Lays out and fills a media preview card (image, link, video link or file) in a ConstraintLayout,
 * with an optional favicon, domain title and close button. onInitializeLayout captures the
 * inflated layout's constraints once as a base. Each onRenderLayout copies that base into the
 * working constraintSet, hides the optional views and applies the layout chosen by model.type and
 * model.size, then hands the set to the layout. onPopulateView binds the image, texts and icons
 * and toggles their visibility against the same working set. Derived properties at the end hold
 * the per-type choices: max lines, ellipsizing and which favicon view anchors the bottom row.
 */
package com.syrino.android.views.component.content.feed

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.LEFT
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.RIGHT
import androidx.constraintlayout.widget.ConstraintSet.TOP
import com.syrino.android.R
import com.syrino.android.extensions.ColorPainter
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.matchHeight
import com.syrino.android.extensions.matchWidth
import com.syrino.android.extensions.setLeftRightMargins
import com.syrino.android.extensions.toBottomLeft
import com.syrino.android.extensions.toggleShowGone
import com.syrino.android.models.component.content.feed.EmbeddedMediaModel
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.AsyncImageView
import com.syrino.android.views.ui.AsyncRoundedImageView
import com.syrino.android.views.ui.CustomTextView
import com.syrino.android.views.ui.IconView

class EmbeddedMediaComponent(model: EmbeddedMediaModel)
    : BaseComponent<EmbeddedMediaComponent, EmbeddedMediaModel>(model)
{
    companion object {}
    
    override fun getLayoutResource(): Int = R.layout.component_embedded_media

    /**
     * Snapshot of the XML constraints; each render restarts from it, so constraints from an
     * earlier type or size do not pile up.
     */
    private val baseConstraintSet = ConstraintSet()
    /**
     * Working set rebuilt on every render; it is lazy so rootView exists when it is first read,
     * and its first clone is overwritten by applyBaseConstraints anyway.
     */
    private val constraintSet by lazy {
        ConstraintSet().also { it.clone(rootConstraintLayout) }
    }

    override fun onInitializeLayout(view: View) {
        // Must run before the first onRenderLayout, or applyBaseConstraints would copy an empty
        // set and drop the XML constraints.
        baseConstraintSet.clone(rootConstraintLayout)

        ColorPainter.paint(
            view.findViewById<AsyncRoundedImageView>(R.id.image_view).background,
            R.color.grey_1
        )

        view.findViewById<IconView>(R.id.close_button).setOnClickListener { v ->
            onCloseButtonClicked(
                v
            )
        }
    }

    private fun onCloseButtonClicked(view: View) {
        model.signalOnCloseButtonClick()
    }

    override fun onRenderLayout() {
        applyBaseConstraints()
        // Types 0 and 1 share the default layout, 2 fills the card with the image and 3 is a file
        // row; any other value keeps only the base constraints.
        when (model.type) {
            0,
            1 -> applyDefaultLayout()
            2 -> applyCompactLayout()
            3 -> applyFileLayout()
        }
        // Applying the set last makes every edit from the helpers take effect at once.
        rootConstraintLayout.setConstraintSet(constraintSet)
    }

    override fun onPopulateView() {
        rootView.findViewById<AsyncRoundedImageView>(R.id.image_view).apply {
            // Images are shown whole and, outside compact size, sized to their bounds; other media
            // are cropped to fill.
            setScaleType(this@EmbeddedMediaComponent.scaleType)
            setAdjustViewBounds(shouldAdjustViewBounds())
            load(model.imageUrl, R.color.grey_7)
        }

        // The info icon appears only for video links (a white play button) and files (a file icon
        // in the theme's link color).
        rootView.findViewById<IconView>(R.id.info_icon).also {
            it.toggleShowGone(
                model.isVideoLink() || model.isFile(),
                constraintSet
            )

            when {
                model.isVideoLink() -> {
                    it.setImageResource(R.drawable.play_button_40)
                    ColorPainter.paint(
                        it.findViewById<IconView>(R.id.info_icon),
                        R.color.white
                    )
                }
                model.isFile() -> {
                    it.setImageResource(R.drawable.file_default_32)
                    ColorPainter.paintColor(
                        it.findViewById<IconView>(R.id.info_icon),
                        themeContext.linkColor
                    )
                }
            }
        }

        rootView.findViewById<CustomTextView>(R.id.title_textview).apply {
            setEllipsize(ellipsizeMode)
            setMaxLines(titleMaxLines)
            setText(model.title)
        }

        rootView.findViewById<CustomTextView>(R.id.description_textview).also {
            it.toggleShowGone(shouldShowDescription(), constraintSet)
            it.setEllipsize(ellipsizeMode)
            it.setMaxLines(descriptionMaxLines)
            it.setText(model.description)
        }

        rootView.findViewById<AsyncImageView>(R.id.favicon_imageview).also {
            it.toggleShowGone(shouldShowFavicon(), constraintSet)
            // Loading is skipped while the favicon is hidden.
            if (shouldShowFavicon()) {
                it.load(model.faviconUrl)
            }
        }

        rootView.findViewById<CustomTextView>(R.id.favicon_textview).also {
            it.toggleShowGone(shouldShowFaviconTitle(), constraintSet)
            it.setText(model.faviconTitle)
            it.setTextColor(faviconTextColor)
        }

        rootView.findViewById<IconView>(R.id.close_button).also {
            it.toggleShowGone(model.showCloseButton, constraintSet)
        }
    }

    private val rootConstraintLayout get() = (rootView as ConstraintLayout)

    private fun applyBaseConstraints() {
        rootConstraintLayout.layoutParams.also {
            // Every render starts at 310dp tall and full width, and the layouts may then shrink
            // the height.
            it.height = getDp(R.dimen.pixel_310dp)
            it.width = ViewGroup.LayoutParams.MATCH_PARENT
        }

        constraintSet.clone(baseConstraintSet)
        // All optional views start hidden and each layout shows what it needs; the title is hidden
        // only for plain images.
        constraintSet.toggleShowGone(
            false,
            R.id.image_view,
            R.id.info_icon,
            R.id.description_textview,
            R.id.favicon_bg,
            R.id.favicon_imageview,
            R.id.favicon_textview
        )

        constraintSet.toggleShowGone(!model.isImage(), R.id.title_textview)
    }

    private fun applyDefaultLayout() {
        // Collects, top to bottom, the views joined into one vertical chain at the end of this
        // method.
        val chainIds = mutableListOf<Int>()

        constraintSet.clear(R.id.image_view)
        constraintSet.toggleShowGone(true, R.id.image_view)

        // Compact size (model.size == 1) pins a 130dp square image to the left of a 130dp tall
        // card, outside the chain. Otherwise a full-width 160dp image becomes the first link,
        // giving the chain image, title, description, favicon view.
        if (isCompactSize()) {
            rootConstraintLayout.layoutParams.height = getDp(R.dimen.pixel_130dp)
            constraintSet.constrainHeight(R.id.image_view, getDp(R.dimen.pixel_130dp))
            constraintSet.constrainWidth(R.id.image_view, getDp(R.dimen.pixel_130dp))
            constraintSet.connect(R.id.image_view, LEFT, PARENT_ID, LEFT)
            constraintSet.clear(R.id.image_view, RIGHT)
        } else {
            constraintSet.matchWidth(R.id.image_view, 0)
            constraintSet.constrainHeight(R.id.image_view, getDp(R.dimen.pixel_160dp))
            chainIds.add(R.id.image_view)

            constraintSet.setVerticalBias(R.id.image_view, 0F)
        }

        rootView.findViewById<AsyncRoundedImageView>(R.id.image_view)
            .setCornerRadius(cornerRadius, cornerRadius, 0F, 0F)

        // Video or file icon
        constraintSet.clear(R.id.info_icon)
        constraintSet.toBottomLeft(R.id.info_icon, R.id.image_view)
        rootView.findViewById<IconView>(R.id.info_icon).setIconSize(40)

        constraintSet.setMargin(R.id.info_icon, LEFT, marginSize)
        constraintSet.setMargin(R.id.info_icon, BOTTOM, marginSize)

        // Title
        when {
            isCompactSize() -> {
                // In compact size the title sits right of the image, 8dp below its top; otherwise
                // it starts 8dp below the parent's top.
                constraintSet.connect(R.id.title_textview, LEFT, R.id.image_view, RIGHT)
                constraintSet.connect(
                    R.id.title_textview,
                    TOP,
                    R.id.image_view,
                    TOP,
                    getDp(R.dimen.pixel_8dp)
                )
            }
            else -> constraintSet.connect(
                R.id.title_textview,
                TOP,
                PARENT_ID,
                TOP,
                getDp(R.dimen.pixel_8dp)
            )
        }

        constraintSet.also {
            chainIds.add(R.id.title_textview)

            it.connect(R.id.title_textview, RIGHT, PARENT_ID, RIGHT)
            it.setLeftRightMargins(R.id.title_textview, marginSize, !isCompactSize())
        }

        // Description
        constraintSet.also {
            it.matchWidth(R.id.description_textview, R.id.title_textview)
                .also { chainIds.add(R.id.description_textview) }
            // Zero height with weight 1 lets the description take the chain's leftover height,
            // pushing the favicon row toward the bottom.
            it.setVerticalWeight(R.id.description_textview, 1F)
            it.setVerticalBias(R.id.description_textview, 0F)
            it.constrainHeight(R.id.description_textview, 0)
        }

        // Favicon or Domain
        constraintSet.also {
            // The chosen favicon view closes the chain, 10dp above the parent's bottom and aligned
            // with the description's left edge.
            chainIds.add(faviconViewId)
            it.connect(faviconViewId, BOTTOM, PARENT_ID, BOTTOM, marginSize)

            it.connect(faviconViewId, LEFT, R.id.description_textview, LEFT)

            if (shouldShowFavicon()) {
                // The 5dp gap separates the domain text from the favicon image beside it.
                constraintSet.setMargin(R.id.favicon_textview, LEFT, getDp(R.dimen.pixel_5dp))
            }
        }

        // CHAIN_SPREAD_INSIDE keeps the first and last views on the parent edges and spreads the
        // rest between them.
        constraintSet.createVerticalChain(
            PARENT_ID,
            TOP,
            PARENT_ID,
            BOTTOM,
            chainIds.toIntArray(),
            null,
            ConstraintSet.CHAIN_SPREAD_INSIDE
        )
    }

    /**
     * The image fills the card, and the favicon view sits over its bottom left on favicon_bg.
     */
    private fun applyCompactLayout() {
        constraintSet.clear(R.id.image_view)
        constraintSet.toggleShowGone(true, R.id.image_view)

        // Compact size also turns the card into a 175dp by 130dp tile.
        if (isCompactSize()) rootConstraintLayout.layoutParams.also {
            it.height = getDp(R.dimen.pixel_130dp)
            it.width = getDp(R.dimen.pixel_175dp)
        }

        constraintSet.also {
            it.matchWidth(R.id.image_view, 0)
            it.matchHeight(R.id.image_view, 0)
        }

        rootView.findViewById<AsyncRoundedImageView>(R.id.image_view)
            .setCornerRadius(cornerRadius, cornerRadius, cornerRadius, cornerRadius)

        // Favicon or Domain
        constraintSet.also {
            it.toggleShowGone(true, R.id.favicon_bg)

            it.connect(faviconViewId, BOTTOM, PARENT_ID, BOTTOM, marginSize)
            it.connect(faviconViewId, LEFT, PARENT_ID, LEFT, marginSize)
            if (shouldShowFavicon()) {
                constraintSet.setMargin(R.id.favicon_textview, LEFT, getDp(R.dimen.pixel_5dp))
            }
        }
    }

    /**
     * A 115dp row: the file icon is centered vertically at the left, and the title and description
     * are packed together to its right.
     */
    private fun applyFileLayout() {
        rootConstraintLayout.layoutParams.height = getDp(R.dimen.pixel_115dp)

        constraintSet.toggleShowGone(true, R.id.info_icon)

        constraintSet.centerVertically(R.id.info_icon, PARENT_ID)
        constraintSet.connect(R.id.info_icon, LEFT, PARENT_ID, LEFT, getDp(R.dimen.pixel_20dp))

        constraintSet.connect(R.id.title_textview, LEFT, R.id.info_icon, RIGHT, getDp(R.dimen.pixel_20dp))
        constraintSet.setHorizontalBias(R.id.title_textview, 0F)
        constraintSet.connect(R.id.title_textview, RIGHT, PARENT_ID, RIGHT, getDp(R.dimen.pixel_20dp))
        // Clears any top margin on the title so the packed pair stays centered.
        constraintSet.setMargin(R.id.title_textview, ConstraintSet.TOP, 0)

        constraintSet.matchWidth(R.id.description_textview, R.id.title_textview)

        constraintSet.createVerticalChain(
            PARENT_ID,
            TOP,
            PARENT_ID,
            BOTTOM,
            intArrayOf(R.id.title_textview, R.id.description_textview),
            null,
            ConstraintSet.CHAIN_PACKED
        )
    }

    private val marginSize get() = getDp(R.dimen.pixel_10dp)

    private val scaleType
        get() = when {
            model.isImage() -> ImageView.ScaleType.CENTER_INSIDE
            else -> ImageView.ScaleType.CENTER_CROP
        }

    private fun shouldAdjustViewBounds() = model.isImage() && !isCompactSize()

    private val cornerRadius get() = getDp(R.dimen.pixel_3dp).toFloat()

    /**
     * Two title lines only for non-file previews at normal size; files and compact cards get one.
     */
    private val titleMaxLines
        get() = if (!model.isFile() && !isCompactSize()) 2 else 1

    private val descriptionMaxLines get() = when {
        model.isFile() -> 1
        else -> 3
    }

    private val ellipsizeMode
        get() = when {
            // Middle truncation keeps both the start and the end of a file name visible.
            model.isFile() -> TextUtils.TruncateAt.MIDDLE
            else -> TextUtils.TruncateAt.END
        }

    private fun shouldShowDescription() =
        !model.isImage() && model.description.isNotBlank()

    /**
     * Favicon and domain title are shown only for link or image previews, and only when their
     * value is not blank.
     */
    private fun hasLinkPreview() = model.isAnyLink() || model.isImage()

    private fun shouldShowFavicon() =
        hasLinkPreview() && model.faviconUrl.isNotBlank()

    private fun shouldShowFaviconTitle() =
        hasLinkPreview() && model.faviconTitle.isNotBlank()

    /**
     * The favicon image anchors the bottom row when it is shown; otherwise the domain text does.
     */
    private val faviconViewId: Int
        get() = when {
            shouldShowFavicon() -> R.id.favicon_imageview
            else -> R.id.favicon_textview
        }

    /**
     * Favicon text is white when drawn over the image (the compact type), grey otherwise.
     */
    private val faviconTextColor get() = getColor(when {
        model.type == 2 -> R.color.white
        else -> R.color.grey_5
    })

    private fun isCompactSize() = model.size == 1
}
