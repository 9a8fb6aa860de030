package com.syrino.android.models.json.data.finance;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A running subscription to a bundle's plan: its status and the end of the paid period.
 */
public class SubscriptionData implements Serializable
{
    public long   id;
    @SerializedName("bundle_id") public long bundleId;
    @SerializedName("bundle_name") public String bundleName = "";
    public PlanData plan = new PlanData();
    public String status = "";
    @SerializedName("current_period_end") public String currentPeriodEnd = "";
    @SerializedName("cancel_at_period_end") public boolean cancelAtPeriodEnd;

    public boolean isPastDue()
    {
        return "past_due".equals(status);
    }

    public boolean isTrialing()
    {
        return "trialing".equals(status);
    }
}
