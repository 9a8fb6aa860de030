/*
 * Builds a settings screen from a title header and a column of body rows added by helper methods.
 * onSetupComponents sets the body margins through onSetupContainer and then attaches the title
 * header. Subclasses call it first and then call setTitle and the add helpers, so rows appear
 * below the title in the order they are added. Most add helpers build a model, wire its click
 * handler and pass the component to addBodyComponent before returning it. Rows that start work
 * mark their model busy and go idle only when the given callback answers.
 */
package com.syrino.android.views.fragments.settings

import android.widget.EditText
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.generic.CheckBoxModel
import com.syrino.android.models.component.generic.ContainerModel
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.component.settings.SettingsButtonModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.User
import com.syrino.android.models.json.data.finance.SubscriptionData
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.PaymentController
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.utils.PaymentUtils
import com.syrino.android.views.component.generic.BulletTextComponent
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.CheckBoxComponent
import com.syrino.android.views.component.generic.ContainerComponent
import com.syrino.android.views.component.generic.DividerComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.component.settings.SettingsButtonComponent
import com.syrino.android.views.fragments.component.FullComponentFragment

/**
 * A settings screen: a title and a column of rows (buttons, texts, warnings), built with the add...
 * helpers in onSetupComponents. T is the screen's own type.
 */
abstract class BaseSettingsFragment<T : BaseSettingsFragment<T>> : FullComponentFragment()
{
    /**
     * Created on first use, which is either the header attach in onSetupComponents or an earlier
     * setTitle call. Both share this one model, so a title set later changes the same model the
     * header shows.
     */
    private val titleModel: TitleModel by lazy { TitleModel.createFor(this) }

    override fun onSetupComponents()
    {
        // onSetupContainer runs before the title header is attached, so whatever an override sets
        // up there comes ahead of the header and of every row.
        onSetupContainer()
        TitleComponent(titleModel).attachToFragment(this)
    }

    /** The container's margins and the screen's own parts, before the rows. */
    open fun onSetupContainer()
    {
        // pixel_20dp is read as a pixel size for the current density. The first and third margins
        // get it, and the other two are passed as null.
        val margin = resources.getDimensionPixelSize(R.dimen.pixel_20dp)
        withBodyMargins(margin, null, margin, null)
    }

    /** Takes the rows away, to draw them again. */
    fun reset() = clearBodyComponents()

    //region Title
    fun setTitle(@StringRes title: Int) = setTitle(title.getString())

    fun setTitle(title: String)
    {
        // markDirty flags the shared title model so the header shows the new text.
        titleModel.setTitle(title).markDirty()
    }
    //endregion

    //region Rows
    fun addButton(@StringRes title: Int, handler: MNConsumer<SettingsButtonModel>): SettingsButtonComponent =
        addButton(title.getString(), null, null, handler)

    fun addButton(title: String, avatarSourceUris: List<String>, handler: MNConsumer<SettingsButtonModel>): SettingsButtonComponent =
        addButton(title, avatarSourceUris, null, handler)

    /**
     * Every addButton overload ends here. A null avatar list leaves the model's avatars unset, and
     * a null badge keeps the model's own badge, so a plain row is just a label and a handler.
     */
    fun addButton(title: String, avatarSourceUris: List<String>? = null, badge: BadgeModel? = null,
                  handler: MNConsumer<SettingsButtonModel>): SettingsButtonComponent
    {
        val model = SettingsButtonModel()
        model.label = title
        avatarSourceUris?.let { model.setAvatars(it) }
        if (badge != null) model.badge = badge
        model.setOnClickHandler(handler)
        // The row joins the body at call time, so rows show in the order the add methods run.
        return SettingsButtonComponent(model).also { addBodyComponent(it) }
    }

    /** A row that acts on the network (its template takes the network's name). */
    fun addActionButton(@StringRes titleTemplate: Int, handler: MNConsumer<SettingsButtonModel>): SettingsButtonComponent =
        addButton(titleTemplate.getStringTemplate(Community.current().name), null, null, handler)

