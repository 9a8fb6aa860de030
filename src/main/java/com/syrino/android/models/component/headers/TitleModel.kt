package com.syrino.android.models.component.headers

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.component.subcomponent.title.BadgeGutterModel
import com.syrino.android.models.component.subcomponent.title.BaseGutterModel
import com.syrino.android.models.component.subcomponent.title.IconGutterModel
import com.syrino.android.models.component.subcomponent.title.TextGutterModel
import com.syrino.android.models.data.Community
import com.syrino.android.models.json.data.ThemeData
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.callbacks.MNResponder
import com.syrino.android.views.fragments.MBFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.ShowDrawerButton

/**
 * A title bar: gutter items on the left, in the center and on the right, found by their ids, and
 * its corner style (0 square, 1 rounded top), color style and shadow.
 *
 * Color styles: 0 white, 1 grey_2, 2 translucent grey, 3 color_19, 100 the theme's header color,
 * 101 its button color, 200/201 a custom color with dark/light items, 999 the header color with
 * the items' own colors.
 */
class TitleModel : BaseComponentModel<TitleModel>()
{
    private val left = mutableListOf<BaseGutterModel<out BaseGutterModel<*>>>()
    private val center = mutableListOf<BaseGutterModel<out BaseGutterModel<*>>>()
    private val right = mutableListOf<BaseGutterModel<out BaseGutterModel<*>>>()

    val leftItems: List<BaseGutterModel<out BaseGutterModel<*>>> get() = left
    val centerItems: List<BaseGutterModel<out BaseGutterModel<*>>> get() = center
    /** Left to right: the secondary action, then the primary one at the edge. */
    val rightItems: List<BaseGutterModel<out BaseGutterModel<*>>> get() = right.sortedBy { if (it.id == PRIMARY_RIGHT) 1 else 0 }

    var cornerStyle = 0
        private set
    var colorStyle = 0
        private set
    @ColorInt var customBackgroundColor = 0
        private set
    var hasShadow = true
        private set

    /** The gutter items take their colours from a theme: the space's, else the network's. */
    override fun getThemeContext(): ThemeData = super.getThemeContext() ?: Community.current().theme

    //region Styles
    fun setCornerStyle(style: Int): TitleModel = apply { cornerStyle = style }

    fun setColorStyle(style: Int): TitleModel = apply { colorStyle = style }

    /** A custom background; a light one gets dark items. */
    fun setCustomStyle(@ColorInt color: Int, isLight: Boolean): TitleModel = apply {
        customBackgroundColor = color
        colorStyle = if (isLight) 200 else 201
    }

    fun toggleShadow(show: Boolean): TitleModel = apply { hasShadow = show }
    //endregion

    //region Items
    fun getLeftItem(id: String): BaseGutterModel<*>? = left.firstOrNull { it.id == id }

    fun getCenterItem(id: String): BaseGutterModel<*>? = center.firstOrNull { it.id == id }

    fun getRightItem(id: String): BaseGutterModel<*>? = right.firstOrNull { it.id == id }

    private fun put(items: MutableList<BaseGutterModel<out BaseGutterModel<*>>>, id: String, item: BaseGutterModel<out BaseGutterModel<*>>): TitleModel = apply {
        item.setId(id)
        val index = items.indexOfFirst { it.id == id }
        if (index >= 0) items[index] = item else items.add(item)
    }

    @JvmOverloads
    fun setTitle(title: String, handler: MNConsumer<TextGutterModel>? = null): TitleModel =
        put(center, TITLE, TextGutterModel().setText(title).also { it.setOnClickHandler(handler) })

    @JvmOverloads
    fun setTitle(@StringRes title: Int, handler: MNConsumer<TextGutterModel>? = null): TitleModel =
        setTitle(getString(title), handler)

    @JvmOverloads
    fun setPrimaryLeftIcon(@DrawableRes icon: Int, handler: MNConsumer<IconGutterModel>? = null): TitleModel =
        put(left, PRIMARY_LEFT, IconGutterModel().setIconRes(icon).also { it.setOnClickHandler(handler) })

    fun setPrimaryLeftTextButton(@StringRes text: Int, handler: MNConsumer<TextGutterModel>): TitleModel =
        put(left, PRIMARY_LEFT, TextGutterModel().setText(text).setDefaultLeftMargin().also { it.setOnClickHandler(handler) })

