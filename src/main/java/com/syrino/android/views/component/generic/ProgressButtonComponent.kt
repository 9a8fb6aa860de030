/*
 * Draws a card-like button with an optional left image, a title and subtitle, a progress bar, and
 * a right slot that shows either an icon or a busy spinner. Its look depends on a style value,
 * which is regular, complete or no content. Render sets the text appearance and centring for that
 * style, and populate shows or hides each part from the model and the style. A new style reaches
 * the views only through a later render, which setStyle runs itself when rerender is true. The
 * spinner and the right icon share one container, so the busy handler and populate apply the same
 * visibility rule to it.
 */
package com.syrino.android.views.component.generic

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.syrino.android.R
import com.syrino.android.extensions.addRelativeLayoutRule
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.getDrawable
import com.syrino.android.extensions.paint
import com.syrino.android.extensions.removePaint
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.generic.ProgressButtonModel
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.AsyncRoundedImageView
import com.syrino.android.views.ui.CustomTextView
import com.syrino.android.views.ui.IconView
import com.syrino.android.views.ui.SpinnerView
import com.syrino.android.views.utils.ViewHelper

/**
 * These top-level lazy values are computed once, on first use, and shared by every instance.
 */
private val cornerRadius: Float by lazy {
    getDp(R.dimen.component_progress_button_image_corner_radius).toFloat()
}
/**
 * The drawn size of the complete-style check mark; populate uses it to pad the mark to the centre
 * of the image box.
 */
private val imageSize: Int by lazy {
    getDp(R.dimen.pixel_16dp)
}

