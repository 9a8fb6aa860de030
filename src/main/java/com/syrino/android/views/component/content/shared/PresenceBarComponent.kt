/*
 * Fills a presence bar by inflating one item_presence_bar row per model item into items_layout,
 * after clearing what was there. While the model is busy, the spinner shows and both the rows and
 * the more button are hidden. Three listener fields, each set through a chaining setter, are read
 * at tap time: one for a row tap, one for the row's button and one for the more button. Any
 * listener left unset turns its tap into a no-op. style changes only the row buttons' typeface
 * and, since setStyle does not repopulate, it applies from the next populate on.
 */
package com.syrino.android.views.component.content.shared

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.content.shared.PresenceBarModel
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.AsyncImageView

/**
 * Title, a row of members (avatar, name, button) and a "more" link; a spinner while busy.
 */
class PresenceBarComponent(model: PresenceBarModel) : BaseComponent<PresenceBarComponent, PresenceBarModel>(model)
{
    private var itemClickListener: MNBiConsumer<PresenceBarComponent, PresenceBarModel.Item>? = null
    private var itemButtonClickListener: MNBiConsumer<PresenceBarComponent, PresenceBarModel.Item>? = null
    private var moreClickListener: MNConsumer<PresenceBarComponent>? = null
    /**
     * 0 by default, so row buttons use the normal weight unless setStyle(1) is called.
     */
    private var style = 0

    /** Style 1 draws the member buttons' text bold. */
    fun setStyle(style: Int): PresenceBarComponent = apply { this.style = style }

    override fun getLayoutResource() = R.layout.component_presence_bar

    override fun onInitializeLayout(view: View)
    {
        // Bound once. The listener is read when the button is tapped, so it may be set later.
        view.findViewById<TextView>(R.id.more_button).setOnClickListener { moreClickListener?.accept(this) }
    }

    override fun onRenderLayout() {}

    override fun onPopulateView()
    {
        val busy = model.isBusy
        rootView.findViewById<ProgressBar>(R.id.progress_bar).visible(busy)
        rootView.findViewById<TextView>(R.id.title_textview).text = model.title
        rootView.findViewById<TextView>(R.id.more_button).apply {
            // Hidden while busy or when the model's text is blank.
            visible(!busy && model.moreButtonText.isNotBlank())
            text = model.moreButtonText
        }

        val itemsLayout = rootView.findViewById<LinearLayout>(R.id.items_layout)
        // Cleared even when busy, so old members never show beside the spinner.
        itemsLayout.removeAllViews()
        // While busy, the list stays empty; rows are drawn only once the model is no longer busy.
        if (busy) return

        val inflater = LayoutInflater.from(rootView.context)
        for (item in model.items)
        {
            // attachToRoot is false: the parent only supplies layout params, and the row is added
            // explicitly below.
            val itemView = inflater.inflate(R.layout.item_presence_bar, itemsLayout, false)
            itemView.findViewById<AsyncImageView>(R.id.avatar_image).load(item.avatarUrl)
            itemView.findViewById<TextView>(R.id.name_textview).text = item.title
            itemView.findViewById<TextView>(R.id.item_button).apply {
                visible(item.buttonText.isNotBlank())
                // Set on every row, so a style change shows on all rows at the next populate.
                setTypeface(null, if (style == 1) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
                text = item.buttonText
                setOnClickListener { itemButtonClickListener?.accept(this@PresenceBarComponent, item) }
            }
            // Here this is the component, as in the button lambda, so both listeners receive the
            // component together with the tapped item.
            itemView.setOnClickListener { itemClickListener?.accept(this, item) }
            itemsLayout.addView(itemView)
        }
    }

    fun setItemClickListener(listener: MNBiConsumer<PresenceBarComponent, PresenceBarModel.Item>): PresenceBarComponent
    {
        itemClickListener = listener
        return this
    }

    fun setItemButtonClickListener(listener: MNBiConsumer<PresenceBarComponent, PresenceBarModel.Item>): PresenceBarComponent
    {
        itemButtonClickListener = listener
        return this
    }

    fun setMoreClickListener(listener: MNConsumer<PresenceBarComponent>): PresenceBarComponent
    {
        moreClickListener = listener
        return this
    }
}
