package com.syrino.android.views.component.subcomponent;

import com.syrino.android.models.component.subcomponent.BaseSubComponentModel;
import com.syrino.android.views.component.BaseComponent;

/**
 * A component that another component creates and places inside its own view, such as a title
 * bar's gutter items.
 */
public abstract class BaseSubComponent<C, M extends BaseSubComponentModel<?>>
    extends BaseComponent<C, M>
{
    public BaseSubComponent(M model)
    {
        super(model);
    }
}
