/*
 * Holds an ordered, mutable list of components and four optional margins. The + and - operators
 * work on a clone and leave the receiver unchanged. The +=, -= and add/remove methods change the
 * receiver and return it for chaining. The margins are only stored by the with...Margin setters
 * and take effect when applyMargins is called on a container view.
 */
package com.syrino.android.views.component

import android.view.View

import com.syrino.android.extensions.setMargins
import com.syrino.android.presenters.utils.HackUtil

class ComponentGroup : Cloneable, Iterable<BaseComponent<*, *>> {
    private val components: MutableList<BaseComponent<*, *>> = mutableListOf()
    private var leftMargin: Int? = null
    private var rightMargin: Int? = null
    private var topMargin: Int? = null
    private var bottomMargin: Int? = null

    override fun iterator(): Iterator<BaseComponent<*, *>> = components.iterator()

    /**
     * The copy is shallow: the new group gets its own list but shares the same component
     * instances, so changing a component through one group shows in the other. Each component is
     * added with +=, which calls addComponent on the new group.
     */
    public override fun clone(): ComponentGroup = ComponentGroup().also { group ->
        components.forEach { component -> group += component }
        group.topMargin = topMargin
        group.rightMargin = rightMargin
        group.bottomMargin = bottomMargin
        group.leftMargin = leftMargin
    }

    operator fun get(index: Int): BaseComponent<*, *> = components[index]

    /**
     * Example: g + c returns a new group holding g's components followed by c, while g keeps its
     * old size.
     */
    operator fun plus(component: BaseComponent<*, *>): ComponentGroup = clone().addComponent(component)

    operator fun plusAssign(component: BaseComponent<*, *>) {
        addComponent(component)
    }

    operator fun minus(component: BaseComponent<*, *>): ComponentGroup = clone().removeComponent(component)

    operator fun minusAssign(component: BaseComponent<*, *>) {
        removeComponent(component)
    }

    val isEmpty: Boolean
        get() = components.isEmpty()

    fun size(): Int {
        return components.size
    }

    fun clear() {
        components.clear()
    }

    fun addComponent(component: BaseComponent<*, *>): ComponentGroup {
        components.add(component)
        return this
    }

    /**
     * A negative index appends to the end, like the one-argument overload. An index above the
     * current size makes the list throw IndexOutOfBoundsException.
     */
    fun addComponent(component: BaseComponent<*, *>, index: Int): ComponentGroup {
        if (index < 0) {
            components.add(component)
        } else {
            components.add(index, component)
        }
        return this
    }

    fun removeComponent(component: BaseComponent<*, *>): ComponentGroup {
        components.remove(component)
        return this
    }

    fun containsComponent(component: BaseComponent<*, *>): Boolean {
        return components.contains(component)
    }

    fun appendList(list: List<BaseComponent<*, *>>) {
        components.addAll(list)
    }

    /**
     * Returns a snapshot copy, so later adds or removes on the group do not change it.
     */
    fun toList(): List<BaseComponent<*, *>> = ArrayList(components)

    fun withLeftMargin(leftMarginDp: Int?): ComponentGroup {
        this.leftMargin = leftMarginDp
        return this
    }

    fun withRightMargin(rightMarginDp: Int?): ComponentGroup {
        this.rightMargin = rightMarginDp
        return this
    }

    fun withTopMargin(topMarginDp: Int?): ComponentGroup {
        this.topMargin = topMarginDp
        return this
    }

    fun withBottomMargin(bottomMarginDp: Int?): ComponentGroup {
        this.bottomMargin = bottomMarginDp
        return this
    }

    fun applyMargins(groupContainerView: View) {
        groupContainerView.setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
    }

    fun renderAndPopulate() {
        HackUtil.forEach(components) { component -> component.renderAndPopulate() }
    }
}
