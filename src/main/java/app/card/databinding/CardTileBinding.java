/*
 * Declares the typed view holder for the card_tile layout: three image views and a title text,
 * plus a bindable TileViewModel slot. The static inflate and bind methods pass the layout resource
 * to DataBindingUtil or ViewDataBinding, which build the concrete subclass; the result is cast to
 * this type. Overloads without a DataBindingComponent pass the library's default component, and
 * the others forward theirs unchanged. Subclasses must supply setViewmodel.
 */
package app.card.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanrilor.visionux.ui.components.card.tile.TileViewModel;

import app.ui.card.components.R;

public abstract class CardTileBinding extends ViewDataBinding {
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView primaryIcon;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView secondaryIcon;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView trailingIcon;
    @NonNull
    public final TextView titleText;
    @Bindable
    protected TileViewModel viewmodel;

    protected CardTileBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatImageView primaryIcon, androidx.appcompat.widget.AppCompatImageView secondaryIcon
        , androidx.appcompat.widget.AppCompatImageView trailingIcon, TextView titleText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.primaryIcon = primaryIcon;
        this.secondaryIcon = secondaryIcon;
        this.trailingIcon = trailingIcon;
        this.titleText = titleText;
    }

    /**
     * The parameter may be null; the concrete class decides how the model reaches the views.
     */
    public abstract void setViewmodel(@Nullable TileViewModel Viewmodel);

    @Nullable
    public TileViewModel getViewmodel() {
        return viewmodel;
    }

    @NonNull
    public static CardTileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static CardTileBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and no attachment, so the caller must add the returned root view
        // to a hierarchy itself.
        return (CardTileBinding) DataBindingUtil.inflate(inflater, R.layout.card_tile, null, false, bindingComponent);
    }

    @NonNull
    public static CardTileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static CardTileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent, @Nullable DataBindingComponent bindingComponent) {
        // With attachToParent false, the parent is used only to build layout params for the root.
        return (CardTileBinding) DataBindingUtil.inflate(inflater, R.layout.card_tile, parent, attachToParent, bindingComponent);
    }

    public static CardTileBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static CardTileBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Use this for a view already inflated from card_tile; it returns that view's binding,
        // cast to this type.
        return (CardTileBinding) ViewDataBinding.bind(bindingComponent, view, R.layout.card_tile);
    }
}