    /**
     * A row showing a value that is changed in place: the new value goes to [onSubmit], which
     * answers whether it was taken (the row then shows it).
     */
    fun addEditDropdown(@StringRes title: Int, @StringRes hint: Int, value: String,
                        onSubmit: MNBiConsumer<String, MNConsumer<Boolean>?>): SettingsButtonComponent
    {
        // Kept outside the click handler so it lasts between taps. It prefills the edit field and
        // forms the second label line, and only a value that onSubmit accepts replaces it.
        var current = value
        // The no-op handler is replaced below. The label puts the title and the value on two
        // lines: title "Name" and value "Ann" give "Name\nAnn".
        val row = addButton(title.getString() + "\n" + current, null, null, MNConsumer { })
        // Two lines fit that title-and-value label.
        row.model.labelMaxLines = 2
        row.model.setOnClickHandler { model ->
            val field = EditText(viewContext).apply { setHint(hint); setText(current) }
            AlertDialog.Builder(viewContext)
                .setTitle(title)
                .setView(field)
                .setPositiveButton(R.string.okay) { _, _ ->
                    val newValue = field.text.toString().trim()
                    // The entered text is trimmed first, so " Bob " is sent as "Bob". The row
                    // stays busy until onSubmit answers.
                    model.markBusy()
                    onSubmit.accept(newValue, MNConsumer { taken ->
                        model.markIdle()
                        // On false the label and current stay as they were, so the next dialog
                        // again shows the old value.
                        if (taken)
                        {
                            current = newValue
                            model.label = title.getString() + "\n" + current
                            model.markDirty()
                        }
                    })
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
        return row
    }

    /**
     * Section headers use a fixed style value that setPriceSummary and
     * addTitledWarningBoxWithButton also use for their headings.
     */
    fun addSection(@StringRes title: Int): TextComponent = addText(title.getString(), 2162720)

    @JvmOverloads
    fun addText(text: String, style: Int = 3211264): TextComponent = TextComponent.create(text, style).also { addBodyComponent(it) }

    fun addSpacer(): DividerComponent = DividerComponent.spaceDivider20dp().also { addBodyComponent(it) }

    fun addDivider(): DividerComponent = DividerComponent.lineDividerLightBgFull().also { addBodyComponent(it) }

    /** A plain button; [isDanger] gives it the warning style. */
    fun addSimpleButton(isDanger: Boolean, @StringRes title: Int, handler: MNConsumer<ButtonModel>): ButtonComponent
    {
        // Danger buttons take FILL_SPACE_WHITE_ALPHA_60, the same style as the confirm button of
        // addCheckboxAndButton; others take FILL_SPACE.
        val button = ButtonComponent(ButtonModel().setTitle(title)).setStyle(if (isDanger) ButtonStyle.FILL_SPACE_WHITE_ALPHA_60 else ButtonStyle.FILL_SPACE)
        button.model.setOnClickHandler(handler)
        return button.also { addBodyComponent(it) }
    }

    /** A warning box; with [isTappable] its action text shows it can be tapped. Its texts pass a tap to the box. */
    fun addDangerBox(isTappable: Boolean, @StringRes message: Int, @StringRes action: Int): ContainerComponent
    {
        // No click handler is set on the box here. A caller sets one on the returned box's model,
        // as addPastDueSubscriptionDangerBoxIfNecessary does.
        val box = ContainerComponent(ContainerModel().setLightColor(false)).setStyle(ContainerComponent.Style.BOX)
        // The message is always shown; the action text is added only when isTappable is true.
        box.addChild(TextComponent.create(message, 3211264).setSkipAttachingClickListeners(true))
        if (isTappable) box.addChild(TextComponent.create(action, 3211264).setSkipAttachingClickListeners(true))
        return box.also { addBodyComponent(it) }
    }

    fun addDangerBullets(vararg bullets: String): ContainerComponent
    {
        val box = ContainerComponent(ContainerModel().setLightColor(false)).setStyle(ContainerComponent.Style.BOX)
        // One bullet is added per string, in the given order. With no strings, an empty box is
        // still added.
        bullets.forEach { box.addChild(BulletTextComponent.createTextBullet(it, 4)) }
        return box.also { addBodyComponent(it) }
    }

    fun addTitledWarningBoxWithButton(@StringRes title: Int, @StringRes message: Int, @StringRes buttonTitle: Int,
                                      handler: MNConsumer<ButtonModel>): ContainerComponent
    {
        // Title, message and button stack in that order inside one box, and the button's handler
        // is set before it joins the box.
        val box = ContainerComponent(ContainerModel().setLightColor(false)).setStyle(ContainerComponent.Style.BOX)
        box.addChild(TextComponent.create(title, 2162720))
        box.addChild(TextComponent.create(message, 3211264))
        val button = ButtonComponent(ButtonModel().setTitle(buttonTitle)).setStyle(ButtonStyle.FILL_SPACE)
        button.model.setOnClickHandler(handler)
        box.addChild(button)
        return box.also { addBodyComponent(it) }
    }

    /**
     * A confirmation: the button is enabled only once the box is checked; a tap runs [onConfirmed]
     * with the action that ends its busy state.
     */
    fun addCheckboxAndButton(@StringRes checkboxText: Int, @StringRes buttonTitle: Int, onConfirmed: MNConsumer<MNAction>): ButtonComponent
    {
        val checkbox = CheckBoxComponent(CheckBoxModel().setText(checkboxText.getString()))
        val button = ButtonComponent(ButtonModel().setTitle(buttonTitle)).setStyle(ButtonStyle.FILL_SPACE_WHITE_ALPHA_60)
        // Disabled from the start, so nothing runs until the box is ticked. Each checkbox click
        // sets enabled to the new checked state, so unticking disables it again.
        button.model.markEnabled(false)
        checkbox.model.setOnClickHandler { button.model.markEnabled(it.isChecked) }
        button.model.setOnClickHandler { model ->
            model.markBusy()
            // The button stays busy until onConfirmed runs the given action. If that action never
            // runs, the button stays busy.
            onConfirmed.accept(MNAction { model.markIdle() })
        }
        // The checkbox is added before the button, so it sits above it. Only the button is
        // returned.
        addBodyComponent(checkbox)
        return button.also { addBodyComponent(it) }
    }

    /** The next charge, above the purchases. */
    fun setPriceSummary(nextBill: SubscriptionData)
    {
        // Added as a body row in the section style, so it lands below any rows added before it.
        addText(PaymentUtils.getSubscriptionSettingsTitle(nextBill), 2162720)
    }

    /** A past-due subscription's warning, which opens the purchases; null when nothing is past due. */
    fun addPastDueSubscriptionDangerBoxIfNecessary(fragment: BaseSettingsFragment<*>): ContainerComponent?
    {
        // When the current user is not past due, nothing is added and null comes back.
        if (!User.current().isPastDue) return null
        // The box goes into the given fragment, which need not be this one. A tap on it opens the
        // purchases with an empty completion callback.
        return fragment.addDangerBox(true, R.string.past_due_subscription_warning, R.string.update_payment_arrow).apply {
            model.setOnClickHandler { PaymentController.launchPurchases {} }
        }
    }
    //endregion
}
