/*
 * Wraps a bound CustomEditText so that the EditModel, not the view, holds the field's text and
 * state. onInitializeLayout wires the click, focus, editor-action and text watchers.
 * onRenderLayout applies the visual style, input type, IME options, length filter and input mask.
 * onPopulateView copies the model into the views. Each edit then runs through onTextChanged, which
 * updates the hint animation, the pattern flag, the mask formatting and the limit counter. It then
 * writes model.inputText and notifies textChangeHandler, with the mask, maskComplete,
 * patternMatched and hintFloated fields carried between those calls.
 */
package com.syrino.android.views.component.generic

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.IntDef
import butterknife.BindView
import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.gone
import com.syrino.android.extensions.invisible
import com.syrino.android.extensions.isEqualAny
import com.syrino.android.extensions.setMargins
import com.syrino.android.extensions.toggleVisibilityWithAction
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.generic.EditModel
import com.syrino.android.models.utils.MNColor
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.callbacks.MNTriResponder
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.BadgeView
import com.syrino.android.views.ui.CustomEditText
import com.syrino.android.views.ui.CustomTextView
import com.syrino.android.views.utils.AnimationHelper
import com.syrino.android.views.utils.ViewHelper
import com.redmadrobot.inputmask.helper.Mask
import com.redmadrobot.inputmask.model.CaretString
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Text-entry component driven by an EditModel; set style, inputStyle and imeOptions before the
 * layout is rendered, since onRenderLayout reads them.
 */
