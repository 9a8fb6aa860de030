package com.syrino.android.databinding;

import android.view.View;
import android.widget.FrameLayout;

import com.syrino.android.R;
import com.syrino.android.views.ui.SpinnerView;
import com.syrino.android.views.ui.StackedAvatarView;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/** View binding for res/layout/title_gutter_avatar.xml. */
public final class TitleGutterAvatarBinding
{
    public final FrameLayout root;
    public final PulsatorLayout avatarPulse;
    public final StackedAvatarView avatarImages;
    public final SpinnerView avatarSpinner;

    private TitleGutterAvatarBinding(View root)
    {
        this.root = (FrameLayout) root;
        avatarPulse = root.findViewById(R.id.avatar_pulse);
        avatarImages = root.findViewById(R.id.avatar_images);
        avatarSpinner = root.findViewById(R.id.avatar_spinner);
    }

    public FrameLayout getRoot()
    {
        return root;
    }

    public static TitleGutterAvatarBinding bind(View root)
    {
        return new TitleGutterAvatarBinding(root);
    }
}
