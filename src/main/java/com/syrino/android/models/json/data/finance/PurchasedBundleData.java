package com.syrino.android.models.json.data.finance;

/**
 * A bundle the signed-in user bought, with the subscription that pays for it.
 */
public class PurchasedBundleData extends BundleData
{
    public SubscriptionData subscription = new SubscriptionData();

    public boolean isPendingCancellation()
    {
        return subscription.cancelAtPeriodEnd;
    }

    public boolean isTrialingSubscription()
    {
        return isSubscription() && subscription.isTrialing();
    }

    public boolean isTrialingSubscriptionOrPastDue()
    {
        return isTrialingSubscription() || subscription.isPastDue();
    }
}