class EditComponent(private val model: EditModel) : BaseComponent<EditComponent, EditModel>(model)
{
    //region Public Properties
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(value = [InputStyle.TEXT, InputStyle.NUMBER, InputStyle.FORMATTED_NUMBER, InputStyle.PASSWORD, InputStyle.EMAIL, InputStyle.CAP_WORDS, InputStyle.CAP_SENTENCES, InputStyle.MULTILINE])
    annotation class InputStyle
    {
        companion object
        {
            const val TEXT              = InputType.TYPE_CLASS_TEXT
            const val NUMBER            = InputType.TYPE_CLASS_NUMBER
            // Uses the phone input class, so the keyboard offers digits plus phone punctuation
            // rather than the plain number pad.
            const val FORMATTED_NUMBER  = InputType.TYPE_CLASS_PHONE
            // The class value and the variation occupy different bits, so adding them equals
            // OR-ing them, e.g. TYPE_CLASS_TEXT 0x1 plus TYPE_TEXT_VARIATION_PASSWORD 0x80 gives
            // 0x81.
            const val PASSWORD          = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD
            const val EMAIL             = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            const val CAP_WORDS         = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_WORDS
            const val CAP_SENTENCES     = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // onRenderLayout detects this style by masking the multi-line flag bit, so any
            // inputStyle carrying that bit renders as multi-line.
            const val MULTILINE         = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
    }

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(value = [ImeOptions.NONE, ImeOptions.ACTION_NEXT, ImeOptions.ACTION_DONE])
    annotation class ImeOptions
    {
        companion object
        {
            const val NONE          = EditorInfo.IME_ACTION_NONE
            const val ACTION_NEXT   = EditorInfo.IME_ACTION_NEXT
            const val ACTION_DONE   = EditorInfo.IME_ACTION_DONE
        }
    }

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(value = [
        Style.ONBOARDING,
        Style.PROFILE_FIXED_FIELD,
        Style.PROFILE_FIXED_FIELD_DARK,
        Style.FIXED_FIELD,
        Style.FIXED_FIELD_SMALL,
        Style.FIXED_FIELD_DARK,
        Style.FIXED_FIELD_BORDERS,
        Style.ONBOARDING_FIXED_FIELD,
        Style.ONBOARDING_FIXED_FIELD_SMALL
    ])
    /**
     * ONBOARDING is the only value that isFloatingStyle rejects; every other style keeps the float
     * layout visible and toggles the hint directly.
     */
    annotation class Style
    {
        companion object
        {
            const val ONBOARDING = 0
            const val PROFILE_FIXED_FIELD = 10
            const val PROFILE_FIXED_FIELD_DARK = 11

            const val FIXED_FIELD = 20
            const val FIXED_FIELD_SMALL = 21
            const val FIXED_FIELD_DARK = 22
            const val FIXED_FIELD_BORDERS = 23

            const val ONBOARDING_FIXED_FIELD = 1
            const val ONBOARDING_FIXED_FIELD_SMALL = 2
        }
    }
    //endregion

    //region Events
    var editorActionHandler: ((EditComponent, Int, KeyEvent?) -> Boolean)? = null
    /**
     * Receives the stored value, which is trimmed when autoTrim is on and either formatted or
     * extracted when a mask is active, not the raw EditText contents.
     */
    var textChangeHandler: ((EditComponent, String) -> Unit)? = null
    /**
     * Called from handleErrorClick only while the model is enabled and has error text.
     */
    var onErrorClickHandler: MNConsumer<EditComponent>? = null
    //endregion

    //region Private Properties
    private var mask: Mask? = null
    /**
     * Updated only when a mask is applied in onTextChanged; isMaskComplete ignores it when the
     * model has no mask.
     */
    private var maskComplete: Boolean = false
    /**
     * Updated only while the model has a pattern, so it can hold a stale result after the pattern
     * is removed.
     */
    private var patternMatched = false
    /**
     * Raised by replaceText so that writing the masked text back into the Editable does not
     * re-enter onTextChanged.
     */
    private var ignoreTextChanges: Boolean = false
    /**
     * True while the hint is hidden because text is present; updateHintVisibility uses it so each
     * show or hide transition runs once.
     */
    private var hintFloated: Boolean = false
    //endregion

    //region Bound Properties
    @BindView(R.id.field_title_float)
    lateinit var titleFloatText: CustomTextView

    @BindView(R.id.field_hint)
    lateinit var hintText: CustomTextView

    @BindView(R.id.field_tag_float)
    lateinit var badgeFloat: BadgeView

    @BindView(R.id.field_input)
    lateinit var inputEditText: CustomEditText

    @BindView(R.id.field_input_limit)
    lateinit var inputLimit: CustomTextView

    @BindView(R.id.field_icon_left)
    lateinit var leftIcon: ImageView

    @BindView(R.id.field_icon_right)
    lateinit var rightIcon: ImageView

    @BindView(R.id.field_error)
    lateinit var errorText: CustomTextView

    @BindView(R.id.float_layout)
    lateinit var floatLayout: LinearLayout
    //endregion

    //region Public Properties
    var autoTrim = true
    @InputStyle
    var inputStyle = InputStyle.EMAIL
    @ImeOptions
    var imeOptions = ImeOptions.NONE
    @Style
    var style = Style.ONBOARDING
    /**
     * When true the model stores the mask-formatted text; when false it stores only the value the
     * mask extracts.
     */
    var keepMaskFormat = true

    val inputText: String
        get() = model.inputText

    fun isEmpty(): Boolean = !model.hasInputText

    /**
     * A field without a mask always counts as complete.
     */
    val isMaskComplete: Boolean
        get() = !model.hasInputMask || maskComplete

    /**
     * && binds tighter than ||, so this reads as no pattern, or a complete mask together with a
     * matched pattern.
     */
    val isPatternMatch: Boolean
        get() = !model.hasPattern || isMaskComplete && patternMatched
    //endregion

    //region Base Overrides
    override fun getLayoutResource(): Int
    {
        return R.layout.component_edit
    }

    override fun onEnableChanged(enabled: Boolean)
    {
        // Dropping the mask while disabled makes onTextChanged skip formatting; onRenderLayout
        // rebuilds it with the same rule.
        mask = if (model.hasInputMask && enabled) Mask(model.inputMask) else null
    }

    override fun requestFocus(): EditComponent
    {
        inputEditText.requestFocus()
        // Focus alone does not raise the keyboard here, so it is shown explicitly.
        AppUtil.showKeyboard(inputEditText)

        return this
    }

    fun refreshBadge()
    {
        // Shows the badge and loads its model only when the model has one, otherwise hides it.
        badgeFloat.toggleVisibilityWithAction(model.hasBadge, {
            badgeFloat.setBadgeModel(model.badge)
        })
    }

    override fun onInitializeLayout(view: View)
    {
        /*
            Detaching the click listener from the root view, since the events in that
            view are now being controlled by this component's listeners.
         */
        detachRootViewClickListener()

        // Don't save EditText state. Only the model retains state and UI just holds a reference.
        inputEditText.setSaveEnabled(false)
        // One action is shared so that taps on the floating title and on the input take the same
        // guarded path.
        val inputClickAction = MNAction(this::onInputClickFocus)
        titleFloatText.setOnClickListener {
            inputClickAction.run()
        }

        inputEditText.setOnClickListener {
            inputClickAction.run()
        }

        // The keyboard opens only when focus is gained on an enabled field with model events not
        // suspended.
        inputEditText.setOnFocusChangeListener { view, hasFocus ->
            /*
                Only show the soft keyboard if we get the focus AND
                we'd like to receive input. Some fields may decide not
                to receive input (i.e. image upload component) but that
                component supports onClick() events from its root.
            */
            if (model.areEventsSuspended || !hasFocus || !model.isEnabled) return@setOnFocusChangeListener
            AppUtil.showKeyboard(inputEditText)
        }

        inputEditText.addAfterTextChangedWatcher { editable ->
            onTextChanged(editable)
        }

        // Returns true only when events are not suspended and the handler reports it consumed the
        // action; false lets the default IME handling run.
        inputEditText.setOnEditorActionListener { _, actionId, event ->
            editorActionHandler?.let {
                if (!model.areEventsSuspended) {
                    if (it(this, actionId, event))
                        return@setOnEditorActionListener true
                }
            }

            false
        }

        // onTextChanged still runs for this setText and writes model.inputText, but it calls
        // textChangeHandler only when model.areEventsSuspended is false.
        model.suspendedActions {
            inputEditText.setText(model.inputText)
        }

        ViewHelper.setOnClickToViews({ handleErrorClick(it) }, errorText)

        // In the non-floating style the float layout starts prepared for a fade-in, which
        // updateHintVisibility triggers once text appears.
        if (!isFloatingStyle()) AnimationHelper.fadeInSetup(floatLayout)
    }

    override fun onRenderLayout()
    {
        // Resets the background and minimum height on every render so that styles which set
        // neither do not keep values from an earlier render.
        inputEditText.background = null
        inputEditText.minHeight = 0

        // A style value outside these branches leaves the reset background and the current text
        // appearances unchanged.
        when (style)
        {
            Style.ONBOARDING -> {
                inputEditText.setTextAppearance(R.style.OnBoardingEditText)
                hintText.setTextAppearance(R.style.OnboardingEditTextHint)
                titleFloatText.setTextAppearance(R.style.TextStyle6_Grey5_Regular)
                floatLayout.setMargins(bottom = 0)
            }
            Style.ONBOARDING_FIXED_FIELD -> {
                inputEditText.setTextAppearance(R.style.OnBoardingEditText)
                hintText.setTextAppearance(R.style.OnboardingEditTextHint)
                titleFloatText.setTextAppearance(R.style.TextStyle6_Grey5_Regular)
                floatLayout.setMargins(bottom = 0)
            }
            Style.ONBOARDING_FIXED_FIELD_SMALL -> {
                inputEditText.setTextAppearance(R.style.OnBoardingPayment)
                hintText.setTextAppearance(R.style.OnboardingPaymentHint)
                titleFloatText.setTextAppearance(R.style.TextStyle6_Grey5_Regular)
                floatLayout.setMargins(bottom = 0)
            }
            Style.FIXED_FIELD -> {
                inputEditText.setTextAppearance(R.style.TextStyle3_Grey1_Regular)
                hintText.setTextAppearance(R.style.TextStyle3_Grey5_Regular)
                titleFloatText.setTextAppearance(R.style.TextStyle5_Grey3_Regular)
                floatLayout.setMargins(bottom = R.dimen.pixel_8dp.getDp())
            }
            Style.FIXED_FIELD_BORDERS -> {
                inputEditText.setBackgroundResource(R.drawable.rounded_rectangle_2dp_border)
                inputEditText.minHeight = ViewHelper.getDimen(R.dimen.pixel_180dp) // Just for this style we need that minheight
                ViewHelper.alterPaddingAll(inputEditText, ViewHelper.getDimen(R.dimen.pixel_16dp))
                ViewHelper.alterPaddingAll(hintText, ViewHelper.getDimen(R.dimen.pixel_16dp))
                inputEditText.setTextAppearance(R.style.TextStyle3_Grey1)
                hintText.setTextAppearance(R.style.TextStyle3_Grey5)
                floatLayout.setMargins(bottom = R.dimen.pixel_8dp.getDp())
            }
            Style.FIXED_FIELD_DARK -> {
                inputEditText.setTextAppearance(R.style.TextStyle3_White_Regular)
                hintText.setTextAppearance(R.style.TextStyle3_White_Alpha30_Regular)
                titleFloatText.setTextAppearance(R.style.TextStyle5_White_Alpha80_Regular)
                floatLayout.setMargins(bottom = R.dimen.pixel_8dp.getDp())
            }
            Style.FIXED_FIELD_SMALL -> {
                inputEditText.setTextAppearance(R.style.TextStyle3_Grey1_Regular)
                hintText.setTextAppearance(R.style.TextStyle3_Grey5_Regular)
                titleFloatText.setTextAppearance(R.style.TextStyle6_Grey3_Regular)
                floatLayout.setMargins(bottom = R.dimen.pixel_8dp.getDp())
            }
            Style.PROFILE_FIXED_FIELD -> {
                inputEditText.setBackgroundResource(R.drawable.square_rectangle_fill)
                inputEditText.setTextAppearance(R.style.TextStyle3_Grey2_Regular)
                ViewHelper.alterPaddingAll(inputEditText, ViewHelper.getDimen(R.dimen.pixel_15dp))
                hintText.setTextAppearance(R.style.TextStyle3_Grey5_Regular)
                // Only the two profile styles switch off all-caps on the hint and the title.
                hintText.isAllCaps = false
                ViewHelper.alterPaddingAll(hintText, ViewHelper.getDimen(R.dimen.pixel_15dp))
                titleFloatText.setTextAppearance(R.style.TextStyle4_Grey2_Regular)
                titleFloatText.isAllCaps = false
                floatLayout.setMargins(bottom = R.dimen.pixel_8dp.getDp())
            }
            Style.PROFILE_FIXED_FIELD_DARK -> {
                inputEditText.setBackgroundResource(R.drawable.square_rectangle)
                inputEditText.setTextAppearance(R.style.TextStyle3_White_Regular)
                ViewHelper.alterPaddingAll(inputEditText, ViewHelper.getDimen(R.dimen.pixel_15dp))
                hintText.setTextAppearance(R.style.TextStyle3_Grey7_Regular)
                hintText.isAllCaps = false
                ViewHelper.alterPaddingAll(hintText, ViewHelper.getDimen(R.dimen.pixel_15dp))
                titleFloatText.setTextAppearance(R.style.TextStyle3_White_Regular)
                titleFloatText.isAllCaps = false
                floatLayout.setMargins(bottom = R.dimen.pixel_8dp.getDp())
            }
        }

        // For example, MULTILINE carries the 0x20000 flag and passes, while EMAIL lacks it and
        // renders single-line with one max line.
        if (inputStyle and InputType.TYPE_TEXT_FLAG_MULTI_LINE == InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        {
            inputEditText.setSingleLine(false)
            inputEditText.setMaxLines(Integer.MAX_VALUE)
        }
        else
        {
            inputEditText.setSingleLine(true)
            inputEditText.setMaxLines(1)
        }

        // Same rule as onEnableChanged: a mask exists only for an enabled model that defines one.
        mask = if (model.hasInputMask && model.isEnabled) Mask(model.inputMask) else null

        model.suspendedActions {
            inputEditText.inputType = inputStyle
            inputEditText.imeOptions = imeOptions

            if (model.hasInputLimit)
                // Replaces the whole filter array; without an input limit any filters set earlier
                // are left as they are.
                inputEditText.filters = arrayOf(InputFilter.LengthFilter(model.inputLimit))

            // A disabled field can be neither focused nor selected, which also keeps the focus
            // listener from showing the keyboard.
            inputEditText.setTextIsSelectable(model.isEnabled)
            inputEditText.isFocusable = model.isEnabled
        }
    }

    override fun onPopulateView()
    {
        model.suspendedActions {
            inputEditText.setText(model.inputText)
            inputEditText.setCursorToEnd()
        }

        leftIcon.toggleVisibilityWithAction(model.hasLeftIcon, {
            leftIcon.setImageResource(model.leftIconResId)
        })

        rightIcon.toggleVisibilityWithAction(model.hasRightIcon, {
            rightIcon.setImageResource(model.rightIconResId)
        })

        // A floating style shows the title only when a title exists; the non-floating style also
        // shows it when only a hint exists, because the hint text is copied into it below.
        if (isFloatingStyle())
        {
            titleFloatText.visible(model.hasTitleText)
        }
        else
        {

            val hasTexts = model.hasTitleText || model.hasHintText
            titleFloatText.visible(hasTexts)
        }

        hintText.visible(model.hasHintText)

        if (model.hasTitleText)
        {
            titleFloatText.text = model.titleText
        }
        else
        {
            titleFloatText.text = ""
        }

        // Without a title, the hint text doubles as the floating title so the label stays visible
        // once the hint is hidden.
        if (model.hasHintText)
        {
            hintText.text = model.hintText
            if (!model.hasTitleText)
                titleFloatText.text = model.hintText
        }
        else
            inputEditText.hint = ""

        refreshBadge()

        if (model.hasErrorText) {
            errorText.text = model.errorText
            ViewHelper.showViews(errorText)
        } else {
            // The profile styles collapse the error row with gone, while the others keep its space
            // with invisible so the layout does not jump when an error appears.
            when (style) {
                Style.PROFILE_FIXED_FIELD,
                Style.PROFILE_FIXED_FIELD_DARK -> errorText.gone()

                else -> errorText.invisible()
            }
        }

        // Syncs hintFloated with the populated text so the first updateHintVisibility call starts
        // from the correct state.
        if (isFloatingStyle())
        {
            floatLayout.visible()
            if (model.hasInputText)
            {
                hintText.gone()
                hintFloated = true
            }
            else
            {
                hintText.visible()
                hintFloated = false
            }
        }
    }
    //endregion

    //region Private Methods

    private fun isFloatingStyle(): Boolean
    {
        return style.isEqualAny(Style.ONBOARDING_FIXED_FIELD, Style.ONBOARDING_FIXED_FIELD_SMALL,
                Style.PROFILE_FIXED_FIELD, Style.PROFILE_FIXED_FIELD_DARK,
                Style.FIXED_FIELD, Style.FIXED_FIELD_SMALL, Style.FIXED_FIELD_DARK,
                Style.FIXED_FIELD_BORDERS)
    }

    /**
     * Ignores taps while events are suspended or the field is disabled; otherwise focuses, shows
     * the keyboard and forwards the click.
     */
    private fun onInputClickFocus()
    {
        if (model.areEventsSuspended) return
        if (!model.isEnabled) return

        requestFocus()
        invokeClickListener(false)
    }

    // Shows the hint while the input is blank and floats it away once text is entered
    private fun updateHintVisibility(isBlank: Boolean)
    {
        // When text is blank this returns early in the layout preview and when the hint is already
        // shown; when not blank it returns early if the hint is already floated.
        val rootView = rootView
        if (isBlank)
        {
            if (rootView.isInEditMode) return
            if (!hintFloated) return

            AnimationHelper.fadeIn(hintText)
            if (!isFloatingStyle())
                AnimationHelper.fadeOut(floatLayout)

            hintFloated = false

        }
        else
        {
            if (hintFloated) return

            AnimationHelper.fadeOut(1L, hintText)
            if (!isFloatingStyle())
                AnimationHelper.fadeIn(floatLayout)
            else
                floatLayout.visible()

            hintFloated = true
        }
    }

    /**
     * Shows the remaining character count when the model asks for it. With a limit of 100, 95
     * typed gives 5, and 5/100 = 0.05 ≤ 0.1 selects color_17. 80 typed gives 20, and 0.2 stays
     * grey_5, as does 0 remaining because current > 0 fails.
     */
    private fun updateInputLimitCounter()
    {
        inputLimit.toggleVisibilityWithAction(model.showInputLimit, {
            val current = model.inputLimit - inputEditText.length()
            inputLimit.text = current.toString()

            val colorRes = if (current > 0 && (current / model.inputLimit.toFloat()) <= 0.1f) MNColor.color_17
            else MNColor.grey_5

            inputLimit.setTextColor(colorRes)
        })
    }

    /**
     * Order matters here: the hint, the pattern and the mask are evaluated before the model is
     * written, so the handler and the isPatternMatch/isMaskComplete getters see one consistent
     * state.
     */
    private fun onTextChanged(editable: Editable)
    {
        if (ignoreTextChanges) return
        updateHintVisibility(inputEditText.isBlank)

        // With autoTrim the pattern check and the mask work on trimmed text, so surrounding
        // whitespace never reaches the model.
        var text = if (autoTrim) inputEditText.trimmedText else inputEditText.text.toString()

        if (model.hasPattern)
        {
            patternMatched = model.isPatternMatch(text)
        }

        // The mask is applied with the caret at the end of the text. The formatted string is
        // written back into the field, while the model gets either that string or the extracted
        // value depending on keepMaskFormat.
        mask?.takeIf { model.hasInputMask }?.let { currentMask ->
            val (formattedText, extractedValue, _, complete) = currentMask.apply(CaretString(text, text.length), false)
            text = if (keepMaskFormat) formattedText.string else extractedValue
            // Rewriting the Editable fires the after-text-changed watcher again; ignoreTextChanges
            // makes that nested call return immediately.
            replaceText(editable, formattedText.string)
            maskComplete = complete
        }

        updateInputLimitCounter()

        // Assigned after masking so the model never holds the unformatted intermediate text.
        model.inputText = text

        if (!model.areEventsSuspended)
        {
            textChangeHandler?.invoke(this, model.inputText)
        }
    }

    /**
     * Clears and appends rather than calling setText, so the change goes through the same Editable
     * that the watcher received.
     */
    private fun replaceText(editable: Editable, text: String)
    {
        ignoreTextChanges = true
        editable.clear()
        editable.append(text)
        ignoreTextChanges = false
    }

    private fun handleErrorClick(view: View)
    {
        if (!model.isEnabled) return
        if (model.hasErrorText)
            MNCallback.safeInvoke(onErrorClickHandler, this)
    }
    //endregion
}
