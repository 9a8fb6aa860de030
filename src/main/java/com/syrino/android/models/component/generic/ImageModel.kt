package com.syrino.android.models.component.generic

import androidx.annotation.DrawableRes
import com.syrino.android.R
import com.syrino.android.models.component.BaseComponentModel

/**
 * An image from a URL or a resource, with an optional placeholder and an icon over it.
 */
class ImageModel : BaseComponentModel<ImageModel>()
{
    var imageUrl: String? = null
    @DrawableRes var imageResId: Int? = null
    @DrawableRes var placeholderImageResId: Int? = null
    @DrawableRes var iconResId: Int? = null
        private set
    /** In pixels; wrap content by default. */
    var imageHeight: Int = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        private set

    fun hasImageUrl(): Boolean = !imageUrl.isNullOrBlank()

    fun hasImage(): Boolean = hasImageUrl() || imageResId != null

    fun hasPlaceholderImage(): Boolean = placeholderImageResId != null

    fun hasIcon(): Boolean = iconResId != null

    fun setIconPlay(): ImageModel = apply { iconResId = R.drawable.play_48 }

    fun clearIcon(): ImageModel = apply { iconResId = null }

    fun setImageHeight(height: Int): ImageModel = apply { imageHeight = height }
}