    @JvmOverloads
    fun setPrimaryRightIcon(@DrawableRes icon: Int, handler: MNConsumer<IconGutterModel>? = null): TitleModel =
        put(right, PRIMARY_RIGHT, IconGutterModel().setIconRes(icon).also { it.setOnClickHandler(handler) })

    fun setPrimaryRightTextButton(text: String, handler: MNConsumer<TextGutterModel>): TitleModel =
        put(right, PRIMARY_RIGHT, TextGutterModel().setText(text).setDefaultRightMargin().also { it.setOnClickHandler(handler) })

    fun setPrimaryRightTextButton(@StringRes text: Int, handler: MNConsumer<TextGutterModel>): TitleModel =
        setPrimaryRightTextButton(getString(text), handler)

    fun setSecondaryRightIcon(@DrawableRes icon: Int, handler: MNConsumer<IconGutterModel>): TitleModel =
        put(right, SECONDARY_RIGHT, IconGutterModel().setIconRes(icon).also { it.setOnClickHandler(handler) })

    fun setSecondaryRightBadge(badge: BadgeModel): TitleModel =
        put(right, SECONDARY_RIGHT, BadgeGutterModel().setBadge(badge).setDefaultRightMargin())

    fun removePrimaryRightItem(): TitleModel = apply { right.removeAll { it.id == PRIMARY_RIGHT } }

    fun removeSecondaryRightItem(): TitleModel = apply { right.removeAll { it.id == SECONDARY_RIGHT } }

    fun clearRight(): TitleModel = apply { right.clear() }

    /** A back arrow (a close icon in a popup); the handler may consume the click by returning true. */
    @JvmOverloads
    fun setPrimaryLeftAsBackOrDismiss(fragment: MBFragment, handler: MNResponder<Boolean, IconGutterModel>? = null): TitleModel
    {
        val icon = IconGutterModel()
        if (FragmentNavigator.isPopupNavigation(fragment)) icon.setIconRes(R.drawable.close_24) else icon.setIconBackArrow()
        icon.setOnClickHandler { if (handler?.accept(it) != true) FragmentNavigator.handleBackPressed() }
        return put(left, PRIMARY_LEFT, icon)
    }

    /** The menu icon, which opens the network drawer. */
    fun setPrimaryLeftAsDrawer(): TitleModel =
        put(left, PRIMARY_LEFT, IconGutterModel().setIconMenu().also { it.setOnClickHandler { MBApplication.getMainActivity().openDrawer(true) } })

    /** The drawer button for a @ShowDrawerButton screen, else back or dismiss. */
    fun setPrimaryLeftDefault(fragment: MBFragment): TitleModel =
        if (fragment.javaClass.isAnnotationPresent(ShowDrawerButton::class.java)) setPrimaryLeftAsDrawer() else setPrimaryLeftAsBackOrDismiss(fragment)
    //endregion

    //region Item state
    fun togglePrimaryRightEnabled(enabled: Boolean): TitleModel = apply { getRightItem(PRIMARY_RIGHT)?.markEnabled(enabled) }

    fun togglePrimaryLeftBusy(busy: Boolean): TitleModel = apply { getLeftItem(PRIMARY_LEFT)?.markBusy(busy) }

    fun setRightIconIndicator(id: String, count: Int): TitleModel =
        apply { (getRightItem(id) as? IconGutterModel)?.setIndicatorCount(count) }

    fun toggleLeftItemCoachmark(id: String, show: Boolean): TitleModel = apply { getLeftItem(id)?.setCoachmarkShown(show) }

    fun toggleCenterItemHidden(id: String, hidden: Boolean): TitleModel = apply { getCenterItem(id)?.toggleHidden(hidden) }

    fun toggleCenterItemGone(id: String, gone: Boolean): TitleModel = apply { getCenterItem(id)?.toggleGone(gone) }
    //endregion

    companion object
    {
        const val PRIMARY_LEFT = "ID:Primary_Left_Action"
        const val TITLE = "ID:Title"
        const val PRIMARY_RIGHT = "ID:Primary_Right_Action"
        const val SECONDARY_RIGHT = "ID:Secondary_Right_Action"

        /** A title for the fragment's screen, with its default left action. */
        @JvmStatic
        fun createFor(fragment: MBFragment): TitleModel = TitleModel().setPrimaryLeftDefault(fragment)
    }
}
