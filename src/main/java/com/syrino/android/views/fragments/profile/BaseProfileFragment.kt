package com.syrino.android.views.fragments.profile

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.content.shared.StackedAvatarModel
import com.syrino.android.models.component.generic.ContainerModel
import com.syrino.android.models.component.generic.EditModel
import com.syrino.android.models.component.generic.SplitContainerModel
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.content.shared.StackedAvatarComponent
import com.syrino.android.views.component.generic.ContainerComponent
import com.syrino.android.views.component.generic.EditComponent
import com.syrino.android.views.component.generic.SplitContainerComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.generic.ViewComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.component.FullComponentFragment

/**
 * A member's profile screen: a title bar over the member's background image, and a main column
 * (avatar, texts, badge groups, links, fields) built with the add... helpers. T is the screen's
 * own type.
 */
abstract class BaseProfileFragment<T : BaseProfileFragment<T>> : FullComponentFragment()
{
    private val titleModel: TitleModel by lazy { TitleModel.createFor(this).setColorStyle(1) }
    private val mainContainer = ContainerComponent(ContainerModel())
    private var spinner: ViewComponent<ProgressBar>? = null

    override fun onSetupComponents()
    {
        TitleComponent(titleModel).attachToFragment(this)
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

    fun setBackgroundImage(bitmap: Bitmap)
    {
        withContainerBackgroundColor(android.graphics.Color.BLACK)
        view?.findViewById<ImageView>(R.id.profile_background)?.setImageBitmap(bitmap)
            ?: addMainContainerComponent(ViewComponent(ImageView(requireContext()).apply {
                id = R.id.profile_background
                scaleType = ImageView.ScaleType.CENTER_CROP
                adjustViewBounds = true
                setImageBitmap(bitmap)
            }))
    }

    //region Main column
    fun clearMainContainer()
    {
        mainContainer.clearChildren()
    }

    fun <C : BaseComponent<*, *>> addMainContainerComponent(component: C): C
    {
        mainContainer.addChild(component)
        return component
    }

    fun addSpinnerPlaceholder()
    {
        spinner = addMainContainerComponent(ViewComponent(ProgressBar(requireContext())))
    }

    fun removeSpinnerPlaceholder()
    {
        spinner?.let { mainContainer.removeChild(it) }
        spinner = null
    }

    @JvmOverloads
    fun addAvatar(url: String, isPulsing: Boolean = false): StackedAvatarComponent =
        addMainContainerComponent(StackedAvatarComponent(StackedAvatarModel().addAvatar(url, if (isPulsing) 1 else 0)
                                                            .setSize(R.dimen.pixel_80dp)))

    /** A new avatar not saved yet. */
    fun addAvatar(bitmap: Bitmap): ViewComponent<ImageView> =
        addMainContainerComponent(ViewComponent(ImageView(requireContext()).apply { setImageBitmap(bitmap) }))

    /** A text in the given style; [maxLines] 0 lets it wrap freely. */
    @JvmOverloads
    fun addText(text: String, style: Int, maxLines: Int = 0): TextComponent
    {
        val model = TextModel().setText(text)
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
        group.addChild(TextComponent.create(title, 2097184))
        badges.forEach { badge ->
            val text = TextModel().setText(badge.text)
            if (onBadgeTapped != null) text.setOnClickHandler { onBadgeTapped.accept(badge) }
            group.addChild(TextComponent(text))
        }
        return addMainContainerComponent(group)
    }

    @JvmOverloads
    fun addBadgeGroup(@StringRes title: Int, badges: Array<BadgeModel>, onBadgeTapped: MNConsumer<BadgeModel>? = null): ContainerComponent =
        addBadgeGroup(title.getString(), badges, onBadgeTapped)

    /** The member's links; [isCurrentUser] shows an empty group too, [editable] lets the links be edited. */
    fun addPersonalLinks(links: List<String>, isCurrentUser: Boolean, editable: Boolean): ContainerComponent?
    {
        if (links.isEmpty() && !isCurrentUser) return null
        val group = ContainerComponent(ContainerModel())
        group.addChild(TextComponent.create(R.string.personal_links, 2097184))
        links.forEach { group.addChild(TextComponent(TextModel().setText(it).setHtmlLinkClickEnabled(!editable))) }
        return addMainContainerComponent(group)
    }

    /** An edit field for one profile value; [onChange] gets every edit. */
    fun addEditField(@StringRes title: Int, @StringRes hint: Int, multiline: Boolean, value: String?,
                     onChange: (EditComponent, String) -> Unit): EditComponent
    {
        val field = EditComponent(EditModel().setTitleText(title).setHintText(hint).apply { setInputText(value ?: "") })
        field.style = EditComponent.Style.PROFILE_FIXED_FIELD
        field.inputStyle = if (multiline) EditComponent.InputStyle.MULTILINE else EditComponent.InputStyle.CAP_SENTENCES
        field.textChangeHandler = onChange
        return addMainContainerComponent(field)
    }

    /** Two edit fields side by side (first and last name). */
    fun addSplitEditField(@StringRes leftTitle: Int, @StringRes rightTitle: Int, leftValue: String?, rightValue: String?,
                          onLeftChange: (EditComponent, String) -> Unit, onRightChange: (EditComponent, String) -> Unit): SplitContainerComponent
    {
        fun field(title: Int, value: String?, onChange: (EditComponent, String) -> Unit) =
            EditComponent(EditModel().setTitleText(title).setHintText(title).apply { setInputText(value ?: "") }).apply {
                style = EditComponent.Style.PROFILE_FIXED_FIELD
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
        val target = component?.rootView ?: return
        var scroll = target.parent
        while (scroll != null && scroll !is ScrollView) scroll = scroll.parent
        val scrollView = scroll as? ScrollView ?: return
        val top = IntArray(2).also { target.getLocationInWindow(it) }[1] - IntArray(2).also { scrollView.getLocationInWindow(it) }[1] + scrollView.scrollY
        if (smooth) scrollView.smoothScrollTo(0, top) else scrollView.scrollTo(0, top)
    }
    //endregion

    /** Drops an argument once it has been acted on (e.g. the field to scroll to). */
    fun removeArgumentSafe(key: String)
    {
        arguments?.remove(key)
    }
}
