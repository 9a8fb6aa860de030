/*
 * Provides the shared base for payment screens. It owns one fixed-title header, which
 * onSetupComponents hands to TopBarPopulator along with a white background, and subclasses retitle
 * that header through setTitle. The selected plan and the bundle come from the fragment arguments
 * stored under ARGUMENT_PLAN and ARGUMENT_BUNDLE. When an argument is missing, it falls back to an
 * empty PlanData or BundleData.
 */
package com.syrino.android.views.fragments.payment

import android.os.Bundle
import com.syrino.android.R
import com.syrino.android.models.component.headers.FixedTitleHeaderModel
import com.syrino.android.models.json.data.finance.BundleData
import com.syrino.android.models.json.data.finance.PlanData
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.views.component.headers.FixedTitleHeaderComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.populators.TopBarPopulator
import com.syrino.android.views.utils.ViewHelper

abstract class BasePaymentFragment<T : BasePaymentFragment<T>> : FullComponentFragment() {
  // Rounded top corners (1), white style (401)
  private val headerComponent =
    FixedTitleHeaderComponent(FixedTitleHeaderModel.newInstance(this))
      .setCornerStyle(1)
      .setStyle(401)

  /**
   * Read once when the field is initialized and again in onCreate, so a plan present in the
   * arguments by onCreate replaces this first value. With no plan argument, both reads give a new
   * empty PlanData.
   */
  protected var selectedPlan: PlanData = getArgumentSafe(ARGUMENT_PLAN, PlanData())

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    selectedPlan = getArgumentSafe(ARGUMENT_PLAN, PlanData())
  }

  override fun onSetupComponents() {
    TopBarPopulator.populate(headerComponent, this)

    setBackgroundColor(ViewHelper.getColor(R.color.white))
  }

  //region Helpers
  protected fun setTitle(title: String) {
    // Both setTitle overloads change the model of the same header instance that onSetupComponents
    // passes to TopBarPopulator, then mark it dirty.
    headerComponent.model
      .setTitle(title)
      .markDirty()
  }

  @Suppress("SameParameterValue")
  protected fun setTitle(stringId: Int) {
    setTitle(StringUtil.getStringTemplate(stringId))
  }

  /**
   * Unlike selectedPlan, this is not stored: each access reads the argument again and returns a
   * new empty BundleData when it is absent.
   */
  protected val bundle: BundleData
    get() = getArgumentSafe(ARGUMENT_BUNDLE, BundleData())
  //endregion

  companion object {
    const val ARGUMENT_PLAN = "plan"
    const val ARGUMENT_BUNDLE = "bundle"
  }
}
