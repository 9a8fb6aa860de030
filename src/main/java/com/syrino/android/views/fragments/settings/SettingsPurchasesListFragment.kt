/*
 * Shows one payment category as a paged list, chosen by the int argument "type" that the factory
 * methods attach. As an InfiniteLoadingProvider, loadMore requests page currentPage for that
 * category. It maps the result to SettingsPurchase items, records whether more pages remain, and
 * hands the list to onSuccess. onLoadSuccess then advances the page and appends to the adapter,
 * while onLoadFailed shows the error. The adapter is built in onCreate and the loading holder and
 * layout manager in onSetupContainer, before onSetupComponents puts them into the recycler.
 */
package com.syrino.android.views.fragments.settings

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.syrino.android.R
import com.syrino.android.models.component.generic.RecyclerModel
import com.syrino.android.models.data.SettingsPurchase
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.json.data.finance.PurchasedBundleTinyData
import com.syrino.android.models.json.data.finance.SubscriptionData
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.providers.InfiniteLoadingProvider
import com.syrino.android.views.adapters.LoadingViewHolder
import com.syrino.android.views.adapters.SettingsPurchaseListItemAdapter
import com.syrino.android.views.component.generic.RecyclerComponent
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.utils.DialogUtil
import com.syrino.android.views.utils.ViewHelper
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@PopupNavigation
class SettingsPurchasesListFragment : BaseSettingsFragment<SettingsPurchasesListFragment>(),
    InfiniteLoadingProvider<ArrayList<SettingsPurchase>> {
    /**
     * Each factory builds a fresh fragment and stores its Target constant under "type", the key
     * that target reads back.
     */
    companion object {
        fun forUpcomingCharges(): SettingsPurchasesListFragment {
            val fragment = SettingsPurchasesListFragment()

            HackUtil.attachFragmentArg(fragment, "type", Target.UPCOMING_CHARGES)

            return fragment
        }

        fun forActiveSubscriptions(): SettingsPurchasesListFragment {
            val fragment = SettingsPurchasesListFragment()

            HackUtil.attachFragmentArg(fragment, "type", Target.ACTIVE_SUBSCRIPTIONS)

            return fragment
        }

        fun forOneTimePurchases(): SettingsPurchasesListFragment {
            val fragment = SettingsPurchasesListFragment()

            HackUtil.attachFragmentArg(fragment, "type", Target.ONE_TIME_PURCHASES)

            return fragment
        }

        fun forFreePurchases(): SettingsPurchasesListFragment {
            val fragment = SettingsPurchasesListFragment()

            HackUtil.attachFragmentArg(fragment, "type", Target.FREE_PURCHASES)

            return fragment
        }
    }

    /**
     * With SOURCE retention, this annotation only marks which int values are meant; nothing checks
     * it at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    private annotation class Target {
        companion object {
            const val UPCOMING_CHARGES = 0
            const val ACTIVE_SUBSCRIPTIONS = 1
            const val ONE_TIME_PURCHASES = 2
            const val FREE_PURCHASES = 3
        }
    }

    @Target
    val target: Int by lazy { getArgumentSafe("type", 0) }

    private lateinit var loadingViewHolder: LoadingViewHolder
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: SettingsPurchaseListItemAdapter
    /**
     * Built at construction, unlike the lateinit fields, so it is ready whenever onSetupComponents
     * runs.
     */
    private val recyclerComponent = RecyclerComponent(RecyclerModel())

    /**
     * Pages start at 1. The page only advances in onLoadSuccess, so a failed load asks for the
     * same page again.
     */
    private var currentPage = 1
    /**
     * Starts true so the first page can be requested. Each response then overwrites it.
     */
    private var hasMore = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created with this fragment before onSetupComponents hands it to the recycler.
        adapter = SettingsPurchaseListItemAdapter(this)
    }

    override fun onSetupContainer() {
        super.onSetupContainer()

        // Built here, where viewContext is used; getViewHolder returns this holder.
        loadingViewHolder = LoadingViewHolder(viewContext)
            .setSpinnerColor(1)
            .setSpinnerSize(24)

        layoutManager = LinearLayoutManager(viewContext)

        // Only the bottom margin is given, 20dp.
        withBodyMargins(null, null, null, ViewHelper.getDimen(R.dimen.pixel_20dp))
    }

    override fun onSetupComponents() {
        super.onSetupComponents()

        setTitle(title)

        addBodyComponent(
            recyclerComponent.setAdapter(adapter).setLayoutManager(layoutManager)
        )
    }

    /**
     * A negative direction checks whether the list can scroll toward its top; 1 checks toward its
     * bottom.
     */
    override fun canScrollUp() = recyclerComponent.recycler.canScrollVertically(-1)

    override fun canScrollDown() = recyclerComponent.recycler.canScrollVertically(1)

    override fun canBodyScroll() = true

    /**
     * Left empty because the body is the recycler, filled through the load callbacks rather than
     * by rendering.
     */
    override fun onRender() {
    }

    // Qualified so the resource helper is used instead of Fragment.getString
    private val title: String get() {
        // Unknown values fall to upcoming charges, matching the else branch in loadMore.
        return when (target) {
            Target.ACTIVE_SUBSCRIPTIONS -> com.syrino.android.extensions.getString(R.string.active_subscriptions)
            Target.ONE_TIME_PURCHASES -> com.syrino.android.extensions.getString(R.string.one_time_purchases)
            Target.FREE_PURCHASES -> com.syrino.android.extensions.getString(R.string.free)

            else -> com.syrino.android.extensions.getString(R.string.upcoming_charges)
        }
    }

    override fun loadMore(
        onSuccess: MNConsumer<ArrayList<SettingsPurchase>>,
        onFailure: MNConsumer<CommandError>
    ) {
        // Each branch requests currentPage of its category. The else branch covers
        // UPCOMING_CHARGES and any unrecognised value.
        when (target) {
            Target.ACTIVE_SUBSCRIPTIONS -> NetworkPresenter.getSubscriptions(
                this, currentPage,
                { subscriptions ->
                    handleSubscriptions(onSuccess, subscriptions)
                },
                { error ->
                    onSubscriptionsError(onFailure, error)
                }
            )
            Target.ONE_TIME_PURCHASES -> NetworkPresenter.getPurchases(
                this, currentPage,
                { purchases ->
                    handlePurchases(onSuccess, purchases)
                },
                { error ->
                    onPurchasesError(onFailure, error)
                }
            )
            Target.FREE_PURCHASES -> NetworkPresenter.getFree(
                this, currentPage,
                { freePurchases ->
                    handleFreePurchases(onSuccess, freePurchases)
                },
                { error ->
                    onFreePurchasesError(onFailure, error)
                }
            )
            else -> NetworkPresenter.getUpcomingCharges(
                this, currentPage,
                { upcomingCharges ->
                    handleUpcomingCharges(onSuccess, upcomingCharges)
                },
                { error ->
                    onUpcomingChargesError(onFailure, error)
                }
            )
        }
    }

    private fun handleSubscriptions(
        onSuccess: MNConsumer<ArrayList<SettingsPurchase>>,
        subscriptions: ListData<PurchasedBundleTinyData>
    ) {
        // totalCountAfter counts the entries left after this page. For example, 0 makes hasMore
        // false, so no further page is requested.
        hasMore = subscriptions.totalCountAfter > 0

        // Wrapped in an ArrayList because the provider is typed on ArrayList<SettingsPurchase>.
        onSuccess.accept(ArrayList(subscriptions.items.map { SettingsPurchase(it) }))
    }

    private fun onSubscriptionsError(
        onFailure: MNConsumer<CommandError>,
        error: CommandError
    ) {
        // The error is passed on unchanged; onLoadFailed shows it.
        onFailure.accept(error)
    }

    private fun handlePurchases(
        onSuccess: MNConsumer<ArrayList<SettingsPurchase>>,
        purchases: ListData<PurchasedBundleTinyData>
    ) {
        hasMore = purchases.totalCountAfter > 0

        onSuccess.accept(ArrayList(purchases.items.map { SettingsPurchase(it) }))
    }

    private fun onPurchasesError(
        onFailure: MNConsumer<CommandError>,
        error: CommandError
    ) {
        onFailure.accept(error)
    }

    private fun handleFreePurchases(
        onSuccess: MNConsumer<ArrayList<SettingsPurchase>>,
        freePurchases: ListData<PurchasedBundleTinyData>
    ) {
        hasMore = freePurchases.totalCountAfter > 0

        onSuccess.accept(ArrayList(freePurchases.items.map { SettingsPurchase(it) }))
    }

    private fun onFreePurchasesError(
        onFailure: MNConsumer<CommandError>,
        error: CommandError
    ) {
        onFailure.accept(error)
    }

    private fun handleUpcomingCharges(
        onSuccess: MNConsumer<ArrayList<SettingsPurchase>>,
        upcomingCharges: ListData<SubscriptionData>
    ) {
        // Upcoming charges arrive as SubscriptionData rather than PurchasedBundleTinyData, so a
        // different SettingsPurchase constructor is used.
        hasMore = upcomingCharges.totalCountAfter > 0

        onSuccess.accept(ArrayList(upcomingCharges.items.map { SettingsPurchase(it) }))
    }

    private fun onUpcomingChargesError(
        onFailure: MNConsumer<CommandError>,
        error: CommandError
    ) {
        onFailure.accept(error)
    }

    override fun hasMore() = hasMore

    override fun onLoadSuccess(result: ArrayList<SettingsPurchase>) {
        // The page advances before the items are appended. After page 1 loads, the next loadMore
        // asks for page 2.
        currentPage++

        adapter.items.addAll(result)

        // The whole data set is notified rather than only the inserted range.
        adapter.notifyDataSetChanged()
    }

    override fun onLoadFailed(failure: CommandError) {
        // Only shows the error. currentPage and hasMore are left as they were.
        DialogUtil.showError(failure)
    }

    /**
     * Returns the spinner holder built in onSetupContainer; being lateinit, it throws if requested
     * before that step.
     */
    override fun getViewHolder() = loadingViewHolder
}
