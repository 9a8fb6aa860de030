/*
 * Binds the two-price row of component_product_list_item_price: two CustomTextViews, the TextView
 * between them and a line View, inside a LinearLayout. inflate creates the view, attaches it only
 * when asked, and delegates to bind. bind resolves every view by id before building the binding,
 * so a returned binding never holds a null view.
 */
package com.syrino.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.syrino.android.R;
import com.syrino.android.views.ui.CustomTextView;

/**
 * View binding of component_product_list_item_price.xml, written by hand as Gradle's view binding would generate it.
 */
public final class ComponentProductListItemPriceBinding
{
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CustomTextView leftPrice;
    @NonNull
    public final CustomTextView rightPrice;
    @NonNull
    public final TextView orTextview;
    @NonNull
    public final View line;

    private ComponentProductListItemPriceBinding(@NonNull LinearLayout rootView, @NonNull CustomTextView leftPrice, @NonNull CustomTextView rightPrice, @NonNull TextView orTextview, @NonNull View line)
    {
        this.rootView = rootView;
        this.leftPrice = leftPrice;
        this.rightPrice = rightPrice;
        this.orTextview = orTextview;
        this.line = line;
    }

    @NonNull
    public LinearLayout getRoot()
    {
        return rootView;
    }

    @NonNull
    public static ComponentProductListItemPriceBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent)
    {
        // parent is used for layout parameters only; attaching happens on the next line, so the
        // inflated root, not the parent, is what gets bound.
        View root = inflater.inflate(R.layout.component_product_list_item_price, parent, false);
        // A null parent with attachToParent true throws NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ComponentProductListItemPriceBinding bind(@NonNull View rootView)
    {
        CustomTextView leftPrice = rootView.findViewById(R.id.left_price);
        // A missing left_price stops the binding here with a NullPointerException naming the id;
        // later views are not looked up.
        if (leftPrice == null) throw new NullPointerException("Missing required view with ID: left_price");
        CustomTextView rightPrice = rootView.findViewById(R.id.right_price);
        if (rightPrice == null) throw new NullPointerException("Missing required view with ID: right_price");
        TextView orTextview = rootView.findViewById(R.id.or_textview);
        if (orTextview == null) throw new NullPointerException("Missing required view with ID: or_textview");
        View line = rootView.findViewById(R.id.line);
        if (line == null) throw new NullPointerException("Missing required view with ID: line");
        // The root must itself be a LinearLayout, or the cast throws ClassCastException.
        return new ComponentProductListItemPriceBinding((LinearLayout) rootView, leftPrice, rightPrice, orTextview, line);
    }
}
