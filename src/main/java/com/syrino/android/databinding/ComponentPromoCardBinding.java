/*
 * Gives typed access to the views of a promo card from component_promo_card: image, badge, price
 * tile, title and subtitle texts, and two buttons, all children of a LinearLayout root. inflate
 * builds the card without letting the inflater attach it, attaches it to parent itself when asked,
 * then calls bind. bind finds the seven children by id in a fixed order and throws on the first
 * one missing. Only then does it construct the binding, so every field is set.
 */
package com.syrino.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.syrino.android.R;
import com.syrino.android.views.ui.AsyncImageView;
import com.syrino.android.views.ui.BadgeView;
import com.syrino.android.views.ui.ButtonView;
import com.syrino.android.views.ui.CustomTextView;
import com.syrino.android.views.ui.PriceTileView;

/**
 * View binding of component_promo_card.xml, written by hand as Gradle's view binding would generate it.
 */
public final class ComponentPromoCardBinding
{
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AsyncImageView avatarImage;
    @NonNull
    public final BadgeView badge;
    @NonNull
    public final PriceTileView priceView;
    @NonNull
    public final CustomTextView titleText;
    @NonNull
    public final CustomTextView subtitleText;
    @NonNull
    public final ButtonView leftButton;
    @NonNull
    public final ButtonView rightButton;

    private ComponentPromoCardBinding(@NonNull LinearLayout rootView, @NonNull AsyncImageView avatarImage, @NonNull BadgeView badge, @NonNull PriceTileView priceView, @NonNull CustomTextView titleText, @NonNull CustomTextView subtitleText, @NonNull ButtonView leftButton, @NonNull ButtonView rightButton)
    {
        this.rootView = rootView;
        this.avatarImage = avatarImage;
        this.badge = badge;
        this.priceView = priceView;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.leftButton = leftButton;
        this.rightButton = rightButton;
    }

    @NonNull
    public LinearLayout getRoot()
    {
        return rootView;
    }

    @NonNull
    public static ComponentPromoCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent)
    {
        // Passing parent with attachToRoot false returns the card's own root while still sizing it
        // by parent's layout parameters; parent may be null when attachToParent is false.
        View root = inflater.inflate(R.layout.component_promo_card, parent, false);
        // Attaching here rather than in inflate keeps root pointing at the card; with a null
        // parent this line throws NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ComponentPromoCardBinding bind(@NonNull View rootView)
    {
        AsyncImageView avatarImage = rootView.findViewById(R.id.avatar_image);
        // Checks run in field order, so when both badge and left_button are missing the error
        // names badge.
        if (avatarImage == null) throw new NullPointerException("Missing required view with ID: avatar_image");
        BadgeView badge = rootView.findViewById(R.id.badge);
        if (badge == null) throw new NullPointerException("Missing required view with ID: badge");
        PriceTileView priceView = rootView.findViewById(R.id.price_view);
        if (priceView == null) throw new NullPointerException("Missing required view with ID: price_view");
        CustomTextView titleText = rootView.findViewById(R.id.title_text);
        if (titleText == null) throw new NullPointerException("Missing required view with ID: title_text");
        CustomTextView subtitleText = rootView.findViewById(R.id.subtitle_text);
        if (subtitleText == null) throw new NullPointerException("Missing required view with ID: subtitle_text");
        ButtonView leftButton = rootView.findViewById(R.id.left_button);
        if (leftButton == null) throw new NullPointerException("Missing required view with ID: left_button");
        ButtonView rightButton = rootView.findViewById(R.id.right_button);
        if (rightButton == null) throw new NullPointerException("Missing required view with ID: right_button");
        // The cast to LinearLayout throws ClassCastException if the layout's root is another type.
        return new ComponentPromoCardBinding((LinearLayout) rootView, avatarImage, badge, priceView, titleText, subtitleText, leftButton, rightButton);
    }
}
