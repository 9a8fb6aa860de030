package com.syrino.android.screens3

import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.contexts.MainActivity
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.presenters.App
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.link.DeepLinkManager
import com.syrino.android.presenters.link.DeepLinkResult
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.shell.ShellHarness
import com.syrino.android.stubs.server.BackendStub
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.MainFeedFragment
import com.syrino.android.views.fragments.about.plans.ProductListPopup
import com.syrino.android.views.fragments.onboarding.signin.SignInEmailFragment
import com.syrino.android.views.fragments.payment.ExpiredSubscriptionPopup
import com.syrino.android.views.fragments.payment.PastDuePopup
import com.syrino.android.views.fragments.payment.PaymentConfirmFragment
import com.syrino.android.views.fragments.settings.SettingsAccountFragment
import com.syrino.android.views.fragments.settings.SettingsLeaveFragment
import com.syrino.android.views.fragments.settings.SettingsPurchasesFragment
import com.syrino.android.views.fragments.settings.SettingsRootFragment
import com.syrino.android.views.fragments.settings.StrictPrivacyPopup
import com.syrino.android.views.navigation.FragmentNavigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Settings, payments and app states (issue 20), from the start as a member starts them; billing stays unpaid. */
@RunWith(RobolectricTestRunner::class)
class SettingsPaymentStatesTest
{
    private lateinit var stub: BackendStub

    @After
    fun stopStandIn()
    {
        ShellHarness.awaitCalls()
        if (::stub.isInitialized) stub.stop()
    }

    //region Helpers: the screen as its member sees and touches it
    private fun string(res: Int): String = MBApplication.getContext().getString(res)

    private fun views(view: View): Sequence<View> = sequence {
        if (view.visibility != View.VISIBLE) return@sequence
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }

    private fun allViews() = (listOf(MBApplication.getMainActivity().window.decorView) +
                              ShadowDialog.getShownDialogs().mapNotNull { it.window?.decorView }).asSequence().flatMap { views(it) }

    private fun shows(text: String) = ShellHarness.runUntil { allViews().any { it is TextView && it.text.toString() == text } }

    /** What takes a touch on [view]: the view, or the nearest clickable view holding it. */
    private fun target(view: View): View = if (view.isClickable || view.parent !is View) view else target(view.parent as View)

    /** A touch reaches only an enabled view. */
    private fun tap(view: View) = target(view).let { assertTrue("disabled: " + ShellHarness.describeScreen(), it.isEnabled); it.performClick() }

    private fun tap(text: String) = assertTrue(shows(text)).also { tap(allViews().first { it is TextView && it.text.toString() == text }) }

    private fun tick() = tap(allViews().filterIsInstance<CompoundButton>().last())

    private fun on(screen: Class<*>) = ShellHarness.runUntil { screen.isInstance(FragmentNavigator.getCurrentFragment()) }

    /** Signs in (as on an earlier run), lets [before] change the member on the stand-in, then starts the app. */
    private fun boot(email: String, password: String, before: (String) -> Unit = {}): ActivityController<MainActivity>
    {
        stub = BackendStub.start()
        before(ShellHarness.storeSignIn(email, password))
        return ShellHarness.launch()
    }

    private fun bootAda(before: (String) -> Unit = {}) = boot("ada@example.com", "lathe123", before).also {
        assertTrue(ShellHarness.runUntil { App.isNormalState } && on(MainFeedFragment::class.java))
    }
    //endregion

