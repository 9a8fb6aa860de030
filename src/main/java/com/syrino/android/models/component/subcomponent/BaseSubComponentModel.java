package com.syrino.android.models.component.subcomponent;

import com.syrino.android.models.component.BaseComponentModel;

/**
 * Model of a sub-component: a small item that a component lays out inside its own view (a title
 * bar's gutter items), found again by its id.
 */
public abstract class BaseSubComponentModel<T> extends BaseComponentModel<T>
{
}
