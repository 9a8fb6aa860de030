package com.syrino.android.models.data

import com.syrino.android.models.json.data.finance.PurchasedBundleTinyData
import com.syrino.android.models.json.data.finance.SubscriptionData

/**
 * A row of the purchases lists: a purchase, or an upcoming charge of a subscription.
 */
class SettingsPurchase private constructor(
    val bundleId: Long,
    val title: String,
    val avatars: List<String>,
    val isPastDue: Boolean)
{
    constructor(purchase: PurchasedBundleTinyData) :
        this(purchase.id, purchase.name, purchase.avatarUrls, purchase.isPastDue)

    constructor(subscription: SubscriptionData) :
        this(subscription.bundleId, subscription.bundleName, emptyList(), subscription.isPastDue)
}