    //region Disabled buttons enable once their box is ticked
    @Test
    fun aMemberAcceptsTheTermsOnceTheBoxIsTickedAndReachesTheFeed()
    {
        // Ben has not accepted the member terms: the session asks him first.
        boot("ben@example.com", "solder42")
        assertTrue(on(StrictPrivacyPopup::class.java))
        assertTrue(shows(string(R.string.agree_and_continue)))
        val agree = target(allViews().last { it is TextView && it.text.toString() == string(R.string.agree_and_continue) })
        assertFalse(agree.isEnabled)
        // A tap on each link of the terms sentence opens its page; a tap off its links ticks the box.
        val sentence = allViews().last { it.id == R.id.checkbox_text } as TextView
        val network = stub.record("spaces", 1)
        assertEquals(listOf(network["terms_url"].asString, network["privacy_url"].asString), (sentence.text as Spanned).let { text ->
            // What the label's link handling does for a tap on a link.
            text.getSpans(0, text.length, URLSpan::class.java).map { it.onClick(sentence); shadowOf(MBApplication.getMainActivity()).nextStartedActivity?.dataString }
        })
        tap(sentence)
        tap(agree)
        assertTrue(ShellHarness.runUntil { stub.record("members", 2).get("accepted_privacy_policy")?.asBoolean == true })
        assertTrue(ShellHarness.runUntil { !FullScreenContainerDialog.isShowing() } && on(MainFeedFragment::class.java))
    }

    @Test
    fun aMemberDeactivatesTheAccountOnceTheBoxIsTicked()
    {
        boot("ben@example.com", "solder42") { ShellHarness.call("PUT", "me", """{"changes":{"accepted_privacy_policy":true}}""", it) }
        assertTrue(on(MainFeedFragment::class.java))
        SettingsAccountFragment().show()
        tap(string(R.string.deactivate_my_account))
        assertTrue(on(SettingsLeaveFragment::class.java))
        tick()
        tap(string(R.string.deactivate_my_account))
        assertTrue(ShellHarness.runUntil { stub.record("members", 2).has("is_removed") })
        assertTrue(on(SignInEmailFragment::class.java))
    }
    //endregion

    //region Payments
    /** Types into the field that shows [hint]: its own hint, or the label an EditComponent lays over it. */
    private fun type(hint: String, text: String) = allViews().filterIsInstance<EditText>().first { field ->
        field.hint?.toString() == hint || (field.parent as ViewGroup).let { box -> (0 until box.childCount).any { (box.getChildAt(it) as? TextView)?.takeIf { it !is EditText }?.text?.toString() == hint } }
    }.setText(text)

    @Test
    fun aPurchaseIsConfirmedFromThePlanPageWithTheBillingAddressAndACardAndTheStandInDeclinesIt()
    {
        bootAda()
        ContentController.selectSpaceInfo(ShellHarness.fetch { SpaceInfo.fetchFromSpaceId(FragmentNavigator.getCurrentFragment(), 4, it, MNConsumer { }) }).go()
        tap(string(R.string.subscribe))
        // The seed network requires a billing address: its section opens first, on the country the stand-in marks current.
        assertTrue(shows("United States"))
        type(string(R.string.address_line_1_hint), "12 Queen Street West")
        type(string(R.string.address_city_hint), "Toronto")
        type(string(R.string.address_state_hint), "Ontario")
        type(string(R.string.address_zip_hint), "M5V 2T6")
        // The list offers the stand-in's countries.
        tap("United States")
        val application = MBApplication.getContext() as android.app.Application
        assertTrue(ShellHarness.runUntil { shadowOf(application).latestPopupWindow?.isShowing == true })
        val countries = views(shadowOf(application).latestPopupWindow.contentView).filterIsInstance<TextView>()
        assertEquals(listOf("United States", "Canada", "Germany"), countries.map { it.text.toString() }.toList())
        tap(countries.first { it.text.toString() == "Canada" })
        tap(string(R.string.next))
        type(string(R.string.cc_name_hint), "Ada Lovelace")
        type(string(R.string.cc_number_hint), "4242 4242 4242 4242")
        type(string(R.string.cc_cvc_hint), "123")
        type(string(R.string.cc_expiration_hint), "12/30")
        tap(string(R.string.next))
        assertTrue(shows("Ending in 4242"))
        tap(string(R.string.confirm_purchase))
        assertTrue(shows("Payment declined by the billing stand-in"))
        assertTrue(stub.record("members", 1).getAsJsonArray("member_of_ids").none { it.asLong == 4L })
    }

