/*
 * Declares the typed holder for the component_long_card layout. It holds the card, scroll and
 * content containers, title and description text, a tiles container with its divider, and five
 * nested bindings for included sub-layouts, plus a bindable LongCardViewModel slot. The
 * constructor stores each reference and passes every nested binding to setContainedBinding, tying
 * it to this binding. The static inflate and bind methods pass component_long_card to
 * DataBindingUtil or ViewDataBinding and cast the result to this type. They use the default
 * DataBindingComponent when none is passed. Subclasses supply setViewmodel.
 */
package app.card.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel;
import com.lanrilor.visionux.ui.components.card.tile.HorizontalTilesContainer;

import app.ui.card.components.R;

public abstract class ComponentLongCardBinding extends ViewDataBinding {
    @NonNull
    public final View tilesDivider;
    @NonNull
    public final androidx.cardview.widget.CardView cardView;
    @NonNull
    public final FrameLayout rootLayout;
    @NonNull
    public final LinearLayout contentLayout;
    @NonNull
    public final HorizontalTilesContainer tilesContainer;
    @NonNull
    public final TextView descriptionText;
    @NonNull
    public final NestedScrollView scrollView;
    @Bindable
    protected LongCardViewModel viewmodel;
    /**
     * The nested bindings are public so callers can reach views inside the included layouts; each
     * is assigned once, in the constructor.
     */
    @NonNull
    public final CardActionsElevatedBinding cardActionsElevated;
    @NonNull
    public final LongCardMetadataBinding longCardMetadata;
    @NonNull
    public final LongCardHeaderBinding longCardHeader;
    @NonNull
    public final CardKvBinding cardKv;
    @NonNull
    public final LinkTilesBinding linkTiles;
    @NonNull
    public final TextView titleText;

    protected ComponentLongCardBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , View tilesDivider, HorizontalTilesContainer tilesContainer, CardActionsElevatedBinding cardActionsElevated
        , CardKvBinding cardKv, LinkTilesBinding linkTiles, androidx.cardview.widget.CardView cardView
        , TextView descriptionText, FrameLayout rootLayout, LongCardHeaderBinding longCardHeader
        , LinearLayout contentLayout, LongCardMetadataBinding longCardMetadata, NestedScrollView scrollView
        , TextView titleText) {
        // The parameter order differs from the field order and each argument is assigned by name.
        // A new view needs both a parameter and an assignment, and a nested binding also needs a
        // setContainedBinding call.
        super(_bindingComponent, _root, _localFieldCount);
        this.tilesDivider = tilesDivider;
        this.tilesContainer = tilesContainer;
        this.cardActionsElevated = cardActionsElevated;
        // setContainedBinding links the included binding to this one, so it is rebound as part of
        // this binding's pass.
        this.setContainedBinding(this.cardActionsElevated);
        this.cardKv = cardKv;
        this.setContainedBinding(this.cardKv);
        this.linkTiles = linkTiles;
        this.setContainedBinding(this.linkTiles);
        this.cardView = cardView;
        this.descriptionText = descriptionText;
        this.rootLayout = rootLayout;
        this.longCardHeader = longCardHeader;
        this.setContainedBinding(this.longCardHeader);
        this.contentLayout = contentLayout;
        this.longCardMetadata = longCardMetadata;
        this.setContainedBinding(this.longCardMetadata);
        this.scrollView = scrollView;
        this.titleText = titleText;
    }

    /**
     * The concrete subclass decides how a new model reaches the views; getViewmodel returns
     * whatever it stored in viewmodel.
     */
    public abstract void setViewmodel(@Nullable LongCardViewModel Viewmodel);

    @Nullable
    public LongCardViewModel getViewmodel() {
        return viewmodel;
    }

    @NonNull
    public static ComponentLongCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ComponentLongCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflated with no parent, so the root's XML layout params are not applied until the
        // caller adds it to a container.
        return (ComponentLongCardBinding) DataBindingUtil.inflate(inflater, R.layout.component_long_card, null, false, bindingComponent);
    }

    @NonNull
    public static ComponentLongCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ComponentLongCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent, @Nullable DataBindingComponent bindingComponent) {
        // With attachToParent true the root is added to parent; with false, parent only supplies
        // the layout params.
        return (ComponentLongCardBinding) DataBindingUtil.inflate(inflater, R.layout.component_long_card, parent, attachToParent, bindingComponent);
    }

    public static ComponentLongCardBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ComponentLongCardBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Use this for a view already inflated from component_long_card; it returns that view's
        // binding, cast to this type.
        return (ComponentLongCardBinding) ViewDataBinding.bind(bindingComponent, view, R.layout.component_long_card);
    }
}
