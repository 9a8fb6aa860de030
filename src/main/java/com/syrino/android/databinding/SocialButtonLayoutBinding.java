/*
 * Binds the text and icon of social_button_layout, a LinearLayout, into public final fields.
 * inflate creates the layout, attaches it to parent only when attachToParent is set, and passes it
 * to bind. bind requires both children and throws before building the binding if either is
 * missing.
 */
package com.syrino.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.syrino.android.R;

/**
 * View binding of social_button_layout.xml, written by hand as Gradle's view binding would generate it.
 */
public final class SocialButtonLayoutBinding
{
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView socialButtonText;
    @NonNull
    public final ImageView socialButtonIcon;

    private SocialButtonLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView socialButtonText, @NonNull ImageView socialButtonIcon)
    {
        this.rootView = rootView;
        this.socialButtonText = socialButtonText;
        this.socialButtonIcon = socialButtonIcon;
    }

    @NonNull
    public LinearLayout getRoot()
    {
        return rootView;
    }

    @NonNull
    public static SocialButtonLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent)
    {
        // attachToRoot false returns the layout's own root for binding; parent only contributes
        // layout parameters and may be null when not attaching.
        View root = inflater.inflate(R.layout.social_button_layout, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static SocialButtonLayoutBinding bind(@NonNull View rootView)
    {
        TextView socialButtonText = rootView.findViewById(R.id.social_button_text);
        // A layout without social_button_text fails here with a NullPointerException naming that
        // id, before the icon is looked up.
        if (socialButtonText == null) throw new NullPointerException("Missing required view with ID: social_button_text");
        ImageView socialButtonIcon = rootView.findViewById(R.id.social_button_icon);
        if (socialButtonIcon == null) throw new NullPointerException("Missing required view with ID: social_button_icon");
        // rootView must be a LinearLayout, or the cast throws ClassCastException.
        return new SocialButtonLayoutBinding((LinearLayout) rootView, socialButtonText, socialButtonIcon);
    }
}
