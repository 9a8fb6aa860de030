package com.syrino.android.models.data

import com.syrino.android.models.json.data.finance.BundleData
import com.syrino.android.models.json.data.finance.CustomerData
import com.syrino.android.models.json.data.finance.PlanData

/**
 * What a price breakdown is asked for: the bundle, the plan, and the customer whose address sets
 * the tax.
 */
class PriceBreakdownPayload private constructor(
    val bundle: BundleData,
    val plan: PlanData,
    val customer: CustomerData)
{
    companion object
    {
        @JvmStatic
        fun create(bundle: BundleData, plan: PlanData, customer: CustomerData): PriceBreakdownPayload =
            PriceBreakdownPayload(bundle, plan, customer)
    }
}
