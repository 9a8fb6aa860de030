/*
 * Holds every purchases list in one object that Gson fills from a single response.
 */
package com.syrino.android.models.json.data.finance;

import com.google.gson.annotations.SerializedName;
import com.syrino.android.models.json.data.ListData;

import java.io.Serializable;

/**
 * The first page of each purchases list that the purchases settings show.
 */
public class PaymentsSummaryData implements Serializable
{
    /**
     * Upcoming charges hold full subscriptions, and the other three lists hold compact bundle
     * entries. Each list starts empty, so a missing key gives an empty list rather than null.
     */
    @SerializedName("upcoming_charges") public ListData<SubscriptionData> upcomingCharges = new ListData<>();
    public ListData<PurchasedBundleTinyData> subscriptions = new ListData<>();
    public ListData<PurchasedBundleTinyData> purchases = new ListData<>();
    public ListData<PurchasedBundleTinyData> free = new ListData<>();
}