class ProgressButtonComponent(private val model: ProgressButtonModel)
    : BaseComponent<ProgressButtonComponent, ProgressButtonModel>(model)
{
    /**
     * Stays REGULAR until setStyle changes it.
     */
    private var style: Int = Style.REGULAR

    override fun onRenderLayout() {
        // Gravity and centring are reset first because NO_CONTENT sets them, and a later render
        // with another style must not keep that.
        rootView.findViewById<CustomTextView>(R.id.title_textview).gravity = Gravity.LEFT
        rootView.findViewById<CustomTextView>(R.id.subtitle_textview).gravity = Gravity.LEFT
        rootView.findViewById<LinearLayout>(R.id.text_layout).apply {
            (layoutParams as? RelativeLayout.LayoutParams)?.removeRule(RelativeLayout.CENTER_IN_PARENT)
            requestLayout()
        }
        // REGULAR and COMPLETE swap the two text appearances between title and subtitle, and only
        // REGULAR shows the title in capitals. A value outside the three constants gets only the
        // reset above.
        when(style) {
            Style.REGULAR -> {
                rootView.findViewById<CustomTextView>(R.id.title_textview).apply {
                    this.setTextAppearance(R.style.TextStyle4_Grey4_Bold)
                    isAllCaps = true
                }
                rootView.findViewById<CustomTextView>(R.id.subtitle_textview).apply {
                    this.setTextAppearance(R.style.TextStyle3_Grey1_Bold)
                    isAllCaps = false
                }
            }
            Style.COMPLETE -> {
                rootView.findViewById<CustomTextView>(R.id.title_textview).apply {
                    this.setTextAppearance(R.style.TextStyle3_Grey1_Bold)
                    isAllCaps = false
                }
                rootView.findViewById<CustomTextView>(R.id.subtitle_textview).apply {
                    this.setTextAppearance(R.style.TextStyle4_Grey4_Bold)
                    isAllCaps = false
                }
            }
            Style.NO_CONTENT -> {
                // NO_CONTENT centres the whole text block in its relative parent and also centres
                // each line within it.
                rootView.findViewById<LinearLayout>(R.id.text_layout)
                        .addRelativeLayoutRule(RelativeLayout.CENTER_IN_PARENT)

                rootView.findViewById<CustomTextView>(R.id.title_textview).apply {
                    setTextAppearance(R.style.TextStyle3_Grey1_Bold)
                    isAllCaps = false
                    gravity = Gravity.CENTER
                }
                rootView.findViewById<CustomTextView>(R.id.subtitle_textview).apply {
                    setTextAppearance(R.style.TextStyle4_Grey2_Regular)
                    isAllCaps = false
                    gravity = Gravity.CENTER
                }
            }
        }
    }

    override fun onPopulateView() {
        val image = rootView.findViewById<AsyncRoundedImageView>(R.id.progress_button_image)
        // The image box appears in the complete style even without an image, to hold the check
        // mark, and never appears in NO_CONTENT.
        if(!isNoContentStyle && (model.hasImage() || isCompleteStyle)) {
            rootView.findViewById<FrameLayout>(R.id.image_layout).visible(true)
            image.visible(true)

            // The padding centres the check mark in the box. For example, if the box were 40 px
            // and imageSize 16 px, each side would get (40 - 16) / 2 = 12 px.
            val padding = if (isCompleteStyle) {
                image.background = getDrawable(R.drawable.rounded_rectangle_left_6dp_fill)
                image.background.paint(R.color.color_5)

                image.scaleType = ImageView.ScaleType.FIT_CENTER
                val padding = (getDp(R.dimen.component_progress_button_image_size) - imageSize) / 2
                image.setImageResource(R.drawable.check_breakout_circle_16)
                image.paint(R.color.white)

                padding
            } else {
                // Clears the background, tint and crop that an earlier complete-style populate may
                // have left on the same view before loading the URL.
                if (model.hasImage()) {
                    image.background = null
                    image.scaleType = ImageView.ScaleType.CENTER_CROP
                    image.removePaint()
                    image.load(model.imageUrl)
                }

                0
            }

            rootView.findViewById<IconView>(R.id.play_icon).visible(model.hasVideoIcon)
            image.setPadding(padding, padding, padding, padding)
            // The first corner always gets the radius. The third is squared while a progress bar
            // shows outside the complete style, and rounded otherwise. The other two corners are
            // always square.
            image.setCornerRadius(
                    cornerRadius,
                    0f,
                    if (model.hasProgress() && !isCompleteStyle) 0f else cornerRadius,
                    0f)
        } else {
            rootView.findViewById<FrameLayout>(R.id.image_layout).visible(false)
        }

        rootView.findViewById<CustomTextView>(R.id.title_textview).apply {
            text = model.title
        }

        val subtitleTextView = rootView.findViewById<CustomTextView>(R.id.subtitle_textview)
        if (model.hasSubTitle()) {
            subtitleTextView.visible(true)
            subtitleTextView.apply {
                text = model.subTitle
            }
        } else {
            subtitleTextView.visible(false)
        }

        val progressBar = rootView.findViewById<ProgressBar>(R.id.progress_bar)
        // The bar shows only in REGULAR, so COMPLETE and NO_CONTENT hide it even when the model
        // has progress.
        if (model.hasProgress() && style == Style.REGULAR) {
            progressBar.visible(true)
            progressBar.progress = model.progress
        } else {
            progressBar.visible(false)
        }

        val rightIcon = rootView.findViewById<ImageView>(R.id.right_icon_imageview)
        if (model.hasRightIcon() && !isNoContentStyle) {
            rootView.findViewById<FrameLayout>(R.id.icon_spinner_layout).visible(true)

            rightIcon.visible(true)
            rightIcon.setImageResource(model.rightIconResId)
        } else {
            // Without a right icon, the container stays visible only while the model is busy,
            // which leaves room for the spinner.
            rootView.findViewById<FrameLayout>(R.id.icon_spinner_layout).visible(
                    model.isBusy)
            rightIcon.visible(false)
        }
    }
    
    override fun onShowSpinner(busy: Boolean?) {
        // Forwards to the non-null overload; a null argument throws a NullPointerException at !!.
        onShowSpinner(busy!!)
    }

    override fun onShowSpinner(busy: Boolean) {
        super.onShowSpinner(busy)

        // The container shows while busy, and stays after only for a right icon, as in populate.
        rootView.findViewById<FrameLayout>(R.id.icon_spinner_layout).visible(busy || (model.hasRightIcon() && !isNoContentStyle))

        // The spinner shows exactly while busy. The icon needs idle, a right icon and a style
        // other than NO_CONTENT, so the two never show together.
        ViewHelper.toggleViews(busy, rootView.findViewById<SpinnerView>(R.id.spinner))
        ViewHelper.toggleViews((!busy && model.hasRightIcon() && !isNoContentStyle),
                rootView.findViewById<ImageView>(R.id.right_icon_imageview))
    }

    /**
     * Nothing is set up here; all view work happens in render and populate.
     */
    override fun onInitializeLayout(view: View) {}

    /**
     * Setters
     */

    @JvmOverloads
    fun setStyle(style: Int, rerender: Boolean = false): ProgressButtonComponent {
        // Without rerender, the views keep the old style until the next render and populate. The
        // method returns this so calls can be chained.
        this.style = style

        if (rerender) {
            renderAndPopulate()
        }

        return this
    }

    /**
     * Getters
     */

    override fun getLayoutResource(): Int = R.layout.component_progress_button

    private val isCompleteStyle get() = style == Style.COMPLETE
    private val isNoContentStyle get() = style == Style.NO_CONTENT

    /**
     * Companions
     */

    companion object {
        /**
         * With SOURCE retention the annotation is gone after compilation, and the constants are
         * plain Ints, so setStyle takes any Int value.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class Style {
            companion object {
                const val REGULAR : Int = 0
                const val COMPLETE  : Int = 1
                const val NO_CONTENT  : Int = 2
            }
        }
    }
}
