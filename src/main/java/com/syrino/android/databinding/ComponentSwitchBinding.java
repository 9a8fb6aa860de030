/*
 * Looks up the views of a switch row from component_switch and keeps them in public final fields:
 * a text, a spinner, a frame holding a SwitchCompat, and a text toggle button, under a
 * LinearLayout root. bind wraps an already inflated view, and inflate hands the inflater's result
 * to bind.
 */
package com.syrino.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.syrino.android.R;
import com.syrino.android.views.ui.CustomTextView;
import com.syrino.android.views.ui.SpinnerView;
import com.syrino.android.views.ui.TextToggleButton;

/** View binding for res/layout/component_switch.xml. */
public final class ComponentSwitchBinding
{
    public final LinearLayout root;
    public final CustomTextView text;
    public final SpinnerView spinner;
    public final FrameLayout switchLayout;
    public final SwitchCompat switchButton;
    public final TextToggleButton toggleButton;

    private ComponentSwitchBinding(View root)
    {
        // Throws ClassCastException when the view is not a LinearLayout.
        this.root = (LinearLayout) root;
        // Lookups are not checked: a field is null when the layout has no view with that id.
        text = root.findViewById(R.id.text);
        spinner = root.findViewById(R.id.spinner);
        switchLayout = root.findViewById(R.id.switch_layout);
        switchButton = root.findViewById(R.id.switch_button);
        toggleButton = root.findViewById(R.id.toggle_button);
    }

    public LinearLayout getRoot()
    {
        return root;
    }

    public static ComponentSwitchBinding bind(View root)
    {
        return new ComponentSwitchBinding(root);
    }

    public static ComponentSwitchBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
    {
        return bind(inflater.inflate(R.layout.component_switch, parent, attachToParent));
    }
}
