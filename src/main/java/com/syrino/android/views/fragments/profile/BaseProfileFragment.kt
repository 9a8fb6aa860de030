/*
 * Builds a profile screen out of components. Setup attaches a title bar and adds one main
 * container to the body, and every add... helper appends its component to that container in call
 * order and returns it, so the caller can keep it or chain on it. Subclasses refill the column by
 * clearing it and calling the helpers again. The title model, the main container and the spinner
 * reference are shared by setup, the title helpers and the column helpers. The helpers that build
 * views call requireContext, so they belong after the fragment is attached.
 */
package com.syrino.android.views.fragments.profile

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.content.shared.StackedAvatarModel
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.generic.ContainerModel
import com.syrino.android.models.component.generic.EditModel
import com.syrino.android.models.component.generic.LinkModel
import com.syrino.android.models.component.generic.SplitContainerModel
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.component.specialized.EventListCardModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.cards.EventCard
import com.syrino.android.models.json.data.EventInstanceData
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.asset.RemoteAsset
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.content.shared.StackedAvatarComponent
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.ContainerComponent
import com.syrino.android.views.component.generic.DividerComponent
import com.syrino.android.views.component.generic.EditComponent
import com.syrino.android.views.component.generic.LinkComponent
import com.syrino.android.views.component.generic.SplitContainerComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.generic.ViewComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.component.specialized.EventListCardComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.ui.BadgeView
import timber.log.Timber

/**
 * A member's profile screen: a title bar over the member's background image, and a main column
 * (avatar, texts, badge groups, links, fields) built with the add... helpers. T is the screen's
 * own type.
 */
abstract class BaseProfileFragment<T : BaseProfileFragment<T>> : FullComponentFragment()
{
    /**
     * Created on first use and then kept, so setup and the title helpers below all change the same
     * model that the title bar shows.
     */
    private val titleModel: TitleModel by lazy { TitleModel.createFor(this).setColorStyle(1) }
    /**
     * The one column that every add... helper fills; setup adds it to the body.
     */
    private val mainContainer = ContainerComponent(ContainerModel())
    /**
     * Only the most recently added placeholder is tracked, so removeSpinnerPlaceholder removes
     * that one.
     */
    private var spinner: ViewComponent<ProgressBar>? = null

    override fun onSetupComponents()
    {
        // The dark body that the profile's white texts are drawn for; a cover image replaces it.
        withContainerBackgroundColor(getColor(R.color.grey_2))
        // A new title component is attached on each setup, over the shared model.
        TitleComponent(titleModel).attachToFragment(this)
        // Emptying the column first keeps a repeated setup from showing its old children twice.
        mainContainer.clearChildren()
        addBodyComponent(mainContainer)
    }

    //region Title
    protected fun setTitlePrimaryRightIcon(@DrawableRes icon: Int, handler: MNConsumer<com.syrino.android.models.component.subcomponent.title.IconGutterModel>)
    {
        titleModel.setPrimaryRightIcon(icon, handler).markDirty()
    }

    protected fun setTitleLeftButton(@StringRes title: Int, onClick: MNAction)
    {
        titleModel.setPrimaryLeftTextButton(title) { onClick.run() }.markDirty()
    }

    protected fun setTitleRightButton(@StringRes title: Int, enabled: Boolean, onClick: MNAction)
    {
        titleModel.setPrimaryRightTextButton(title) { onClick.run() }.togglePrimaryRightEnabled(enabled).markDirty()
    }
    //endregion

    fun setBackgroundImage(bitmap: Bitmap?)
    {
        // The black colour replaces the grey body as soon as any image is set, even a null bitmap.
        withContainerBackgroundColor(android.graphics.Color.BLACK)
        // The first call finds no view with this id, or no view at all, and so adds a new
        // ImageView at the end of the column; later calls find it and only swap the bitmap.
        view?.findViewById<ImageView>(R.id.profile_background)?.setImageBitmap(bitmap)
            ?: addMainContainerComponent(ViewComponent(ImageView(requireContext()).apply {
                id = R.id.profile_background
                scaleType = ImageView.ScaleType.CENTER_CROP
                adjustViewBounds = true
                setImageBitmap(bitmap)
            }))
    }

