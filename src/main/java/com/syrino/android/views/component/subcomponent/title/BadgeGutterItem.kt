/*
 * Rebuilds a row of BadgeView children inside badge_container from the model's badges each time
 * the view is populated. Each badge view carries its BadgeModel as its tag, and the click listener
 * reads that tag back to report which badge was tapped.
 */
package com.syrino.android.views.component.subcomponent.title

import android.view.View
import android.widget.LinearLayout
import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.models.component.subcomponent.title.BadgeGutterModel
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.views.component.subcomponent.BaseSubComponent
import com.syrino.android.views.ui.BadgeView
import com.syrino.android.views.utils.ViewHelper

class BadgeGutterItem(
  model: BadgeGutterModel
) : BaseSubComponent<BadgeGutterItem, BadgeGutterModel>(model) {
  override fun getLayoutResource(): Int = R.layout.title_gutter_badge

  override fun onRenderLayout() = Unit

  override fun onInitializeLayout(view: View) = Unit

  override fun onPopulateView() {
    // Clearing first stops repeated populates from stacking duplicate badges, and with no badges
    // the container is left empty.
    rootView.findViewById<LinearLayout>(R.id.badge_container).removeAllViews()

    if (!model.hasBadges()) return

    for (badge in model.badges) {
      val context = rootView.findViewById<LinearLayout>(R.id.badge_container).context

      BadgeView(context).apply {
        badgeModel = badge
        // The tag must be set before attachClickListener, which casts it back to BadgeModel.
        tag = badge
        attachClickListener(this)

        this@BadgeGutterItem.rootView.findViewById<LinearLayout>(R.id.badge_container).addView(this)
        ViewHelper.alterMargins(this, null, getDp(R.dimen.pixel_5dp), null, null)
      }
    }
  }

  private fun attachClickListener(view: BadgeView) {
    val badge = view.tag as BadgeModel
    val badgeClickListener = View.OnClickListener {
      // The enabled flag is checked at click time, so later changes to it take effect without
      // rebuilding the badges.
      if (model.isEnabled) {
        model.signalBadgeClick(badge)
      }
    }
    view.setRightIconClickListener(badgeClickListener)
    view.setOnClickListener(badgeClickListener)
  }
}
