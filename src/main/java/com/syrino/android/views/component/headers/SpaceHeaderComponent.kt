/*
 * Draws a space's header as either a brand banner image or a pair of avatars with a title, never
 * both. A banner URL is used only for a network space with advanced branding enabled. Every view's
 * content and visibility is decided by whether that URL is blank. forSpace wraps a SpaceInfo in a
 * new model.
 */
package com.syrino.android.views.component.headers

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.headers.SpaceHeaderModel
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.AsyncImageView
import com.syrino.android.views.ui.CustomTextView
import com.syrino.android.views.ui.DualStackedAvatarView
import kotlin.jvm.JvmStatic

class SpaceHeaderComponent(
  model: SpaceHeaderModel
) : BaseComponent<SpaceHeaderComponent, SpaceHeaderModel>(model) {

  companion object {
    @JvmStatic
    fun forSpace(space: SpaceInfo): SpaceHeaderComponent {
      val model = SpaceHeaderModel()
        .setSpaceInfo(space)
      return SpaceHeaderComponent(model)
    }
  }

  override fun onInitializeLayout(view: View) {
  }

  override fun onPopulateView() {
    // Example: a network with advanced branding yields its banner URL. A non-network space, or a
    // network without advanced branding, yields "".
    val brandBannerOnColorUrl = if (model.spaceInfo.isNetwork
        && model.spaceInfo.featuresEnabled.advancedBranding) {
      model.spaceInfo.network.brandBannerOnColorUrl
    } else ""

    rootView.findViewById<DualStackedAvatarView>(R.id.header_avatars).run {
      // With no banner, a non-network space shows the current community avatar on the left and the
      // space avatar on the right. A network shows only the right one. With a banner, both URLs
      // are empty.
      val imageUrlLeft = if (brandBannerOnColorUrl.isEmpty()) {
        if (model.spaceInfo.isNetwork) "" else Community.current().avatarUrl
      } else ""
      val imageUrlRight = if (brandBannerOnColorUrl.isEmpty()) {
        model.spaceInfo.avatarUrl
      } else ""

      setLeftImageUrl(imageUrlLeft)
      setRightImageUrl(imageUrlRight)
    }

    // The height comes from the model, and the container's layout params are replaced with
    // LinearLayout params.
    rootView.findViewById<FrameLayout>(R.id.brand_banner_layout)
      .layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, model.getBrandBannerImageHeight())
    // The title text is cleared when a banner is shown.
    rootView.findViewById<CustomTextView>(R.id.header_title)
      .text = if(brandBannerOnColorUrl.isBlank())model.spaceInfo.spaceTitle else ""
    rootView.findViewById<CustomTextView>(R.id.header_title)
      .setTextColor(model.spaceInfo.theme.textOnHeaderColor)
    rootView.findViewById<AsyncImageView>(R.id.brand_banner)
      .load(brandBannerOnColorUrl)

    // Banner and avatars-plus-title are mutually exclusive: a non-blank URL shows only the banner.
    rootView.findViewById<FrameLayout>(R.id.brand_banner_layout)
      .visible(brandBannerOnColorUrl.isBlank().not())
    rootView.findViewById<DualStackedAvatarView>(R.id.header_avatars)
      .visible(brandBannerOnColorUrl.isBlank())
    rootView.findViewById<CustomTextView>(R.id.header_title)
      .visible(brandBannerOnColorUrl.isBlank())
  }

  override fun getLayoutResource(): Int = R.layout.component_space_header
  /**
   * Nothing layout-specific to render; all work happens in onPopulateView.
   */
  override fun onRenderLayout() {}
}
