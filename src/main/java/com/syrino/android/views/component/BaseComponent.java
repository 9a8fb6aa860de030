package com.syrino.android.views.component;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.syrino.android.R;
import com.syrino.android.contexts.MBApplication;
import com.syrino.android.models.component.BaseComponentModel;
import com.syrino.android.models.json.data.ThemeData;
import com.syrino.android.presenters.callbacks.MNCallback;
import com.syrino.android.presenters.callbacks.MNConsumer;
import com.syrino.android.presenters.utils.SubscriptionHandler;
import com.syrino.android.views.holders.ComponentViewHolder;

import butterknife.ButterKnife;

/**
 * A component shows one model in a view inflated from its layout. The view is created once
 * (createView, or attachRootView for a view that exists already), set up once (onInitializeLayout)
 * and then rendered (onRenderLayout) and filled (onPopulateView) each time renderAndPopulate runs,
 * which marking the model dirty does once the view exists.
 * <p>
 * C is the component's own type, so the chainable setters return it; M is its model.
 */
@SuppressWarnings("unchecked")
public abstract class BaseComponent<C, M extends BaseComponentModel<?>> implements SubscriptionHandler
{
    private static final long CLICK_DEBOUNCE_MS = 500L;

    protected M model;
    protected Bundle mSavedInstanceState;

    private View rootView;
    /** The inflater the view was created with; a field, so a subclass may keep its own under the name. */
    public LayoutInflater inflater;
    private boolean layoutInitialized = false;
    private boolean skipAttachingClickListeners = false;
    private long lastClickTime = -CLICK_DEBOUNCE_MS;
    private MNConsumer<C> onClickListener;

    private Integer leftMargin, topMargin, rightMargin, bottomMargin;
    private Integer leftPadding, topPadding, rightPadding, bottomPadding;
    private Integer horizontalGravity;

    public BaseComponent(M model)
    {
        this.model = model;
        model.bindComponent(this::onModelDirty, this::onModelBusy, this::onModelEnabled);
    }

    public M getModel()
    {
        return model;
    }

    //region Lifecycle hooks
    @LayoutRes
    protected abstract int getLayoutResource();

    protected abstract void onInitializeLayout(View view);

    protected abstract void onRenderLayout();

    protected abstract void onPopulateView();

    protected void onShowSpinner(@Nullable Boolean busy)
    {
        onShowSpinner(busy != null && busy);
    }

    protected void onShowSpinner(boolean busy)
    {
    }

    protected void onEnableChanged(boolean enabled)
    {
    }

    /** The root view's click, debounced: the model's click handler gets it, then the component's listener. */
    protected void onClick()
    {
        model.signalClick();
        if (model.isEnabled()) MNCallback.safeInvoke(onClickListener, (C) this);
    }

    public C requestFocus()
    {
        if (rootView != null) rootView.requestFocus();
        return (C) this;
    }
    //endregion

    //region View creation
    public View createView(LayoutInflater inflater)
    {
        return createView(inflater, null, null);
    }

    public View createView(LayoutInflater inflater, @Nullable ViewGroup parent)
    {
        return createView(inflater, parent, null);
    }

