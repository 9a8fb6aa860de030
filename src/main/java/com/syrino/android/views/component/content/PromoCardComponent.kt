/*
 * Renders a promo card with an optional avatar, a price or a badge, a title, a subtitle, and one
 * or two buttons whose clicks are passed to the model. onInitializeLayout wires the button clicks
 * and preloads the avatar URL. onRenderLayout picks the button look from the model's style.
 * onPopulateView fills the content and decides which buttons show. The binding is made lazily from
 * rootView, so it is first built when onInitializeLayout touches it.
 */
package com.syrino.android.views.component.content

import android.view.View
import com.syrino.android.R
import com.syrino.android.databinding.ComponentPromoCardBinding
import com.syrino.android.extensions.invisible
import com.syrino.android.extensions.toggleVisibilityWithAction
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.content.PromoCardModel
import com.syrino.android.models.view.ButtonViewModel
import com.syrino.android.presenters.asset.RemoteAsset
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.utils.ViewHelper

class PromoCardComponent(
    model: PromoCardModel
) : BaseComponent<PromoCardComponent, PromoCardModel>(model) {

    // region Private Vars
    private val cardModel = model
    /**
     * This binds rootView rather than the view passed to onInitializeLayout, so rootView must
     * already be set when onInitializeLayout runs.
     */
    private val binding: ComponentPromoCardBinding by lazy {
        ComponentPromoCardBinding.bind(rootView)
    }
    //endregion

    // region Component Callbacks
    override fun onInitializeLayout(view: View) {
        // The listeners only signal the model and do not check which text a button shows. In
        // single-button mode, a click on the visible right button calls signalRightButtonClick
        // even when it carries leftButtonText.
        binding.leftButton.setOnClickListener { cardModel.signalLeftButtonClick() }
        binding.rightButton.setOnClickListener { cardModel.signalRightButtonClick() }

        if (cardModel.hasAvatar()) {
            // This requests the avatar early. onPopulateView later loads the same URL into
            // avatarImage.
            RemoteAsset.preloadImage(cardModel.avatarUrl)
        }
    }

    override fun onRenderLayout() {
        // Styles 1 and 2 build the same buttons. The left button is outline, and the right button
        // is outline in single-button mode and fill otherwise. Any other style value leaves both
        // buttons unchanged.
        when(cardModel.style) {
            1 -> {
                binding.leftButton.setButtonModel(
                    ButtonViewModel.asOutline(
                        cardModel.leftButtonText,
                        1,
                        getThemeContext()
                    )
                )

                // In single-button mode only the right button is shown (see onPopulateView), so it
                // takes the outline look.
                if(cardModel.isSingleButton) {
                    binding.rightButton.setButtonModel(
                        ButtonViewModel.asOutline(
                            cardModel.rightButtonText,
                            1,
                            getThemeContext()
                        )
                    )
                }
                else {
                    binding.rightButton.setButtonModel(
                        ButtonViewModel.asFill(
                            cardModel.rightButtonText,
                            1,
                            getThemeContext()
                        )
                    )
                }
            }
            // This branch repeats the style 1 setup exactly.
            2 -> {
                binding.leftButton.setButtonModel(
                    ButtonViewModel.asOutline(
                        cardModel.leftButtonText,
                        1,
                        getThemeContext()
                    )
                )

                if(cardModel.isSingleButton) {
                    binding.rightButton.setButtonModel(
                        ButtonViewModel.asOutline(
                            cardModel.rightButtonText,
                            1,
                            getThemeContext()
                        )
                    )
                }
                else {
                    binding.rightButton.setButtonModel(
                        ButtonViewModel.asFill(
                            cardModel.rightButtonText,
                            1,
                            getThemeContext()
                        )
                    )
                }
            }
        }
    }
    //endregion

    // region Populators
    override fun onPopulateView() {
        // Without an avatar, avatarImage is left as it was.
        if (cardModel.hasAvatar()) {
            binding.avatarImage.load(cardModel.avatarUrl)
        }

        // Both views are cleared first, so at most one of them is made visible below.
        ViewHelper.removeViews(binding.badge, binding.priceView)

        // A price takes priority over a badge, so a model with both shows only the price. The !!
        // throws if hasPrice() is true while price is null.
        if(cardModel.hasPrice()) {
            binding.priceView.visible()
            binding.priceView.populateFromModel(cardModel.price!!)
        }
        else if(cardModel.hasBadge()) {
            binding.badge.visible()
            binding.badge.setBadgeModel(cardModel.badge)
        }

        binding.titleText.toggleVisibilityWithAction(cardModel.hasTitle(), {
            setText(cardModel.title)
        })

        binding.subtitleText.toggleVisibilityWithAction(cardModel.hasSubTitle(), {
            setText(cardModel.subtitle)
        })

        // In single-button mode the left button is made invisible, which keeps its space, and the
        // right button always shows. It takes leftButtonText when a left button exists, and
        // rightButtonText otherwise. For example, single mode with only a left button "Buy" shows
        // "Buy" on the right button.
        if (cardModel.isSingleButton) {
            binding.leftButton.invisible()
            binding.rightButton.visible()

            if(cardModel.hasLeftButton()) {
                binding.rightButton.setText(cardModel.leftButtonText)
            }
            else {
                binding.rightButton.setText(cardModel.rightButtonText)
            }
        }
        else {
            // In two-button mode each button shows only when its own text exists, so either one
            // can be hidden independently.
            binding.leftButton.toggleVisibilityWithAction(cardModel.hasLeftButton(), {
                setText(cardModel.leftButtonText)
            })

            binding.rightButton.toggleVisibilityWithAction(cardModel.hasRightButton(), {
                setText(cardModel.rightButtonText)
            })
        }
    }
    //endregion

    override fun getLayoutResource() = R.layout.component_promo_card
}
