/*
 * Shows a dropdown field made of a header, a hint or the rendered selected entry, and error text,
 * and opens a ListPopupWindow of the model's entries when tapped. The popup's adapter calls back
 * into createEntryView, which uses the custom renderer if one was set and otherwise renders each
 * entry's toString as text. Tapping a row runs onEntrySelected, which stores the selection in the
 * model, notifies its listener, dismisses the popup and re-renders the field. popupWindow is
 * non-null only while a popup is showing, and the adapter is created lazily on the first open, so
 * rootView must exist by then.
 */
package com.syrino.android.views.component.generic

import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.annotation.ColorInt
import androidx.appcompat.widget.ListPopupWindow

import com.syrino.android.R
import com.syrino.android.extensions.deleteViewsWithId
import com.syrino.android.extensions.gone
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.invisible
import com.syrino.android.extensions.paintColor
import com.syrino.android.extensions.postApply
import com.syrino.android.extensions.toggleVisibilityWithAction
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.generic.DropdownModel
import com.syrino.android.models.configs.Config
import com.syrino.android.models.utils.MNColor
import com.syrino.android.presenters.callbacks.MNResponder
import com.syrino.android.presenters.callbacks.MNTriResponder
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.CustomTextView
import com.syrino.android.views.ui.IconView
import com.syrino.android.views.utils.ViewHelper

