/*
 * Binds title_gutter_button, a FrameLayout holding a ButtonView and a PulsatorLayout. inflate
 * creates the layout, attaches it itself when asked, and calls bind, which finds both children by
 * id and throws before construction if one is missing.
 */
package com.syrino.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.syrino.android.R;
import com.syrino.android.views.ui.ButtonView;
import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/**
 * View binding of title_gutter_button.xml, written by hand as Gradle's view binding would generate it.
 */
public final class TitleGutterButtonBinding
{
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ButtonView button;
    @NonNull
    public final PulsatorLayout buttonPulse;

    private TitleGutterButtonBinding(@NonNull FrameLayout rootView, @NonNull ButtonView button, @NonNull PulsatorLayout buttonPulse)
    {
        this.rootView = rootView;
        this.button = button;
        this.buttonPulse = buttonPulse;
    }

    @NonNull
    public FrameLayout getRoot()
    {
        return rootView;
    }

    @NonNull
    public static TitleGutterButtonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent)
    {
        // Inflating without attaching returns the layout's own FrameLayout root, which bind needs;
        // parent may be null unless attachToParent is true.
        View root = inflater.inflate(R.layout.title_gutter_button, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static TitleGutterButtonBinding bind(@NonNull View rootView)
    {
        ButtonView button = rootView.findViewById(R.id.button);
        // A missing button stops here with a NullPointerException naming the id; button_pulse is
        // then not looked up.
        if (button == null) throw new NullPointerException("Missing required view with ID: button");
        PulsatorLayout buttonPulse = rootView.findViewById(R.id.button_pulse);
        if (buttonPulse == null) throw new NullPointerException("Missing required view with ID: button_pulse");
        // A root of any type other than FrameLayout makes this cast throw ClassCastException.
        return new TitleGutterButtonBinding((FrameLayout) rootView, button, buttonPulse);
    }
}
