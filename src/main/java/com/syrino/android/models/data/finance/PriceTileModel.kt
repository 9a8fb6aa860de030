/*
 * Builds the three texts of a price tile from a space's suggested plan and holds a horizontal
 * alignment for each text, set by chainable setters. createFromSpace adds "Starting at" only when
 * the suggested bundle has more than one plan, and uses the one-time label when the plan's
 * interval text is empty. formatPrice turns the plan's cents into a currency string in the
 * device's default locale.
 */
package com.syrino.android.models.data.finance

import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.json.data.finance.PlanData
import java.text.NumberFormat
import java.util.Currency

/**
 * A price tile: "Starting at", the price, and what the price is per.
 */
class PriceTileModel private constructor(
    val startingAtText: String,
    val priceAmount: String,
    val bottomLabel: String)
{
    /**
     * Alignments start at 0 and change only through the setters below.
     */
    var startingAtTextHorizontalAlignment = 0
        private set
    var priceAmountHorizontalAlignment = 0
        private set
    var bottomLabelHorizontalAlignment = 0
        private set

    /**
     * apply returns this same model, so the setters chain.
     */
    fun setStartingAtTextHorizontalAlignment(alignment: Int) = apply { startingAtTextHorizontalAlignment = alignment }
    fun setPriceAmountHorizontalAlignment(alignment: Int) = apply { priceAmountHorizontalAlignment = alignment }
    fun setBottomLabelHorizontalAlignment(alignment: Int) = apply { bottomLabelHorizontalAlignment = alignment }

    companion object
    {
        /** The space's suggested plan; several plans show "Starting at" above it. */
        @JvmStatic
        fun createFromSpace(space: SpaceInfo): PriceTileModel
        {
            val plan = space.suggestedPlan
            val startingAt = if (space.suggestedBundle.plans.size > 1) R.string.data_starting_at.getString() else ""
            return PriceTileModel(startingAt, formatPrice(plan), plan.intervalText.let {
                // The interval text is lowercased before it goes into the per-interval template.
                if (it.isEmpty()) R.string.data_one_time.getString() else R.string.data_per_interval_template.getString().format(it.lowercase())
            })
        }

        @JvmStatic
        fun formatPrice(plan: PlanData): String
        {
            if (plan.isFree) return R.string.data_free.getString()
            val format = NumberFormat.getCurrencyInstance()
            // An unknown currency code makes getInstance throw, and runCatching drops that,
            // leaving the locale's default currency.
            runCatching { format.currency = Currency.getInstance(plan.currency.uppercase()) }
            // Divides as a double, e.g. 1999 cents formats as 19.99.
            return format.format(plan.amountCents / 100.0)
        }
    }
}
