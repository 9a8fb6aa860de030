/*
 * Builds a popup of checkboxes that edits the feed query options it was given and returns them
 * only when Apply is pressed. onSetupComponents makes the title with Apply, then one box per
 * content type and one sort box. Each box's handler edits the single options instance. Apply sets
 * that instance as the fragment result and navigates back.
 */
package com.syrino.android.views.fragments.content

import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.generic.CheckBoxModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.query.FeedQueryOptions
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.component.generic.CheckBoxComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation

/**
 * The filters (content types) and sort of a space's feed. Apply hands the chosen
 * FeedQueryOptions back to the screen that asked; going back answers nothing.
 */
@PopupNavigation
class FeedQueryFragment : FullComponentFragment()
{
    /**
     * Read lazily from the "options" argument, falling back to a fresh FeedQueryOptions, and then
     * copied. Every checkbox handler edits this one instance, and Apply returns it.
     */
    private val options: FeedQueryOptions by lazy { getArgumentSafe("options", FeedQueryOptions()).copy() }

    override fun onSetupComponents()
    {
        val titleModel = TitleModel.createFor(this).setColorStyle(1)
        titleModel.setTitle(R.string.filter_feed.getString()) {}
        // The result is set before the back navigation closes the popup.
        titleModel.setPrimaryRightTextButton(R.string.apply) {
            setFragmentResult(options)
            FragmentNavigator.handleBackPressed()
        }
        TitleComponent(titleModel).attachToFragment(this)

        addBodyComponent(TextComponent.create(R.string.filter_by, 2162720).withDefaultHorizontalMargins())
        // A type's box starts checked when the type is already in contentTypes. Checking it adds
        // the type and unchecking it removes the type.
        CONTENT_TYPES.forEach { (type, label) ->
            addOption(label, options.contentTypes.contains(type)) { checked ->
                if (checked) options.contentTypes.add(type) else options.contentTypes.remove(type)
            }
        }
        addBodyComponent(TextComponent.create(R.string.sort_by, 2162720).withDefaultHorizontalMargins())
        // The box starts checked for any sort other than the default, not only for "newest".
        // Checking it writes "newest"; unchecking it writes DEFAULT_SORT. For example, options
        // whose sort is "newest" open with the box checked, and one click sets DEFAULT_SORT.
        addOption(R.string.sort_newest, !options.isDefaultSort()) { checked ->
            options.sort = if (checked) "newest" else FeedQueryOptions.DEFAULT_SORT
        }
    }

    private fun addOption(label: Int, checked: Boolean, onChange: (Boolean) -> Unit)
    {
        val model = CheckBoxModel().setText(label)
        model.isChecked = checked
        // The change callback gets the model's isChecked as the click handler sees it.
        model.setOnClickHandler { onChange(it.isChecked) }
        addBodyComponent(CheckBoxComponent(model).setStyle(1).withDefaultHorizontalMargins())
    }

    companion object
    {
        /** The content types a feed is filtered by, with their labels. */
        private val CONTENT_TYPES = listOf(
            "Content::Posts" to R.string.filter_posts,
            "Content::Questions" to R.string.filter_questions,
            "Content::Articles" to R.string.filter_articles,
            "Content::Events" to R.string.filter_events)

        // The space parameter is ignored. Only the options are attached, under the "options" key
        // that the lazy field reads.
        @JvmStatic
        fun newInstance(@Suppress("UNUSED_PARAMETER") space: SpaceInfo, options: FeedQueryOptions): FeedQueryFragment =
            FeedQueryFragment().also { HackUtil.attachFragmentArg(it, "options", options) }
    }
}
