/*
 * Holds typed references to the views of one product list row: an AsyncImageView, an icon
 * ImageView, three text views and a connector View, under a LinearLayout root. inflate creates the
 * row from component_product_list_item and hands it to bind. bind finds every child by id, fails
 * at once if any is absent, and passes them all to the private constructor. Callers then reach the
 * views through the public fields and the row through getRoot.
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
import com.syrino.android.views.ui.AsyncImageView;

/**
 * View binding of component_product_list_item.xml, written by hand as Gradle's view binding would generate it.
 */
public final class ComponentProductListItemBinding
{
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AsyncImageView avatar;
    @NonNull
    public final ImageView purchasedIcon;
    @NonNull
    public final TextView contextTitle;
    @NonNull
    public final TextView mainTitle;
    @NonNull
    public final TextView description;
    @NonNull
    public final View connectorLine;

    private ComponentProductListItemBinding(@NonNull LinearLayout rootView, @NonNull AsyncImageView avatar, @NonNull ImageView purchasedIcon, @NonNull TextView contextTitle, @NonNull TextView mainTitle, @NonNull TextView description, @NonNull View connectorLine)
    {
        this.rootView = rootView;
        this.avatar = avatar;
        this.purchasedIcon = purchasedIcon;
        this.contextTitle = contextTitle;
        this.mainTitle = mainTitle;
        this.description = description;
        this.connectorLine = connectorLine;
    }

    @NonNull
    public LinearLayout getRoot()
    {
        return rootView;
    }

    @NonNull
    public static ComponentProductListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent)
    {
        // Inflated with attachToRoot false so the layout's own root comes back, not the parent,
        // while parent still supplies layout parameters; attaching is done by hand on the next
        // line.
        View root = inflater.inflate(R.layout.component_product_list_item, parent, false);
        // With attachToParent true, parent must not be null: addView on a null parent throws
        // NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ComponentProductListItemBinding bind(@NonNull View rootView)
    {
        AsyncImageView avatar = rootView.findViewById(R.id.avatar);
        // Each required child is checked in turn, and the first missing one throws
        // NullPointerException naming its id; a layout without purchased_icon fails at the second
        // check.
        if (avatar == null) throw new NullPointerException("Missing required view with ID: avatar");
        ImageView purchasedIcon = rootView.findViewById(R.id.purchased_icon);
        if (purchasedIcon == null) throw new NullPointerException("Missing required view with ID: purchased_icon");
        TextView contextTitle = rootView.findViewById(R.id.context_title);
        if (contextTitle == null) throw new NullPointerException("Missing required view with ID: context_title");
        TextView mainTitle = rootView.findViewById(R.id.main_title);
        if (mainTitle == null) throw new NullPointerException("Missing required view with ID: main_title");
        TextView description = rootView.findViewById(R.id.description);
        if (description == null) throw new NullPointerException("Missing required view with ID: description");
        View connectorLine = rootView.findViewById(R.id.connector_line);
        if (connectorLine == null) throw new NullPointerException("Missing required view with ID: connector_line");
        // Throws ClassCastException when rootView is not a LinearLayout.
        return new ComponentProductListItemBinding((LinearLayout) rootView, avatar, purchasedIcon, contextTitle, mainTitle, description, connectorLine);
    }
}
