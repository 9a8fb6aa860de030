/*
 * Stacks three full-width text views vertically and fills each from one text and alignment pair of
 * the model. populateFromModel sends every pair through show, which hides a view whose text is
 * empty and turns the alignment code into gravity.
 */
package com.syrino.android.views.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import com.syrino.android.extensions.visible
import com.syrino.android.models.data.finance.PriceTileModel

/**
 * Shows a PriceTileModel: "Starting at", the price, and what it is per, each aligned as the model
 * says (0 start, 1 centre, 2 end).
 */
class PriceTileView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs)
{
    private val startingAt = CustomTextView(context)
    private val price = CustomTextView(context).apply { textSize = 20f }
    private val bottomLabel = CustomTextView(context)

    init
    {
        orientation = VERTICAL
        // Each row spans the full width, so its gravity, not its position, decides where the text
        // sits.
        listOf(startingAt, price, bottomLabel).forEach { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }
    }

    fun populateFromModel(model: PriceTileModel)
    {
        show(startingAt, model.startingAtText, model.startingAtTextHorizontalAlignment)
        show(price, model.priceAmount, model.priceAmountHorizontalAlignment)
        show(bottomLabel, model.bottomLabel, model.bottomLabelHorizontalAlignment)
    }

    private fun show(view: CustomTextView, text: String, alignment: Int)
    {
        view.visible(text.isNotEmpty())
        view.text = text
        // Any code other than 1 or 2, including 0 and unknown values, falls back to start.
        view.gravity = when (alignment) { 1 -> Gravity.CENTER_HORIZONTAL; 2 -> Gravity.END; else -> Gravity.START }
    }
}