    public View createView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState)
    {
        this.inflater = inflater;
        this.mSavedInstanceState = savedInstanceState;
        initializeLayout(inflateRootView(inflater, parent));
        return rootView;
    }

    /** Builds the root view; components that wrap or build a view themselves override this. */
    protected View inflateRootView(LayoutInflater inflater, @Nullable ViewGroup parent)
    {
        return inflater.inflate(getLayoutResource(), parent, false);
    }

    /** Takes an existing view (one of a parent's layout, say) as this component's root view. */
    public C attachRootView(View view)
    {
        this.inflater = LayoutInflater.from(view.getContext());
        initializeLayout(view);
        return (C) this;
    }

    /** Inflates this component's layout into the given container, replacing what it held. */
    public C attachRootView(View container, LayoutInflater inflater)
    {
        ViewGroup group = (ViewGroup) container;
        group.removeAllViews();
        group.addView(createView(inflater, group));
        return (C) this;
    }

    private void initializeLayout(View view)
    {
        rootView = view;
        layoutInitialized = false;
        ButterKnife.bind(this, view);
        if (!skipAttachingClickListeners) attachViewClickListener(view);
        onInitializeLayout(view);
        layoutInitialized = true;
        applySpacing();
    }

    public View getRootView()
    {
        return rootView;
    }

    /** A recycler view holder around this component's (created) view. */
    public ComponentViewHolder<BaseComponent<?, ?>> wrapInVH()
    {
        return new ComponentViewHolder<>(this);
    }

    public boolean hasRootView()
    {
        return rootView != null;
    }

    public boolean isLayoutInitialized()
    {
        return layoutInitialized;
    }

    public ThemeData getThemeContext()
    {
        return model.getThemeContext();
    }

    /** What this component's network calls are made for: the component itself. */
    public SubscriptionHandler getSubscriptionContext()
    {
        return this;
    }
    //endregion

    //region Rendering
    public C renderAndPopulate()
    {
        if (!layoutInitialized) return (C) this;

        rootView.setVisibility(model.getVisibilityFlag());
        applySpacing();
        onEnableChanged(model.isEnabled());
        onRenderLayout();
        onPopulateView();
        if (model.isBusy()) onShowSpinner(Boolean.TRUE);
        return (C) this;
    }

    private void onModelDirty()
    {
        renderAndPopulate();
    }

    private void onModelBusy(Boolean busy)
    {
        if (layoutInitialized) onShowSpinner(busy);
    }

    private void onModelEnabled(Boolean enabled)
    {
        if (layoutInitialized) onEnableChanged(enabled);
    }
    //endregion

    //region Clicks
    public C setOnClickListener(MNConsumer<C> listener)
    {
        onClickListener = listener;
        return (C) this;
    }

    /** Chains as a BaseComponent, so createView follows it on any component. */
    public BaseComponent<C, M> setSkipAttachingClickListeners(boolean skip)
    {
        skipAttachingClickListeners = skip;
        return this;
    }

    protected void attachViewClickListener(View... views)
    {
        for (View view : views)
        {
            view.setOnClickListener(v -> invokeClickListener(true));
        }
    }

    protected void detachRootViewClickListener()
    {
        if (rootView == null) return;
        rootView.setOnClickListener(null);
        rootView.setClickable(false);
    }

    /** Sends a click to onClick; a debounced click within half a second of the last one is dropped. */
    protected void invokeClickListener(boolean debounce)
    {
        long now = SystemClock.elapsedRealtime();
        if (debounce && now - lastClickTime < CLICK_DEBOUNCE_MS) return;
        lastClickTime = now;
        onClick();
    }
    //endregion

    //region Margins and padding (pixels; the Res forms take dimension resources)
    public C withLeftMargin(int px)
    {
        leftMargin = px;
        return applySpacing();
    }

    public C withTopMargin(int px)
    {
        topMargin = px;
        return applySpacing();
    }

    public C withRightMargin(int px)
    {
        rightMargin = px;
        return applySpacing();
    }

    public C withBottomMargin(int px)
    {
        bottomMargin = px;
        return applySpacing();
    }

    public C withHorizontalMargins(int px)
    {
        withLeftMargin(px);
        return withRightMargin(px);
    }

    public C withVerticalMargins(int px)
    {
        withTopMargin(px);
        return withBottomMargin(px);
    }

    public C withLeftMarginRes(@DimenRes int res)
    {
        return withLeftMargin(dimen(res));
    }

    public C withTopMarginRes(@DimenRes int res)
    {
        return withTopMargin(dimen(res));
    }

    public C withRightMarginRes(@DimenRes int res)
    {
        return withRightMargin(dimen(res));
    }

    public C withBottomMarginRes(@DimenRes int res)
    {
        return withBottomMargin(dimen(res));
    }

    public C withHorizontalMarginsRes(@DimenRes int res)
    {
        return withHorizontalMargins(dimen(res));
    }

    public C withVerticalMarginRes(@DimenRes int res)
    {
        return withVerticalMargins(dimen(res));
    }

    public C withDefaultHorizontalMargins()
    {
        return withHorizontalMarginsRes(R.dimen.pixel_16dp);
    }

    public C withLeftPadding(int px)
    {
        leftPadding = px;
        return applySpacing();
    }

    public C withTopPadding(int px)
    {
        topPadding = px;
        return applySpacing();
    }

    public C withRightPadding(int px)
    {
        rightPadding = px;
        return applySpacing();
    }

    public C withBottomPadding(int px)
    {
        bottomPadding = px;
        return applySpacing();
    }

    public C withLeftPaddingRes(@DimenRes int res)
    {
        return withLeftPadding(dimen(res));
    }

    public C withTopPaddingRes(@DimenRes int res)
    {
        return withTopPadding(dimen(res));
    }

    public C withRightPaddingRes(@DimenRes int res)
    {
        return withRightPadding(dimen(res));
    }

    public C withBottomPaddingRes(@DimenRes int res)
    {
        return withBottomPadding(dimen(res));
    }

    public C withHorizontalPaddingRes(@DimenRes int res)
    {
        withLeftPaddingRes(res);
        return withRightPaddingRes(res);
    }

    public C withPaddingRes(@DimenRes int res)
    {
        withHorizontalPaddingRes(res);
        return withVerticalPaddingRes(res);
    }

    public C withVerticalPaddingRes(@DimenRes int res)
    {
        withTopPaddingRes(res);
        return withBottomPaddingRes(res);
    }

    /** 0 start, 1 centre, 2 end: where the view sits in its parent, and its text or children in it. */
    public C setHorizontalAlignment(int alignment)
    {
        horizontalGravity = alignment == 1 ? Gravity.CENTER_HORIZONTAL : alignment == 2 ? Gravity.END : Gravity.START;
        return applySpacing();
    }

    private static int dimen(@DimenRes int res)
    {
        return res == 0 ? 0 : MBApplication.getContext().getResources().getDimensionPixelSize(res);
    }

    /** Applies the margins, padding and alignment set so far, once the root view exists. */
    private C applySpacing()
    {
        if (rootView == null) return (C) this;

        if (leftMargin != null || topMargin != null || rightMargin != null || bottomMargin != null)
        {
            ViewGroup.LayoutParams params = rootView.getLayoutParams();
            ViewGroup.MarginLayoutParams margins = params instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) params
                : params != null ? new ViewGroup.MarginLayoutParams(params)
                : new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (leftMargin != null) margins.leftMargin = leftMargin;
            if (topMargin != null) margins.topMargin = topMargin;
            if (rightMargin != null) margins.rightMargin = rightMargin;
            if (bottomMargin != null) margins.bottomMargin = bottomMargin;
            rootView.setLayoutParams(margins);
        }

        if (horizontalGravity != null)
        {
            ViewGroup.LayoutParams params = rootView.getLayoutParams();
            if (params instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) params).gravity = horizontalGravity;
            if (params instanceof FrameLayout.LayoutParams) ((FrameLayout.LayoutParams) params).gravity = horizontalGravity;
            if (rootView instanceof TextView)
            {
                TextView text = (TextView) rootView;
                text.setGravity((text.getGravity() & Gravity.VERTICAL_GRAVITY_MASK) | horizontalGravity);
            }
            else if (rootView instanceof LinearLayout)
            {
                LinearLayout layout = (LinearLayout) rootView;
                layout.setGravity((layout.getGravity() & Gravity.VERTICAL_GRAVITY_MASK) | horizontalGravity);
            }
        }

        if (leftPadding != null || topPadding != null || rightPadding != null || bottomPadding != null)
        {
            rootView.setPadding(
                leftPadding != null ? leftPadding : rootView.getPaddingLeft(),
                topPadding != null ? topPadding : rootView.getPaddingTop(),
                rightPadding != null ? rightPadding : rootView.getPaddingRight(),
                bottomPadding != null ? bottomPadding : rootView.getPaddingBottom());
        }
        return (C) this;
    }
    //endregion
}