class DropdownComponent<T>(
    model: DropdownModel<T>
) : BaseComponent<DropdownComponent<T>, DropdownModel<T>>(model)
{

    //region Lifecycle
    override fun getLayoutResource() = R.layout.component_dropdown

    override fun onInitializeLayout(view: View)
    {
        // Only the hint and the icon get this click; the selected-entry view added in
        // onPopulateView gets its own click, because it takes the hint's place.
        ViewHelper.setOnClickToViews({ openDropdown() },
                          view.findViewById<CustomTextView>(R.id.dropdown_hint),
                          view.findViewById<IconView>(R.id.dropdown_icon))
    }

    override fun onRenderLayout()
    {
        // The names don't match the contents: the first value is a color for the header's
        // setTextColor, the second a style for the hint's setTextAppearance, the third the icon
        // color; style 1 gives grey_5, the onboarding hint style and white.
        val (textStyle, textColor, iconColor) = if (model.style == 1) {
            Triple(MNColor.grey_5,
                    R.style.OnboardingEditTextHint,
                    MNColor.white)
        } else {
            Triple(MNColor.grey_3,
                    R.style.TextStyle3_Grey5,
                    MNColor.grey_5)
        }

        rootView.findViewById<CustomTextView>(R.id.dropdown_header).setTextColor(textStyle)
        rootView.findViewById<CustomTextView>(R.id.dropdown_hint).setTextAppearance(textColor)
        rootView.findViewById<IconView>(R.id.dropdown_icon).paintColor(iconColor)
    }

    override fun onPopulateView()
    {
        // The header is shown and given its text only when headerText is not blank.
        rootView.findViewById<CustomTextView>(R.id.dropdown_header).toggleVisibilityWithAction(model.headerText.isNotBlank(), {
            setText(model.headerText)
        })

        if (model.hasSelectedItem()) {
            val selectionContainer = rootView.findViewById<FrameLayout>(R.id.dropdown_selection).apply {
                // Any earlier selected view is removed first, so repeated populates don't stack
                // one selected view on another.
                this.deleteViewsWithId(R.id.dropdown_selected_item)
            }
            selectionContainer.addView(
                createEntryView(model.entries.indexOf(model.selectedItem), selectionContainer, true).apply {
                    this.id = R.id.dropdown_selected_item
                    // This replaces the onEntrySelected click that createEntryView set, so tapping
                    // the shown selection reopens the popup instead of reselecting.
                    this.setOnClickListener { openDropdown() }
                }
            )
            rootView.findViewById<CustomTextView>(R.id.dropdown_hint).gone()
        } else {
            rootView.findViewById<CustomTextView>(R.id.dropdown_hint).apply {
                this.text = model.hintText
                this.visible()
            }

            // Without a selection, an old selected view is only hidden; the next populate with a
            // selection deletes it.
            rootView.findViewById<FrameLayout>(R.id.dropdown_selection)
                    .findViewById<View>(R.id.dropdown_selected_item)
                    ?.gone()
        }

        // Unlike the hint, the error view is hidden with invisible, not gone.
        rootView.findViewById<CustomTextView>(R.id.dropdown_error).apply {
            if (model.hasErrorText()) {
                this.visible()
                this.text = model.errorText
            } else {
                this.invisible()
            }
        }
    }

    override fun requestFocus(): DropdownComponent<T>
    {
        AppUtil.hideKeyboard()

        // The steps run inside rootView.postApply after hideKeyboard was called: the whole drawing
        // rect is requested on screen to bring the field into view, then the current focus is
        // cleared before the container takes focus and the popup opens.
        rootView.postApply {
            val rect = Rect()
            this.getDrawingRect(rect)
            this.requestRectangleOnScreen(rect)
            AppUtil.clearCurrentFocus()
            this.findViewById<LinearLayout>(R.id.dropdown_container).requestFocus()
            openDropdown()
        }

        return this
    }
    //endregion

    //region Custom Renderer
    private var customRenderer: MNTriResponder<View, T, ViewGroup, Boolean>? = null

    /**
     * The component renderer ignores isFromSelection, so the selected view and the rows render
     * alike; both setters overwrite customRenderer, so only the last call applies.
     */
    fun setCustomComponentRenderer(componentRenderer: MNResponder<BaseComponent<*, *>, T>): DropdownComponent<T>
    {
        customRenderer = MNTriResponder { entry, parent, isFromSelection ->
            createItemView(componentRenderer.accept(entry), parent)
        }

        return this
    }

    /**
     * The returned string is laid out by the default text renderer, which keeps the
     * selection-aware padding.
     */
    fun setCustomDataRenderer(dataRenderer: MNResponder<String, T>): DropdownComponent<T>
    {
        customRenderer = MNTriResponder { entry, parent, isFromSelection ->
            createTextItemView(dataRenderer.accept(entry), parent, isFromSelection)
        }

        return this
    }
    //endregion

    //region Popup
    private val adapterLazy by lazy { DropdownAdapter(this, rootView.context, model.entries) }
    /**
     * Non-null only while a popup is showing; openDropdown creates it and the dismiss listener
     * clears it.
     */
    private var popupWindow: ListPopupWindow? = null

    private val adapter: ArrayAdapter<T>
        get() = adapterLazy

    fun openDropdown()
    {
        // While a popup is open, further calls do nothing. The width is the screen width less a
        // fixed dimen: if screenWidth is 1080 and getDp returns 192, the popup is 888 wide.
        if (popupWindow == null) {
            popupWindow = ListPopupWindow(rootView.context).apply {
                this.anchorView = rootView
                this.width = Config.screenWidth - getDp(R.dimen.pixel_64dp)
                this.setAdapter(adapter)
                this.isModal = true
                // The popup background follows the style through getBackgroundColor.
                this.setBackgroundDrawable(ColorDrawable(getBackgroundColor()))
                // Resetting to null on every dismiss, whether from closeDropdown, a selection or
                // the popup closing itself, is what lets the next openDropdown build a new popup.
                this.setOnDismissListener { popupWindow = null }
                this.show()
            }
        }
    }

    fun closeDropdown()
    {
        // Does nothing when no popup is showing.
        popupWindow?.dismiss()
    }
    //endregion

    //region Item Rendering
    private fun createItemView(component: BaseComponent<*, *>, parent: ViewGroup): View
    {
        // The component skips attaching its click listeners; createEntryView sets the row click on
        // the returned view afterwards.
        return component.setSkipAttachingClickListeners(true)
                .createView(inflater, parent)
                .apply {
                    // The popup list's default LayoutParams don't support margins
                    layoutParams = ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // The component is rendered and populated after the MarginLayoutParams are set
                    // on its view.
                    component.renderAndPopulate()
                }
    }

    /**
     * Used both by the adapter for popup rows and by onPopulateView for the selected entry;
     * position must be a valid index into model.entries.
     */
    internal fun createEntryView(position: Int, parent: ViewGroup, isFromSelection: Boolean): View
    {
        val data = model.entries[position]

        // With no custom renderer, the entry's toString is shown as plain text.
        return (customRenderer?.accept(data, parent, isFromSelection) ?: createTextItemView(data.toString(), parent, isFromSelection)).apply {
            // Each entry view selects its own position when tapped.
            this.setOnClickListener { onEntrySelected(position) }
        }
    }

    private fun createTextItemView(item: String, parent: ViewGroup, isFromSelection: Boolean): View
    {
        // Style 1 picks one text style value and any other style the other; the value goes
        // straight to TextComponent.create.
        val textStyle = if (model.style == 1) {
            3145728
        } else {
            3211520
        }
        return createItemView(
                TextComponent.create(item, textStyle).apply {
                    this.withVerticalPaddingRes(R.dimen.pixel_8dp)

                    // The selected entry gets no left padding and 16dp on the right, while popup
                    // rows get 16dp on both sides.
                    if (isFromSelection) {
                        this.withLeftPadding(0)
                        this.withRightPaddingRes(R.dimen.pixel_16dp)
                    } else {
                        // Only reached when isFromSelection is false, so this always resolves to
                        // pixel_16dp.
                        this.withHorizontalPaddingRes(if (isFromSelection) 0 else R.dimen.pixel_16dp)
                    }
                },
                parent
        )
    }
    //endregion

    //region Listeners
    private fun onEntrySelected(position: Int)
    {
        val selection = model.entries[position]
        // The model is updated before the listener runs, so the listener sees the new selection.
        model.selectedItem = selection
        model.onSelectedItemListener?.invoke(selection)

        // The popup is dismissed before the field is refreshed from the updated model.
        closeDropdown()
        renderAndPopulate()
    }
    //endregion

    //region Private Helpers
    @ColorInt
    private fun getBackgroundColor(): Int
    {
        // Style 1 uses grey_1 and any other style uses white; openDropdown uses it as the popup
        // background.
        return getColor(
                if (model.style == 1) {
                    R.color.grey_1
                } else {
                    R.color.white
                }
        )
    }
    //endregion

    companion object
}