    /** A background picked from the network's canned images, by its URL. */
    fun setBackgroundImage(url: String?)
    {
        // Success goes to the Bitmap overload; a failure only logs and leaves the current
        // background as it was.
        RemoteAsset.asyncLoadBitmap(this, url, { setBackgroundImage(it) }, { Timber.w("Could not load the background image $url") })
    }

    //region Main column
    fun clearMainContainer()
    {
        mainContainer.clearChildren()
    }

    /**
     * Returns the same component it was given, typed as passed, so callers can chain on it or keep
     * it.
     */
    fun <C : BaseComponent<*, *>> addMainContainerComponent(component: C): C
    {
        mainContainer.addChild(component)
        return component
    }

    fun addSpinnerPlaceholder()
    {
        // The bare progress bar stays at the end of the column until removeSpinnerPlaceholder
        // takes it out.
        spinner = addMainContainerComponent(ViewComponent(ProgressBar(requireContext())))
    }

    fun removeSpinnerPlaceholder()
    {
        // Does nothing when no placeholder is tracked, for instance on a second call.
        spinner?.let { mainContainer.removeChild(it) }
        spinner = null
    }

    /**
     * isPulsing reaches the avatar model as 1 or 0; the avatar is sized at 80dp.
     */
    @JvmOverloads
    fun addAvatar(url: String, isPulsing: Boolean = false): StackedAvatarComponent =
        addMainContainerComponent(StackedAvatarComponent(StackedAvatarModel().addAvatar(url, if (isPulsing) 1 else 0)
                                                            .setSize(R.dimen.pixel_80dp)))

    /** A new avatar not saved yet. */
    fun addAvatar(bitmap: Bitmap?): ViewComponent<ImageView> =
        addMainContainerComponent(ViewComponent(ImageView(requireContext()).apply { setImageBitmap(bitmap) }))

    /** A text in the given style; [maxLines] 0 lets it wrap freely. */
    @JvmOverloads
    fun addText(text: String, style: Int, maxLines: Int = 0): TextComponent
    {
        val model = TextModel().setText(text)
        // Values of 0 or less leave the model's default line limit in place.
        if (maxLines > 0) model.setMaxLines(maxLines)
        return addMainContainerComponent(TextComponent(model).setStyle(style))
    }

    @JvmOverloads
    fun addText(@StringRes text: Int, style: Int, maxLines: Int = 0): TextComponent = addText(text.getString(), style, maxLines)

    /** A titled row of badges; a tap on one hands it to [onBadgeTapped]. */
    @JvmOverloads
    fun addBadgeGroup(title: String, badges: Array<BadgeModel>, onBadgeTapped: MNConsumer<BadgeModel>? = null): ContainerComponent
    {
        val group = ContainerComponent(ContainerModel())
        // The title comes first, then one BadgeView per badge in array order; an empty array gives
        // a group with only its title.
        group.addChild(TextComponent.create(title, 2097184))
        badges.forEach { badge ->
            val component = ViewComponent(BadgeView(requireContext()).apply { setBadgeModel(badge) })
            // Without a handler the badges get no click handler at all.
            if (onBadgeTapped != null) component.model.setOnClickHandler { onBadgeTapped.accept(badge) }
            group.addChild(component)
        }
        return addMainContainerComponent(group)
    }

    @JvmOverloads
    fun addBadgeGroup(@StringRes title: Int, badges: Array<BadgeModel>, onBadgeTapped: MNConsumer<BadgeModel>? = null): ContainerComponent =
        addBadgeGroup(title.getString(), badges, onBadgeTapped)

    /**
     * Wraps the single badge in an array; unlike the other overloads, this one gives the handler
     * no default.
     */
    fun addBadgeGroup(@StringRes title: Int, badge: BadgeModel, onBadgeTapped: MNConsumer<BadgeModel>?): ContainerComponent =
        addBadgeGroup(title.getString(), arrayOf(badge), onBadgeTapped)

    /** A badge for each space, in its theme's colours; the tapped badge's tag is its SpaceInfo. */
    fun addSpacesBadgeGroup(title: String, spaces: List<SpaceInfo>, onBadgeTapped: MNConsumer<BadgeModel>): ContainerComponent =
        addBadgeGroup(title, spaces.map { space ->
            BadgeModel.createSimpleBadge(space.spaceTitle, space.theme.buttonColor, space.theme.textOnButtonColor).also { it.tag = space }
        }.toTypedArray(), onBadgeTapped)

