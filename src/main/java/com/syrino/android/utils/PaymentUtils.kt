package com.syrino.android.utils

import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.json.data.finance.BundleData
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.User
import com.syrino.android.models.global.CoachmarksModel
import com.syrino.android.models.utils.SharedPrefUtil
import com.syrino.android.models.json.data.finance.PlanData
import com.syrino.android.models.json.data.finance.SubscriptionData
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.SubscriptionHandler
import java.time.YearMonth

object PaymentUtils
{
    //region Card validation
    /** 12 to 19 digits (spaces allowed) that pass the Luhn check. */
    @JvmStatic
    fun isValidCardNumber(number: String): Boolean
    {
        val digits = number.filterNot { it.isWhitespace() }
        if (digits.length !in 12..19 || !digits.all { it.isDigit() }) return false
        val sum = digits.reversed().mapIndexed { index, c ->
            val d = c - '0'
            if (index % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum()
        return sum % 10 == 0
    }

    @JvmStatic
    fun isValidCvc(cvc: String): Boolean = cvc.length in 3..4 && cvc.all { it.isDigit() }

    /** "MM/YY" of this month or a later one. */
    @JvmStatic
    fun isValidExpirationDate(expiration: String): Boolean
    {
        val match = Regex("(\\d{2})/(\\d{2})").matchEntire(expiration.trim()) ?: return false
        val month = match.groupValues[1].toInt()
        if (month !in 1..12) return false
        return !YearMonth.of(2000 + match.groupValues[2].toInt(), month).isBefore(YearMonth.now())
    }
    //endregion

    //region Wording by plan
    /** "Subscribe to" for a plan that renews, else "Purchase": the verb before a bundle's name. */
    @JvmStatic
    fun getSubscribeToOrPurchase(plan: PlanData): String =
        if (plan.isInterval) R.string.payment_subscribe_to.getString() else R.string.payment_purchase.getString()

    @JvmStatic
    fun getBuyButtonShortDefinitive(plan: PlanData): String = when
    {
        plan.hasFreeTrial() -> R.string.try_free.getString()
        plan.isInterval -> R.string.subscribe.getString()
        else -> R.string.buy.getString()
    }

    @JvmStatic
    fun getConfirmationPageTitle(plan: PlanData): String =
        if (plan.isInterval) R.string.payment_confirm_subscription.getString() else R.string.confirm_purchase.getString()

    /** The bundle's name, with the plan's interval when it renews: "Gold · Month". */
    @JvmStatic
    fun getSubscriptionSettingsTitle(subscription: SubscriptionData): String =
        if (subscription.plan.isInterval) "${subscription.bundleName} · ${subscription.plan.intervalText}" else subscription.bundleName
    //endregion

    /** A bundle with its plans, fetched outside any screen (a link to a paid plan). */
    @JvmStatic
    fun fetchFullBundle(bundleId: Long, onSuccess: MNConsumer<BundleData>, onError: MNConsumer<CommandError>) =
        NetworkPresenter.getBundle(object : SubscriptionHandler {}, bundleId, onSuccess, onError)

    /** The buy button of a paid space, by its suggested plan: access when free, buy once, else subscribe. */
    @JvmStatic
    fun getSpacePaidButtonText(space: SpaceInfo): String
    {
        val plan = space.suggestedPlan
        return if (plan.isFree) R.string.get_access.getString() else getBuyButtonShortDefinitive(plan)
    }

    //region Payments coachmark
    private const val PAYMENTS_COACHMARK = "pref_payments_coachmark"
    private const val PROFILE_TAB_PULSE = "pref_bottom_bar_profile_tab_pulse"

    /** Once the user has bought something, the profile tab (where purchases are) pulses once more. */
    @JvmStatic
    fun shouldShowPaymentsCoachmark(): Boolean =
        User.hasCurrent() && User.current().hasPurchasesOrSubscriptions()
            && CoachmarksModel.getInstance().shouldShowCoachmark(PAYMENTS_COACHMARK)

    @JvmStatic
    fun showPaymentCoachmarkIfNeeded()
    {
        if (!shouldShowPaymentsCoachmark()) return
        SharedPrefUtil.removeValue(PROFILE_TAB_PULSE)
        CoachmarksModel.getInstance().markCoachmarkShown(PAYMENTS_COACHMARK)
    }
    //endregion
}
