/*
 * Binds title_gutter_avatar, a FrameLayout holding a SpinnerView, a StackedAvatarView and a
 * PulsatorLayout, into typed fields. inflate builds the layout, attaches it to parent only on
 * request, and calls bind. bind resolves the three children by id, throws on the first that is
 * absent, and constructs the binding only when all are found.
 */
package com.syrino.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.syrino.android.R;
import com.syrino.android.views.ui.SpinnerView;
import com.syrino.android.views.ui.StackedAvatarView;
import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/**
 * View binding of title_gutter_avatar.xml, written by hand as Gradle's view binding would generate it.
 */
public final class TitleGutterAvatarBinding
{
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final SpinnerView avatarSpinner;
    @NonNull
    public final StackedAvatarView avatarImages;
    @NonNull
    public final PulsatorLayout avatarPulse;

    private TitleGutterAvatarBinding(@NonNull FrameLayout rootView, @NonNull SpinnerView avatarSpinner, @NonNull StackedAvatarView avatarImages, @NonNull PulsatorLayout avatarPulse)
    {
        this.rootView = rootView;
        this.avatarSpinner = avatarSpinner;
        this.avatarImages = avatarImages;
        this.avatarPulse = avatarPulse;
    }

    @NonNull
    public FrameLayout getRoot()
    {
        return rootView;
    }

    @NonNull
    public static TitleGutterAvatarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent)
    {
        // The false keeps the inflater from attaching, so the FrameLayout itself is returned and
        // bound; parent still provides layout parameters.
        View root = inflater.inflate(R.layout.title_gutter_avatar, parent, false);
        // parent must be non-null when attachToParent is true, or addView throws
        // NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static TitleGutterAvatarBinding bind(@NonNull View rootView)
    {
        SpinnerView avatarSpinner = rootView.findViewById(R.id.avatar_spinner);
        // Missing views fail in field order: without avatar_spinner the error names it, even if
        // the others are absent too.
        if (avatarSpinner == null) throw new NullPointerException("Missing required view with ID: avatar_spinner");
        StackedAvatarView avatarImages = rootView.findViewById(R.id.avatar_images);
        if (avatarImages == null) throw new NullPointerException("Missing required view with ID: avatar_images");
        PulsatorLayout avatarPulse = rootView.findViewById(R.id.avatar_pulse);
        if (avatarPulse == null) throw new NullPointerException("Missing required view with ID: avatar_pulse");
        // Throws ClassCastException when rootView is not a FrameLayout.
        return new TitleGutterAvatarBinding((FrameLayout) rootView, avatarSpinner, avatarImages, avatarPulse);
    }
}