    /**
     * Section titles get a 32dp top margin to set them apart from what is above.
     */
    fun addSectionTitle(@StringRes title: Int): TextComponent = addText(title, 2097184).withTopMarginRes(R.dimen.pixel_32dp)

    fun addTitledText(@StringRes title: Int, text: String): TextComponent
    {
        addSectionTitle(title)
        // Both the title and the body text are added, but only the body text is returned.
        return addText(text, 3145728)
    }

    /** An icon and a text inviting the member to fill in part of the profile. */
    fun addLargePrompt(@DrawableRes icon: Int, @StringRes text: Int, onClick: MNAction): LinkComponent =
        LinkComponent(LinkModel().setLeftIconResId(icon).setTitle(text).setOnClickHandler { onClick.run() })
            .also { addMainContainerComponent(ContainerComponent.createCard().addChild(it)) }

    fun addButton(@StringRes title: Int, onClick: MNConsumer<ButtonComponent>): ButtonComponent =
        addMainContainerComponent(ButtonComponent.create(title, ButtonStyle.OUTLINE_WHITE).setOnClickListener(onClick))

    /**
     * Two buttons side by side; the primary one is filled while [isPrimarySelected] (Following)
     * and outlined otherwise. [onCreated] gets both buttons, primary first.
     */
    fun addSplitButtons(primaryText: String, secondaryText: String, isPrimarySelected: Boolean,
                        onPrimaryClick: MNConsumer<ButtonComponent>, onSecondaryClick: MNConsumer<ButtonComponent>,
                        onCreated: MNBiConsumer<ButtonComponent, ButtonComponent>): SplitContainerComponent
    {
        // Only the primary button's style depends on isPrimarySelected; the secondary is always
        // outlined.
        val primary = ButtonComponent.create(primaryText, if (isPrimarySelected) ButtonStyle.FILL_WHITE_NETWORK else ButtonStyle.OUTLINE_WHITE)
            .setOnClickListener(onPrimaryClick)
        val secondary = ButtonComponent.create(secondaryText, ButtonStyle.OUTLINE_WHITE).setOnClickListener(onSecondaryClick)
        // onCreated runs before the container is built, with both buttons already wired to their
        // click handlers.
        onCreated.accept(primary, secondary)
        return addMainContainerComponent(SplitContainerComponent(SplitContainerModel().setColumnWidth(1))
                                             .setLeftComponent(primary)
                                             .setRightComponent(secondary))
            .withTopMarginRes(R.dimen.pixel_28dp)
    }

    /**
     * The follower and following counts, each a button titled with the bare number over its label.
     * [onCreated] gets the followers button, then the following one.
     */
    fun addFollowCounts(followers: Int, following: Int, onFollowersClick: MNConsumer<ButtonComponent>,
                        onFollowingClick: MNConsumer<ButtonComponent>,
                        onCreated: MNBiConsumer<ButtonComponent, ButtonComponent>): SplitContainerComponent
    {
        // Each column stacks its count button over a text label.
        fun column(button: ButtonComponent, @StringRes label: Int) =
            ContainerComponent(ContainerModel()).addChild(button).addChild(TextComponent.create(label, 4194336))
        // The titles are the bare counts, so 12 followers shows as "12".
        val followersButton = ButtonComponent(ButtonModel().setTitle(followers.toString())).setStyle(ButtonStyle.LINK_DEFAULT)
            .setOnClickListener(onFollowersClick)
        val followingButton = ButtonComponent(ButtonModel().setTitle(following.toString())).setStyle(ButtonStyle.LINK_DEFAULT)
            .setOnClickListener(onFollowingClick)
        onCreated.accept(followersButton, followingButton)
        return addMainContainerComponent(SplitContainerComponent(SplitContainerModel().setColumnWidth(1))
                                             .setLeftComponent(column(followersButton, R.string.followers))
                                             .setRightComponent(column(followingButton, R.string.following)))
            .withTopMarginRes(R.dimen.pixel_28dp)
    }

    /** The member's upcoming events under an Events title; a tap on one runs [onClick]. Nothing when there are none. */
    fun addEvents(events: List<EventInstanceData>, onClick: MNAction)
    {
        // An empty list adds neither the title nor any card.
        if (events.isEmpty()) return
        addSectionTitle(R.string.events)
        events.forEach {
            // Every card runs the same onClick; which event was tapped is not passed on.
            addMainContainerComponent(EventListCardComponent(EventListCardModel(EventCard.create(it)).setOnClickHandler { onClick.run() }))
        }
    }