    @Test
    fun aCustomerWithASavedAddressAndCardStartsOnThePriceBreakdown()
    {
        bootAda()
        stub.saveCustomer(1, """{"id":"cus_1","card":{"brand":"visa","last4":"4242","exp_month":12,"exp_year":2030},
            "address_line1":"12 Queen Street West","city":"Toronto","zip_code":"M5V 2T6","country":{"country_code":"CA","country_name":"Canada"}}""")
        ContentController.selectSpaceInfo(ShellHarness.fetch { SpaceInfo.fetchFromSpaceId(FragmentNavigator.getCurrentFragment(), 4, it, MNConsumer { }) }).go()
        tap(string(R.string.subscribe))
        assertTrue(on(PaymentConfirmFragment::class.java))
        // Both forms stay closed, on their saved choice; the price breakdown is open.
        assertTrue(shows("Total: $9.00"))
        assertTrue(shows("Ending in 4242"))
        assertTrue(allViews().none { it is EditText })
    }

    @Test
    fun settingsWarnAPastDueMemberAfterTheReminderIsDismissed()
    {
        // This test's own call marks the member past due on the stand-in (nothing is paid).
        boot("ada@example.com", "lathe123") { ShellHarness.call("PUT", "me", """{"changes":{"past_due":true}}""", it) }
        assertTrue(on(PastDuePopup::class.java))
        // The system re-creates a shown popup (after a rotation, say) through its no-argument constructor.
        assertTrue(MBApplication.getMainActivity().supportFragmentManager.fragmentFactory.instantiate(PastDuePopup::class.java.classLoader!!, PastDuePopup::class.java.name) is PastDuePopup)
        MBApplication.getMainActivity().onBackPressed()
        assertTrue(on(MainFeedFragment::class.java))
        SettingsRootFragment().show()
        assertTrue(shows(string(R.string.past_due_subscription_warning)))
        // The warning box's texts pass the tap to the box, which opens the purchases.
        tap(string(R.string.update_payment_arrow))
        assertTrue(on(SettingsPurchasesFragment::class.java))
    }

    @Test
    fun theExpiredSubscriptionPopupOffersTheCirclesPlanInsideAndBackToTheNetworkEndsTheErrorState()
    {
        // Ada's subscription to the paid circle (4) has lapsed: she is its member with no purchase.
        bootAda { ShellHarness.call("PUT", "me", """{"changes":{"member_of_ids":[1,2,3,4]}}""", it) }
        // Its feed answers 402: payment resolution opens the blocking popup.
        NetworkPresenter.getSpaceFeed(MBApplication.getMainActivity(), 4, MNConsumer { }, MNConsumer { }, 10, null, null, null)
        assertTrue(on(ExpiredSubscriptionPopup::class.java))
        assertEquals(888, App.currentState)
        tap(string(R.string.choose_new_plan))
        // The circle's plan page is offered to the member who owes for it, and leads to the payment screen.
        assertTrue(on(ProductListPopup::class.java))
        assertTrue(FullScreenContainerDialog.isShowing())
        tap(string(R.string.subscribe))
        assertTrue(on(PaymentConfirmFragment::class.java))
        MBApplication.getMainActivity().onBackPressed()
        assertTrue(on(ProductListPopup::class.java))
        MBApplication.getMainActivity().onBackPressed()
        assertTrue(on(ExpiredSubscriptionPopup::class.java))
        tap(string(R.string.back_to_network))
        assertTrue(ShellHarness.runUntil { App.currentState == 100 } && on(MainFeedFragment::class.java))
    }

    @Test
    fun aPlanLinkWithoutAPurchaseReportsItsError()
    {
        bootAda()
        var result: DeepLinkResult? = null
        DeepLinkManager.handleLink("https://syrino.example/spaces/1/app-settings/purchase-summary/bundles/1", false) { result = it }
        assertTrue(ShellHarness.runUntil { result != null })
        assertFalse(result!!.isSuccess())
    }
    //endregion

    @Test
    fun theLocationClientConnectsWhileTheActivityIsStarted()
    {
        val activity = bootAda()
        val client = activity.get().googleApiClient
        activity.pause().stop()
        // The client connects on start (here, with no Play services, it fails once the looper runs).
        activity.restart()
        assertTrue(client.isConnecting)
        activity.stop()
        assertFalse(client.isConnecting || client.isConnected)
    }
}
