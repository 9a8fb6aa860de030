package com.syrino.android.views.component.generic

import android.content.res.ColorStateList
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.models.component.generic.CheckBoxModel
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.CustomTextView

/**
 * A check box with its label. A click flips the model, then sends the model's click.
 * Style 1 is the compact one; color style 0 is for dark backgrounds, others for light ones.
 */
class CheckBoxComponent(model: CheckBoxModel) : BaseComponent<CheckBoxComponent, CheckBoxModel>(model)
{
    private var style = 0
    private var colorStyle = 1
    private var textStyleDisabled = false
    private var textColorStyle = -1
    private var toggleListener: MNConsumer<CheckBoxComponent>? = null

    private val checkBox: AppCompatCheckBox get() = rootView.findViewById(R.id.checkbox)
    private val label: CustomTextView get() = rootView.findViewById(R.id.checkbox_text)

    override fun getLayoutResource(): Int = R.layout.component_checkbox

    override fun onInitializeLayout(view: View)
    {
        // The box itself only mirrors the model; the row's click flips it.
        checkBox.isClickable = false
        // Link handling makes the label take the tap: a tap off its links (no link selected) flips the box too.
        label.setOnClickListener { if (label.selectionStart == -1) invokeClickListener(true) }
    }

    override fun onRenderLayout()
    {
        val dark = colorStyle == 0
        label.setTextAppearance(if (style == 1) R.style.TextStyle4_Grey2_Regular else R.style.TextStyle3_Grey1_Regular)
        val textColor = getColor(TextComponent.COLORS.getOrElse(textColorStyle) { if (dark) R.color.white else R.color.grey_1 })
        label.setTextColor(if (textStyleDisabled && !model.isEnabled) getColor(R.color.grey_5) else textColor)
        checkBox.buttonTintList = ColorStateList.valueOf(getColor(if (dark) R.color.white else R.color.color_5))
        label.movementMethod = if (model.supportHyperlinks) LinkMovementMethod.getInstance() else null
    }

    override fun onPopulateView()
    {
        checkBox.isChecked = model.isChecked
        label.text = model.text
    }

    override fun onClick()
    {
        if (!model.isEnabled) return
        model.isChecked = !model.isChecked
        renderAndPopulate()
        MNCallback.safeInvoke(toggleListener, this)
        super.onClick()
    }

    fun setStyle(style: Int): CheckBoxComponent = apply { this.style = style }

    fun setColorStyle(colorStyle: Int): CheckBoxComponent = apply { this.colorStyle = colorStyle; renderAndPopulate() }

    /** The label's colour, an index of TextComponent's text colours. */
    fun setTextColorStyle(textColorStyle: Int): CheckBoxComponent = apply { this.textColorStyle = textColorStyle; renderAndPopulate() }

    /** Greys the label while the box is disabled. */
    fun setTextStyleDisabled(disabled: Boolean): CheckBoxComponent = apply { textStyleDisabled = disabled }

    internal fun setOnToggleListener(listener: MNConsumer<CheckBoxComponent>)
    {
        toggleListener = listener
    }
}
