package com.syrino.android.views.component;

import android.view.View;
import android.view.ViewGroup;

import com.syrino.android.R;
import com.syrino.android.models.component.BaseComponentModel;

/**
 * A component made of child components, stacked in order in a vertical layout. Children are
 * added in onSetupComponents, which runs once the composite's view exists, or at any later time;
 * each child's view is created (or reused) and rendered as it is added.
 */
public abstract class BaseCompositeComponent<C, M extends BaseComponentModel<?>>
    extends BaseComponent<C, M>
{
    protected final ComponentGroup components = new ComponentGroup();

    public BaseCompositeComponent(M model)
    {
        super(model);
    }

    protected abstract void onSetupComponents();

    @Override
    protected int getLayoutResource()
    {
        return R.layout.component_composite;
    }

    @Override
    protected void onInitializeLayout(View view)
    {
        int index = 0;
        for (BaseComponent<?, ?> component : components)
        {
            attachChild(component, index++);
        }
        onSetupComponents();
    }

    @Override
    public C renderAndPopulate()
    {
        super.renderAndPopulate();
        if (isLayoutInitialized())
        {
            for (BaseComponent<?, ?> component : components.toList())
            {
                component.renderAndPopulate();
            }
        }
        return getSelf();
    }

    @SuppressWarnings("unchecked")
    private C getSelf()
    {
        return (C) this;
    }

    public int size()
    {
        return components.size();
    }

    public C addComponent(BaseComponent<?, ?> component)
    {
        return addComponent(component, -1);
    }

    /** A negative index appends. */
    public C addComponent(BaseComponent<?, ?> component, int index)
    {
        components.addComponent(component, index);
        if (hasRootView()) attachChild(component, index);
        return getSelf();
    }

    public C removeComponent(BaseComponent<?, ?> component)
    {
        components.removeComponent(component);
        detachChild(component);
        return getSelf();
    }

    public C removeComponent(int index)
    {
        return removeComponent(components.get(index));
    }

    public C clearAllComponents()
    {
        for (BaseComponent<?, ?> component : components)
        {
            detachChild(component);
        }
        components.clear();
        return getSelf();
    }

    /** The view the children's views go in: the root view unless a subclass's layout says otherwise. */
    protected ViewGroup getChildContainer()
    {
        return (ViewGroup) getRootView();
    }

    private void attachChild(BaseComponent<?, ?> component, int index)
    {
        ViewGroup group = getChildContainer();
        View view = component.hasRootView()
            ? component.getRootView()
            : component.createView(inflater, group, mSavedInstanceState);
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        group.addView(view, index < 0 ? group.getChildCount() : Math.min(index, group.getChildCount()));
        component.renderAndPopulate();
    }

    private void detachChild(BaseComponent<?, ?> component)
    {
        View view = component.getRootView();
        if (view != null && hasRootView() && view.getParent() == getChildContainer())
        {
            getChildContainer().removeView(view);
        }
    }
}
