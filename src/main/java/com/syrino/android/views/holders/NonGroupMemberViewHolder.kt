/*
 * Renders one search result as a promo card in a paginated RecyclerView and carries out the card's
 * button actions for a space. `bind` builds a `SpaceInfo` from the item and fills the shared
 * `PromoCardModel`, while `updateRightButton` derives the right button's label and whether it can
 * be clicked. A click on the right button picks buy, request invite, open or join from membership,
 * privacy and purchase rules. Network and navigation callbacks change the `SpaceInfo` in place,
 * refresh the button and close the loading dialog. Each flow that returns an `Intent` (card, about
 * popup, payment) ends in `refreshOnPaymentSuccess`.
 */
package com.syrino.android.views.holders

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.extensions.setMargins
import com.syrino.android.models.component.content.PromoCardModel
import com.syrino.android.models.constants.BundlePlanType
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.finance.PriceTileModel
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.models.json.data.SpaceRequestData
import com.syrino.android.models.json.data.finance.BundleData
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.PaymentController
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.views.adapters.PaginatedRecyclerViewAdapter
import com.syrino.android.views.component.content.PromoCardComponent
import com.syrino.android.views.dialogs.LoadingDialog
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.ui.SpinnerView
import com.syrino.android.views.utils.DialogUtil

import timber.log.Timber

/**
 * `adapter` is kept only so a successful payment can rebind every row, and `removeTopMargin` is
 * used once, in `init`.
 */
class NonGroupMemberViewHolder @JvmOverloads constructor(view: View, private val adapter: RecyclerView.Adapter<*>, removeTopMargin: Boolean = false) : PaginatedRecyclerViewAdapter.ViewHolder(view)
{
    /**
     * One model and component live for the whole life of the holder and are reused by every
     * `bind`, so each bind must overwrite or clear every field a previous item set.
     */
    private val promoCardModel = PromoCardModel()
    private val promoCardComponent = PromoCardComponent(promoCardModel)

    private val spinnerView: SpinnerView
    private val contentLayout: LinearLayout

    init
    {
        spinnerView = view.findViewById(R.id.progress_bar)
        contentLayout = view.findViewById(R.id.promo_card_component)
        promoCardComponent.attachRootView(contentLayout, LayoutInflater.from(view.context))

        contentLayout.setMargins(top = if (removeTopMargin) 0 else null)
    }

    /**
     * The paginated adapter's base holder gets its loading and content views from these two
     * overrides.
     */
    override fun getLoadingView() = spinnerView

    override fun getContentView() = contentLayout

    fun bind(item: SearchResultData)
    {
        val info = SpaceInfo(item)

        // A price tile is shown only for a paid space that has a suggested plan, and only when the
        // community allows digital purchases. In every other case the price is removed, because a
        // recycled holder would otherwise keep the last item's price.
        if (info.isPaid && info.hasSuggestedPlan() && Community.intermediate(true).canPurchaseDigitalPlans())
        {
            val priceTileModel = PriceTileModel.createFromSpace(info).apply {
                setStartingAtTextHorizontalAlignment(2)
                setPriceAmountHorizontalAlignment(2)
                setBottomLabelHorizontalAlignment(2)
            }

            promoCardModel.setPrice(priceTileModel)
        }
        else
            promoCardModel.removePrice()

        promoCardModel.apply {
            setAvatarUrl(info.avatarUrl)
            setTitle(info.spaceTitle)
            setSubtitle(info.spaceSubTitle)
            setBadge(BadgeModel.createPrivacyBadge(info, false))
            setStyle(2)
            setThemeContext(info.theme)
            setLeftButtonText(getString(R.string.more_details))
            // These listeners capture this bind's `SpaceInfo`, so a later bind replaces them and
            // clicks never act on a stale item.
            setLeftButtonClickListener { showGroupInfo(info) }
            setRightButtonClickListener(createRightButtonListener(info))
            setOnClickHandler { onCardClick(info) }
        }

        // The button is set after the other fields, and `markDirty` on the component's model comes
        // once at the end so all setters are applied together.
        updateRightButton(info)
        promoCardComponent.model.markDirty()
    }

    private fun onCardClick(space: SpaceInfo)
    {
        Timber.d("Card Click Event")

        // The space opens with a spinner. When it closes, its result `Intent` is checked for a
        // payment success.
        ContentController.selectSpaceId(space.spaceId)
            .withDismissListener { intent -> onSpaceDismissed(intent) }
            .withSpinner(true)
            .withErrorHandler { e -> showNavigationError(e) }
            .go()
    }

    private fun onSpaceDismissed(intent: Intent)
    {
        refreshOnPaymentSuccess(intent)
    }

    private fun showNavigationError(error: CommandError)
    {
        Timber.d(error)
        DialogUtil.showError(error)
    }

