package com.syrino.android.models.json.data.finance;

import com.google.gson.annotations.SerializedName;
import com.syrino.android.models.constants.BundlePlanType;
import com.syrino.android.models.json.data.ListData;
import com.syrino.android.models.json.data.SearchResultData;

import java.util.ArrayList;
import java.util.List;

/**
 * A bundle with its plans and the spaces (products) it gives access to. An external bundle is sold
 * outside the app (the network's own subscription).
 */
public class BundleData extends BundleThinData
{
    public List<PlanData> plans = new ArrayList<>();
    public ListData<SearchResultData> products = new ListData<>();
    @SerializedName("plan_type") public String planType = "";
    @SerializedName("is_external") public boolean external;
    @SerializedName("default_plan_id") public long defaultPlanId;
    @SerializedName("suggested_plan_id") public long suggestedPlanId;

    public boolean isExternalBundle()
    {
        return external;
    }

    public boolean isSubscription()
    {
        return BundlePlanType.Companion.isInterval(planType);
    }

    /** The plan flagged as default, else the first plan, else an empty plan. */
    public PlanData getDefaultPlan()
    {
        return findPlan(defaultPlanId);
    }

    /** The plan suggested to newcomers, else the default plan. */
    public PlanData getSuggestedPlan()
    {
        return suggestedPlanId != 0 ? findPlan(suggestedPlanId) : getDefaultPlan();
    }

    private PlanData findPlan(long planId)
    {
        for (PlanData plan : plans)
        {
            if (plan.id == planId) return plan;
        }
        return plans.isEmpty() ? new PlanData() : plans.get(0);
    }
}
