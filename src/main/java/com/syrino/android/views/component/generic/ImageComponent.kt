/*
 * Shows a single image whose height comes from the model, with an optional placeholder and an
 * overlay icon. The image is taken from a resource id or loaded from a URL, and only a URL load
 * reports completion to the listener set through setOnImageLoadedListener. setScaleTypeCropTop can
 * switch the image to width-fit scaling anchored at the top-left, or back to FIT_CENTER.
 */
package com.syrino.android.views.component.generic

import android.view.View
import android.widget.ImageView

import com.syrino.android.R
import com.syrino.android.extensions.gone
import com.syrino.android.extensions.setLayoutParamsHeight
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.generic.ImageModel
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.AsyncImageView
import com.syrino.android.views.ui.IconView

class ImageComponent(
        model: ImageModel
) : BaseComponent<ImageComponent, ImageModel>(model)
{

    //region Lifecycle
    override fun getLayoutResource() = R.layout.component_image

    /**
     * No views need setup or listeners here.
     */
    override fun onInitializeLayout(view: View)
    {
    }

    override fun onRenderLayout()
    {
        // Height is applied during rendering, before populate sets any image.
        rootView.findViewById<AsyncImageView>(R.id.image).setLayoutParamsHeight(model.imageHeight)
    }

    override fun onPopulateView()
    {
        // The placeholder is set first, so it stays until the resource image replaces it or the
        // URL load sets its result.
        if (model.hasPlaceholderImage()) {
            rootView.findViewById<AsyncImageView>(R.id.image).setImageResource(model.placeholderImageResId!!)
        }
        if (model.hasImage()) {
            if (model.hasImageUrl()) {
                rootView.findViewById<AsyncImageView>(R.id.image)
                        .load(model.imageUrl) { notifyImageLoaded() }
            } else {
                rootView.findViewById<AsyncImageView>(R.id.image).setImageResource(model.imageResId!!)
            }
            // The icon is only updated when the model has an image; otherwise it keeps its current
            // visibility.
            rootView.findViewById<IconView>(R.id.icon).apply {
                if (model.hasIcon()) {
                    this.visible()
                    this.setImageResource(model.iconResId!!)
                } else {
                    this.gone()
                }
            }
        }
    }
    //endregion

    //region Listeners
    private var imageLoadedListener: MNConsumer<ImageComponent>? = null

    /**
     * Called only from the URL load callback, never for resource images.
     */
    private fun notifyImageLoaded()
    {
        imageLoadedListener?.accept(this)
    }

    fun setOnImageLoadedListener(onImageLoadedListener: MNConsumer<ImageComponent>): ImageComponent
    {
        // A new listener replaces the previous one; returns this for chaining.
        imageLoadedListener = onImageLoadedListener
        return this
    }
    //endregion

    //region Image Setting
    fun setScaleTypeCropTop(enabled: Boolean)
    {
        // Before the root view exists the call does nothing.
        if (!hasRootView()) return

        rootView.findViewById<AsyncImageView>(R.id.image).apply {
            if (enabled) {
                // With no drawable yet there is no width to scale by, so nothing changes.
                val drawable = this.drawable ?: return
                val matrix = this.matrix
                // The scale fits the drawable's width to the view, anchored at the origin: a view
                // 1080 wide with a drawable 540 wide gives a scale of 2, keeping the top edge
                // fixed.
                val scale = this.width.toFloat() / drawable.intrinsicWidth
                matrix.postScale(scale, scale, 0f, 0f)
                this.scaleType = ImageView.ScaleType.MATRIX
                this.imageMatrix = matrix
            } else {
                // Disabling drops the matrix scaling and returns to FIT_CENTER.
                this.scaleType = ImageView.ScaleType.FIT_CENTER
            }
        }
    }
    //endregion
}
