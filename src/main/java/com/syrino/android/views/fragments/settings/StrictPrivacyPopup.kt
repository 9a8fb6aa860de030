/*
 * Shows a full-screen popup that makes the user accept privacy terms, in either onboarding or
 * session mode, chosen through create(). The agree button starts disabled and follows the checkbox
 * state. On agree, onboarding mode marks acceptance on the onboarding credentials at once. Session
 * mode accepts the policies on the current user and commits them, then dismisses on success or
 * restores the button on failure. The actionPending flag makes agree, checkbox changes and the
 * "different email" sign-out ignore input while a request is in flight. Each path that finishes
 * normally sets a return intent with "Key::accepted_tos" before dismissing.
 */
package com.syrino.android.views.fragments.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.generic.CheckBoxModel
import com.syrino.android.models.component.generic.ShotgunTitleModel
import com.syrino.android.models.component.headers.FixedTitleHeaderModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.User
import com.syrino.android.presenters.App
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.CheckBoxComponent
import com.syrino.android.views.component.generic.DividerComponent
import com.syrino.android.views.component.generic.ShotgunTitleComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.headers.FixedTitleHeaderComponent
import com.syrino.android.views.dialogs.MBDialog
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.fragments.onboarding.Onboarding
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.populators.TopBarPopulator
import com.syrino.android.views.utils.DialogUtil
import java.io.Serializable
import java.util.LinkedHashMap
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import timber.log.Timber

@PopupNavigation
class StrictPrivacyPopup : FullComponentFragment() {

    /**
     * Source-only marker for the Int passed to create(); toDebugString returns "Invalid" for any
     * value other than the two constants.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class Type {
        companion object {
            const val ONBOARDING = 0x01
            const val SESSION = 0x02

            fun toDebugString(type: Int): String = when (type) {
                ONBOARDING -> "Onboarding"
                SESSION -> "Session"
                else -> "Invalid"
            }
        }
    }

    /**
     * Lazy because create() sets arguments after construction, so an eager read would find none; a
     * missing "type" falls back to SESSION.
     */
    private val type: Int by lazy {
        getArgumentSafe<Int>("type", Type.SESSION)
    }
    private val headerModel = FixedTitleHeaderModel.newInstance(this)
    private val headerComponent = FixedTitleHeaderComponent(headerModel)
    /**
     * Set when agree or sign-out starts and cleared in their callbacks; while true, clicks and
     * checkbox changes do nothing.
     */
    private var actionPending = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        Timber.d("Popup Launched As Type: ${Type.toDebugString(type)}")
        // Only the onboarding type may navigate.
        setCanNavigate(type == Type.ONBOARDING)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onSetupComponents() {
        headerComponent.setStyle(401).toggleShadow(false)

        // Session mode drops the header's left button so the terms cannot be skipped; the model is
        // changed before TopBarPopulator fills the header.
        if (type != Type.ONBOARDING) headerModel.removeLeftButton()
        TopBarPopulator.populate(headerComponent, this)

        // When Onboarding.currentFlow is 13, the community title block is skipped; the same value
        // makes isHost() true.
        if (Onboarding.currentFlow != 13) {
            addBodyComponent(ShotgunTitleComponent(ShotgunTitleModel()
                                                       .setAvatarUrl(Community.intermediate(true)
                                                                         .avatarUrl)
                                                       .setTitleText(Community.intermediate(true)
                                                                         .name)))
        }

        addBodyComponent(
            DividerComponent.spaceDivider20dp(),
            TextComponent.create(R.string.tos_agree_to_continue, 3211552))
        addBodyComponent(DividerComponent.spaceDivider20dp())

        // The terms text depends on isHost(), and the colour style is 2 when an intermediate
        // community exists, otherwise 1.
        val checkboxComponent =
            CheckBoxComponent(CheckBoxModel().setSupportHyperlinks(true)
                                  .setTextAsHtml(Community.intermediate(true)
                                                     .buildLongTermsText(isHost()),
                                                 true)).setStyle(0)
                .setColorStyle(if (Community.hasIntermediate()) 2 else 1)
                .setTextStyleDisabled(true)
        addBodyComponent(checkboxComponent)

        addBodyComponent(DividerComponent.spaceDivider40dp())

        // Starts disabled, so agreeing requires ticking the checkbox first; the handler receives
        // the checkbox so a failure can restore the right enabled state.
        val agreeButtonComponent =
            ButtonComponent(ButtonModel().setTitle(R.string.agree_and_continue)
                                .markDisabled()
                                .setOnClickHandler { onAgreeClicked(
                                    checkboxComponent,
                                    it) }).setStyle(
                if (Community.hasIntermediate()) 103 else 100)
        addBodyComponent(agreeButtonComponent)

        // Registered after the agree button exists because the handler needs a reference to it.
        checkboxComponent.model.setOnClickHandler { onCheckChanged(
            agreeButtonComponent,
            checkboxComponent,
            it) }

        // Only session mode offers signing out to use another email; onboarding has its own
        // navigation.
        if (type == Type.SESSION) {
            addBodyComponent(
                ButtonComponent.create(R.string.use_a_different_email,
                                       ButtonStyle.TEXT_GREY_4).also {
                    it.model.setOnClickHandler { onDifferentEmailClicked(it) }
                })
        }

        // The first two body margins are set to 20dp and the other two are left null.
        withBodyMargins(getDp(R.dimen.pixel_20dp), getDp(R.dimen.pixel_20dp), null, null)
    }

