package com.syrino.android.views.component.generic

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.URLSpan
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.annotation.StringRes
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.CustomTextView

/**
 * Shows a TextModel. The style packs the text's look in one number:
 * bits 20-23 the size (1 largest to 6 smallest, 0 the body size), bits 16-19 the color (0 white,
 * 1-8 grey_1 to grey_8, 9 the link color), bit 8 bold and bit 5 centred. The card styles below
 * 0x10000 stand for packed ones (CARD_STYLES).
 */
class TextComponent(model: TextModel) : BaseComponent<TextComponent, TextModel>(model)
{
    private var style = DEFAULT_STYLE
    private var linkClickedListener: MNBiConsumer<TextComponent, String>? = null

    val textView: CustomTextView get() = rootView as CustomTextView

    override fun getLayoutResource(): Int = R.layout.component_text

    override fun onInitializeLayout(view: View) = Unit

    override fun onRenderLayout()
    {
        val style = CARD_STYLES[style] ?: style
        val size = SIZES_SP.getOrElse((style shr 20) and 0xF) { SIZES_SP[0] }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        textView.setTextColor(getColor(COLORS.getOrElse((style shr 16) and 0xF) { R.color.grey_1 }))
        textView.setTypeface(null, if ((style shr 8) and 1 == 1) Typeface.BOLD else Typeface.NORMAL)
        // Without the centred bit the text keeps the alignment its caller gave it.
        if (style and 0x20 != 0) textView.gravity = Gravity.CENTER_HORIZONTAL
        val theme = themeContext
        if (this.style in THEME_CARD_STYLES && theme != null) textView.setTextColor(theme.textOnButtonColor)
        if (model.useThemeForLinks && theme != null) textView.setLinkTextColor(theme.buttonColor)
    }

    override fun onPopulateView()
    {
        textView.text = model.text
        textView.maxLines = if (model.maxLines > 0) model.maxLines else Int.MAX_VALUE
        textView.movementMethod =
            if (model.supportHyperlinks && model.isHtmlLinkClickEnabled) LinkMovementMethod.getInstance() else null
    }

    fun setStyle(style: Int): TextComponent
    {
        this.style = style
        return renderAndPopulate()
    }

    /** A tap on the text also goes to [listener], with the text's first link ("" when it has none). */
    fun setOnLinkClickedListener(listener: MNBiConsumer<TextComponent, String>): TextComponent
    {
        linkClickedListener = listener
        return this
    }

    override fun onClick()
    {
        super.onClick()
        val text = model.text
        val link = (text as? Spanned)?.getSpans(0, text.length, URLSpan::class.java)?.firstOrNull()?.url ?: ""
        linkClickedListener?.accept(this, link)
    }

    companion object
    {
        private const val DEFAULT_STYLE = 0x310000
        /**
         * A card's text by the card's contrast style: 11 its title; 100/101 the story line over an
         * image / on the card; 110-112 the body and 120-122 the info line on a white card, over a
         * dark card or image, and on the space's colour (the theme's text colour, as the story's).
         */
        private val CARD_STYLES = mapOf(11 to 0x210100, 100 to 0x400000, 101 to 0x450000, 110 to 0x310000, 111 to 0x300000,
                                        112 to 0x300000, 120 to 0x450000, 121 to 0x450000, 122 to 0x400000)
        private val THEME_CARD_STYLES = setOf(112, 122)
        private val SIZES_SP = floatArrayOf(15f, 22f, 18f, 15f, 13f, 12f, 11f)
        /** The text colours a style's colour index picks (CheckBoxComponent uses them too). */
        internal val COLORS = intArrayOf(R.color.white, R.color.grey_1, R.color.grey_2, R.color.grey_3,
            R.color.grey_4, R.color.grey_5, R.color.grey_6, R.color.grey_7, R.color.grey_8, R.color.color_5)

        @JvmStatic
        fun create(text: String, style: Int): TextComponent =
            TextComponent(TextModel().setText(text)).setStyle(style)

        @JvmStatic
        fun create(@StringRes text: Int, style: Int): TextComponent =
            TextComponent(TextModel().setText(text)).setStyle(style)
    }
}