    fun addSpacer(): DividerComponent = addMainContainerComponent(DividerComponent.spaceDivider40dp())

    /** The member's links; [isCurrentUser] shows an empty group too, [editable] lets the links be edited. */
    fun addPersonalLinks(links: List<String>, isCurrentUser: Boolean, editable: Boolean): ContainerComponent?
    {
        // Another member with no links gets no group and a null result; the current user gets the
        // titled group even with no links.
        if (links.isEmpty() && !isCurrentUser) return null
        val group = ContainerComponent(ContainerModel())
        // Editable links open their editor on a tap anywhere in the group.
        if (editable) group.setOnClickListener { PersonalLinksEditFragment.create().show() }
        // While editable, the texts skip their own click listeners and HTML links are off, so a
        // tap anywhere reaches the group's listener and opens the editor; otherwise the links can
        // be followed.
        group.addChild(TextComponent.create(R.string.personal_links, 2097184).setSkipAttachingClickListeners(editable))
        links.forEach { group.addChild(TextComponent(TextModel().setText(it).setHtmlLinkClickEnabled(!editable)).setStyle(3145728).setSkipAttachingClickListeners(editable)) }
        return addMainContainerComponent(group)
    }

    /** An edit field for one profile value; [onChange] gets every edit. */
    fun addEditField(@StringRes title: Int, @StringRes hint: Int, multiline: Boolean, value: String?,
                     onChange: (EditComponent, String) -> Unit): EditComponent
    {
        // A null value shows as an empty field.
        val field = EditComponent(EditModel().setTitleText(title).setHintText(hint).apply { setInputText(value ?: "") })
        field.style = EditComponent.Style.PROFILE_FIXED_FIELD_DARK
        // Single-line fields capitalise sentences; multiline ones use the multiline input style.
        field.inputStyle = if (multiline) EditComponent.InputStyle.MULTILINE else EditComponent.InputStyle.CAP_SENTENCES
        field.textChangeHandler = onChange
        return addMainContainerComponent(field)
    }

    /** Two edit fields side by side (first and last name). */
    fun addSplitEditField(@StringRes leftTitle: Int, @StringRes rightTitle: Int, leftValue: String?, rightValue: String?,
                          onLeftChange: (EditComponent, String) -> Unit, onRightChange: (EditComponent, String) -> Unit): SplitContainerComponent
    {
        // Each side also uses its title as its hint, and capitalises words.
        fun field(title: Int, value: String?, onChange: (EditComponent, String) -> Unit) =
            EditComponent(EditModel().setTitleText(title).setHintText(title).apply { setInputText(value ?: "") }).apply {
                style = EditComponent.Style.PROFILE_FIXED_FIELD_DARK
                inputStyle = EditComponent.InputStyle.CAP_WORDS
                textChangeHandler = onChange
            }
        return addMainContainerComponent(SplitContainerComponent(SplitContainerModel())
                                             .setLeftComponent(field(leftTitle, leftValue, onLeftChange))
                                             .setRightComponent(field(rightTitle, rightValue, onRightChange)))
    }

    /** Scrolls the body so that the component shows. */
    fun scrollToComponent(component: BaseComponent<*, *>?, smooth: Boolean)
    {
        // Returns without scrolling when the component or its view is null.
        val target = component?.rootView ?: return
        var scroll = target.parent
        // Walks up to the nearest ScrollView ancestor; with none, nothing scrolls.
        while (scroll != null && scroll !is ScrollView) scroll = scroll.parent
        val scrollView = scroll as? ScrollView ?: return
        // The target's window y, minus the scroll view's window y, plus the current scroll gives
        // its offset in the scrolled content; for example 900 − 100 + 300 = 1100.
        val top = IntArray(2).also { target.getLocationInWindow(it) }[1] - IntArray(2).also { scrollView.getLocationInWindow(it) }[1] + scrollView.scrollY
        if (smooth) scrollView.smoothScrollTo(0, top) else scrollView.scrollTo(0, top)
    }
    //endregion

    /** Drops an argument once it has been acted on (e.g. the field to scroll to). */
    fun removeArgumentSafe(key: String)
    {
        // Does nothing when the fragment has no arguments.
        arguments?.remove(key)
    }
}