    /**
     * Example: in ONBOARDING mode with flow not 13, the result is false even for a host user; in
     * SESSION mode it follows User.current().isHost.
     */
    private fun isHost(): Boolean {
        return Onboarding.currentFlow == 13 || (type == Type.SESSION && User.current()
            .isHost)
    }

    private fun onAgreeClicked(checkboxComponent: CheckBoxComponent, model: ButtonModel) {
        if (actionPending) return
        model.markBusy()
        actionPending = true
        when (type) {
            Type.ONBOARDING -> {
                // Onboarding needs no network call; actionPending is not cleared here because the
                // popup is being dismissed.
                Onboarding.getUserCredentials().privacyTermsAccepted = true
                FragmentNavigator.setReturnIntent(Intent().putExtra("Key::accepted_tos", true))
                FullScreenContainerDialog.dismissIfShowing()
            }
            Type.SESSION -> {
                // Hosts accept the host policy in addition to the member policy, which every user
                // accepts.
                if (User.current().isHost) {
                    User.current().acceptHostPrivacyPolicy()
                }
                User.current().acceptMemberPrivacyPolicy()
                // Both policy changes are sent in one commit; the callbacks run with this popup as
                // owner.
                User.current()
                    .commitChanges(this,
                                   { onAcceptSucceeded(model) },
                                   { onAcceptFailed(model, checkboxComponent, it) })
            }
        }
    }

    private fun onAcceptSucceeded(model: ButtonModel) {
        model.markIdle()
        actionPending = false
        // Sets the same return extra as onboarding, so the caller sees acceptance the same way in
        // both modes.
        FragmentNavigator.setReturnIntent(Intent().putExtra("Key::accepted_tos", true))
        setCanNavigate(true) // Session type disables nav in onCreate.
        FullScreenContainerDialog.dismissIfShowing()
    }

    private fun onAcceptFailed(model: ButtonModel, checkbox: CheckBoxComponent, error: CommandError) {
        // Checkbox changes were ignored while pending, so the enabled state is re-read from the
        // checkbox instead of assumed.
        model.markEnabled(checkbox.model.isChecked)
        model.markIdle()
        actionPending = false
        DialogUtil.showError(error)
    }

    private fun onCheckChanged(
        agreeComponent: ButtonComponent,
        checkboxComponent: CheckBoxComponent,
        it: CheckBoxModel,
    ) {
        if (actionPending) return
        // The agree button simply mirrors the checkbox's current checked state.
        agreeComponent.model.markEnabled(checkboxComponent.model.isChecked)
    }

    private fun onDifferentEmailClicked(model: ButtonModel) {
        if (actionPending) return
        model.markBusy()
        actionPending = true
        // Signs the user out with this popup as owner; the result decides whether the dialog
        // closes.
        App.signOut(this) { onSignOutFinished(model, it) }
    }

    private fun onSignOutFinished(model: ButtonModel, result: Boolean) {
        model.markIdle()
        actionPending = false
        // Only a successful sign-out closes the popup. Dismissal is enabled first, and
        // containerHost must be an MBDialog or the cast throws.
        if (result) {
            (containerHost as MBDialog).enableDismiss(true)
            (containerHost as MBDialog).dismiss()
        }
    }

    companion object {
        @JvmStatic
        fun create(@Type type: Int): StrictPrivacyPopup {
            // Hides the keyboard as soon as the popup is created.
            AppUtil.hideKeyboard()
            val fragment = StrictPrivacyPopup()
            // Reuses any existing arguments; for a new fragment it starts from an empty Bundle.
            val arguments = fragment.arguments ?: Bundle()
            val map = LinkedHashMap<String, Any>()
            map["type"] = type
            for ((key, value) in map) {
                // Each entry is stored as Serializable; the Int type is boxed and satisfies that
                // cast.
                arguments.putSerializable(key, value as Serializable)
            }
            fragment.arguments = arguments
            return fragment
        }
    }
}