    private fun createRightButtonListener(info: SpaceInfo) = MNConsumer<PromoCardModel> { model -> onRightButtonClick(info, model) }

    /**
     * Callbacks, not this method, close the loading dialog. For example, an invite request closes
     * it in both `onInviteRequestSent` and `onInviteRequestFailed`.
     */
    private fun onRightButtonClick(info: SpaceInfo, model: PromoCardModel)
    {
        LoadingDialog.showDark()
        // A non-member of a non-public space either buys (paid) or requests an invite. A member
        // opens the space, and a public non-member joins.
        if (!info.isMember && !info.isPublic)
        {
            when
            {
                info.isPaid ->
                {
                    LoadingDialog.showDark()

                    val community = Community.intermediate(true)
                    // For a paid space, one of three paths is taken. Without purchase rights the
                    // About view opens. With several bundle types the about popup opens scrolled
                    // to the bottom so the user can pick a plan. Otherwise the suggested plan's
                    // single bundle is fetched and payment starts.
                    when
                    {
                        // Plans can't be purchased in the app, so show the About view instead
                        !community.canPurchaseDigitalPlans() ->
                            showGroupInfo(info)

                        info.isSuggestedPlanBundleTypeMultiple ->
                            ContentController.selectSpaceInfoForAboutPopup(info)
                                .withScrolledToBottom(true)
                                .withDismissListener { intent -> onAboutDismissed(intent) }
                                .withSuccessHandler { LoadingDialog.close() }
                                .withErrorHandler { e -> showAboutError(e) }
                                .go()
                        else -> NetworkPresenter.getBundle(FragmentNavigator.getCurrentFragment(),
                                                           info.suggestedPlan.bundleId,
                                                           { bundle -> startPayment(bundle) },
                                                           { e -> showBundleError(e) })
                    }
                }
                else ->
                    NetworkPresenter.requestInviteForSpace(FragmentNavigator.getCurrentFragment(),
                                                           info.spaceId, { response -> onInviteRequestSent(info, model, response) },
                                                           { e -> onInviteRequestFailed(info, e) })
            }
        }
        else
        {
            when
            {
                // The first check holds only if the space is not public, or the viewer is already
                // a member. Here a member opens the space, and a public non-member joins.
                info.isMember -> ContentController.selectSpaceId(info.spaceId)
                    .withSpinner(true)
                    .withLoggingErrorHandler()
                    .go()
                else -> joinSpace(info, model)
            }
        }
    }

    private fun onAboutDismissed(intent: Intent)
    {
        refreshOnPaymentSuccess(intent)
    }

    private fun showAboutError(error: CommandError)
    {
        LoadingDialog.close()
        DialogUtil.showError(error)
    }

    private fun startPayment(bundle: BundleData)
    {
        // The bundle's default plan is paid for. The first callback closes the loading dialog, and
        // the second receives the flow's result `Intent`.
        PaymentController.beginPaymentFlow(bundle, bundle.defaultPlan,
                                           { LoadingDialog.close() },
                                           { result -> onPaymentDismissed(result) })
    }

    private fun onPaymentDismissed(result: Intent)
    {
        refreshOnPaymentSuccess(result)
    }

    private fun showBundleError(commandError: CommandError)
    {
        LoadingDialog.close()
        DialogUtil.showError(commandError)
    }

    private fun onInviteRequestSent(space: SpaceInfo, model: PromoCardModel, response: SpaceRequestData)
    {
        LoadingDialog.close()
        // Setting the flag on this `SpaceInfo` lets `updateRightButton` show the disabled "request
        // sent" state without a refetch. The next `bind` builds a fresh `SpaceInfo` from the
        // search item.
        space.setHasPendingInviteRequest(true)

        updateRightButton(space)
        model.markDirty()
    }

    private fun onInviteRequestFailed(space: SpaceInfo, error: CommandError)
    {
        LoadingDialog.close()
        DialogUtil.showError(error)
        // `%d` takes the space id and `%s` takes the error message.
        Timber.e("Request Access Failed for Space: %d because %s", space.spaceId, error.message)
    }

