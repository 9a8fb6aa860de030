/*
 * Wraps a ButtonView that is the layout's root, so rootView is cast directly. The size comes from
 * the model at render, the title at populate, the spinner through onShowSpinner, and the enabled
 * state through onEnableChanged, which swaps in the disabled style. setStyle stores the style and
 * then re-renders and repopulates, so the factory methods return a component that is already
 * styled.
 */
package com.syrino.android.views.component.generic

import android.view.View
import androidx.annotation.StringRes
import com.syrino.android.R
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.ButtonView

/**
 * A ButtonView in one of the ButtonStyle styles; disabled, it shows the disabled style.
 */
class ButtonComponent(model: ButtonModel) : BaseComponent<ButtonComponent, ButtonModel>(model)
{
    @ButtonStyle private var style = ButtonStyle.FILL_NETWORK

    /**
     * Casts on every access, and throws if the layout's root is not a ButtonView.
     */
    private val button: ButtonView get() = rootView as ButtonView

    override fun getLayoutResource(): Int = R.layout.component_button

    override fun onInitializeLayout(view: View) = Unit

    override fun onRenderLayout()
    {
        button.setSize(model.size)
    }

    override fun onEnableChanged(enabled: Boolean)
    {
        // The chosen style is kept in the field while disabled, so enabling again restores it.
        button.setButtonFromStyle(if (enabled) style else ButtonStyle.DISABLED, themeContext)
        button.isEnabled = enabled
    }

    override fun onPopulateView()
    {
        button.text = model.title
    }

    override fun onShowSpinner(busy: Boolean)
    {
        button.showSpinner(busy)
    }

    fun setStyle(@ButtonStyle style: Int): ButtonComponent
    {
        this.style = style
        // Returns what renderAndPopulate returns, so the call chains and the new style shows at
        // once.
        return renderAndPopulate()
    }

    companion object
    {
        @JvmStatic
        fun create(title: String, @ButtonStyle style: Int): ButtonComponent =
            ButtonComponent(ButtonModel().setTitle(title)).setStyle(style)

        @JvmStatic
        fun create(@StringRes title: Int, @ButtonStyle style: Int): ButtonComponent =
            ButtonComponent(ButtonModel().setTitle(title)).setStyle(style)
    }
}
