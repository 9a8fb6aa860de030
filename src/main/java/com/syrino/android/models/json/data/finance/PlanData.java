package com.syrino.android.models.json.data.finance;

import com.google.gson.annotations.SerializedName;
import com.syrino.android.models.constants.BundlePlanType;

import java.io.Serializable;

/**
 * One way to pay for a bundle: a price in cents, per interval ("month", "year") or once.
 */
public class PlanData implements Serializable
{
    public long   id;
    @SerializedName("bundle_id") public long bundleId;
    public String name = "";
    @SerializedName("amount_cents") public long amountCents;
    public String currency = "usd";
    @SerializedName("plan_type") public String planType = "";
    @SerializedName("trial_days") public int trialDays;

    public boolean isFree()
    {
        return amountCents == 0;
    }

    public boolean hasFreeTrial()
    {
        return trialDays > 0;
    }

    /** Paid once, not per interval. */
    public boolean isOneTimePurchase()
    {
        return !isFree() && !isInterval();
    }

    public boolean isInterval()
    {
        return BundlePlanType.Companion.isInterval(planType);
    }

    /** "Month", "Year" or "" for a one-time plan. */
    public String getIntervalText()
    {
        return BundlePlanType.Companion.getIntervalText(planType);
    }
}