    /**
     * After a pending invite request the button is locked. Otherwise it is made clickable again,
     * which matters because a recycled model may still be locked from another item.
     */
    private fun updateRightButton(info: SpaceInfo)
    {
        if (info.hasPendingInviteRequest())
        {
            promoCardModel.apply {
                setRightButtonClickable(false)
                setRightButtonText(getString(R.string.request_sent))
                markDirty()
            }
        }
        else
        {
            promoCardModel.setRightButtonClickable(true)

            // Any privacy value other than `"paid"` or `"public"` falls to "request access". A
            // paid space with no suggested plan gets empty text but stays clickable.
            val buttonText = when (info.privacy)
            {
                "paid" ->
                {
                    when
                    {
                        info.hasSuggestedPlan() ->
                        {
                            val suggestedPlan = info.getSuggestedPlan()
                            val bundleType = info.suggestedPlanBundlePlanType
                            val community = Community.intermediate(true)
                            when
                            {
                                // Example: on a paid space whose suggested plan is free, with
                                // purchases not allowed, the "how to purchase" template is filled
                                // with "access". A plan that isn't free gets "buy".
                                !community.canPurchaseDigitalPlans() ->
                                {
                                    val purchaseType = when
                                    {
                                        suggestedPlan.isFree -> getString(R.string.access)
                                        else -> getString(R.string.buy)
                                    }

                                    getStringTemplate(R.string.how_to_purchase_template, purchaseType)
                                }

                                // Order matters: the free trial is checked before the bundle
                                // types, so a `"month_year"` plan that has a trial shows "try
                                // free", not "choose plan".
                                suggestedPlan.hasFreeTrial() -> getString(R.string.try_free)

                                "month_year" == bundleType ||
                                        info.isSuggestedPlanBundleTypeMultiple ->
                                    getString(R.string.choose_plan)

                                // Interval bundle types get "subscribe", and every remaining type
                                // gets "buy".
                                BundlePlanType.isInterval(bundleType) -> getString(R.string.subscribe)
                                else -> getString(R.string.buy)
                            }
                        }
                        else -> ""
                    }
                }
                "public" ->
                    when
                    {
                        info.isCourse -> getString(R.string.start)
                        else -> getString(R.string.join)
                    }
                else -> getString(R.string.request_access)
            }

            promoCardModel.apply {
                setRightButtonText(buttonText)
                markDirty()
            }
        }
    }

    private fun joinSpace(space: SpaceInfo, model: PromoCardModel)
    {
        val onSuccess = MNAction { onJoinSuccess(space, model) }
        // Only the error path closes the loading dialog. The success path ends in `onJoinSuccess`,
        // which opens the space with its own spinner.
        val onError = MNConsumer<CommandError> { Timber.w(it); LoadingDialog.close() }

        when
        {
            // Courses and circles join through separate calls, but both share these success and
            // error callbacks.
            space.isCourse -> NetworkPresenter.joinCourse(FragmentNavigator.getCurrentFragment(),
                                                          space.spaceId, { onSuccess.run() }, onError)
            else -> NetworkPresenter.joinCircle(FragmentNavigator.getCurrentFragment(),
                                                space.spaceId, { onSuccess.run() }, onError)
        }
    }

    private fun onJoinSuccess(space: SpaceInfo, model: PromoCardModel)
    {
        Timber.d("Join Group Success")
        space.setIsMember(true)
        // The member count is raised by one locally, so 12 members becomes 13 with no reload.
        space.setMemberCount(space.memberCount + 1)

        // With `isMember` now true, the button text still comes from privacy. A public space keeps
        // "join" or "start", and the next tap takes the member branch, which opens the space.
        updateRightButton(space)
        model.markDirty()

        ContentController.selectSpaceId(space.spaceId)
            .withSpinner(true)
            .withLoggingErrorHandler()
            .go()
    }

    private fun showGroupInfo(info: SpaceInfo)
    {
        // `withSuccessHandler` closes the dialog once the popup opens, and `showGroupInfoError`
        // closes it if the popup fails.
        LoadingDialog.showDark()
        Timber.d("Showing Group Info...")

        ContentController.selectSpaceInfoForAboutPopup(info)
            .withDismissListener { intent -> onGroupInfoDismissed(intent) }
            .withSuccessHandler { LoadingDialog.close() }
            .withErrorHandler { e -> showGroupInfoError(e) }
            .go()
    }

    private fun onGroupInfoDismissed(intent: Intent)
    {
        // The dialog is closed again on dismiss, which covers the paid path that shows it twice
        // before reaching here.
        LoadingDialog.close()
        refreshOnPaymentSuccess(intent)
    }

    private fun showGroupInfoError(commandError: CommandError)
    {
        LoadingDialog.close()
        DialogUtil.showError(commandError)
    }

    private fun refreshOnPaymentSuccess(intent: Intent)
    {
        Timber.d("Space or Plan Info dismissed")
        // Only a `true` value under `"Key::payment_success"` triggers a refresh, and a missing
        // extra counts as `false`. `notifyDataSetChanged` then rebinds every visible row, so each
        // card rebuilds its price and button from its search item.
        if (intent.getBooleanExtra("Key::payment_success", false))
        {
            Timber.d("Got payment success, re-rendering adapter")
            adapter.notifyDataSetChanged()
        }
    }
}
