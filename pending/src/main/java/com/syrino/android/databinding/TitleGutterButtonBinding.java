package com.syrino.android.databinding;

import android.view.View;
import android.widget.FrameLayout;

import com.syrino.android.R;
import com.syrino.android.views.ui.ButtonView;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/** View binding for res/layout/title_gutter_button.xml. */
public final class TitleGutterButtonBinding
{
    public final FrameLayout root;
    public final PulsatorLayout buttonPulse;
    public final ButtonView button;

    private TitleGutterButtonBinding(View root)
    {
        this.root = (FrameLayout) root;
        buttonPulse = root.findViewById(R.id.button_pulse);
        button = root.findViewById(R.id.button);
    }

    public FrameLayout getRoot()
    {
        return root;
    }

    public static TitleGutterButtonBinding bind(View root)
    {
        return new TitleGutterButtonBinding(root);
    }
}
