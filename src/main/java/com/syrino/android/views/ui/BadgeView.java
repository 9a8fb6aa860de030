/*
 * Builds its three children in code and fills them from a BadgeModel. setBadgeModel stores the
 * model, then sets the text, an optional text color and background tint, both icons, and the left
 * icon's color filter. The right icon takes clicks through setRightIconClickListener. A null model
 * is stored and leaves the views as they were.
 */
package com.syrino.android.views.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrino.android.R;
import com.syrino.android.models.view.BadgeModel;

/**
 * A small rounded badge: optional left icon, text, optional right icon with its own click.
 */
public class BadgeView extends LinearLayout
{
    private final ImageView leftIcon;
    private final CustomTextView text;
    private final ImageView rightIcon;
    private BadgeModel badgeModel;

    public BadgeView(Context context)
    {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.rounded_rectangle_4dp_fill);
        int padding = getResources().getDimensionPixelSize(R.dimen.pixel_5dp);
        // Vertical padding is half the horizontal, rounded down by integer division, so 11px sides
        // give 5px top and bottom.
        setPadding(padding, padding / 2, padding, padding / 2);
        leftIcon = new ImageView(context);
        text = new CustomTextView(context);
        rightIcon = new ImageView(context);
        addView(leftIcon);
        addView(text);
        addView(rightIcon);
    }

    public BadgeModel getBadgeModel()
    {
        return badgeModel;
    }

    public void setBadgeModel(BadgeModel model)
    {
        badgeModel = model;
        if (model == null) return;
        text.setText(model.getText());
        // A null color leaves the current text color or tint in place, so a later model without
        // one keeps the earlier model's.
        if (model.getTextColor() != null) text.setTextColor(model.getTextColor());
        if (model.getBackgroundColor() != null) setBackgroundTintList(ColorStateList.valueOf(model.getBackgroundColor()));
        setIcon(leftIcon, model.getLeftIconResId());
        setIcon(rightIcon, model.getRightIconResId());
        if (model.getIconColor() != null) leftIcon.setColorFilter(model.getIconColor());
    }

    public void setRightIconClickListener(View.OnClickListener listener)
    {
        rightIcon.setOnClickListener(listener);
    }

    /**
     * A resource id of 0 means no icon: the view is gone and its old image is left in it, unseen.
     */
    private static void setIcon(ImageView view, int resId)
    {
        view.setVisibility(resId != 0 ? VISIBLE : GONE);
        if (resId != 0) view.setImageResource(resId);
    }
}
