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

import com.lanrilor.visionux.ui.components.card.longcard.LongCardModel;
import com.lanrilor.visionux.ui.components.card.tile.HorizontalTilesContainer;

import app.ui.card.components.R;

/**
 * Base binding for the component_long_card layout. Besides its own views it holds five nested
 * bindings for included layouts, whose names do not match the views they sit in.
 */
public abstract class ComponentLongCardBinding extends ViewDataBinding {
    @NonNull
    public final View background;
    @NonNull
    public final androidx.cardview.widget.CardView cardView;
    @NonNull
    public final FrameLayout container;
    @NonNull
    public final LinearLayout contentLayout;
    @NonNull
    public final HorizontalTilesContainer tilesContainer;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final NestedScrollView scrollView;
    /**
     * Bindable, so setting it notifies observers of the binding.
     */
    @Bindable
    protected LongCardModel viewmodel;
    @NonNull
    public final CardActionsElevatedBinding titleBlock;
    @NonNull
    public final LongCardMetadataBinding bottomBlock;
    @NonNull
    public final LongCardHeaderBinding actionBlock;
    @NonNull
    public final CardKvBinding subtitleBlock;
    @NonNull
    public final LinkTilesBinding footerBlock;
    @NonNull
    public final TextView footerText;

    protected ComponentLongCardBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , View background, HorizontalTilesContainer tilesContainer, CardActionsElevatedBinding titleBlock
        , CardKvBinding subtitleBlock, LinkTilesBinding footerBlock, androidx.cardview.widget.CardView cardView
        , TextView titleText, FrameLayout container, LongCardHeaderBinding actionBlock
        , LinearLayout contentLayout, LongCardMetadataBinding bottomBlock, NestedScrollView scrollView
        , TextView footerText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.background = background;
        this.tilesContainer = tilesContainer;
        this.titleBlock = titleBlock;
        // Each included binding is registered as contained so that it joins the parent's rebinding
        // and lifecycle; a new included block needs the same call.
        this.setContainedBinding(this.titleBlock);
        this.subtitleBlock = subtitleBlock;
        this.setContainedBinding(this.subtitleBlock);
        this.footerBlock = footerBlock;
        this.setContainedBinding(this.footerBlock);
        this.cardView = cardView;
        this.titleText = titleText;
        this.container = container;
        this.actionBlock = actionBlock;
        this.setContainedBinding(this.actionBlock);
        this.contentLayout = contentLayout;
        this.bottomBlock = bottomBlock;
        this.setContainedBinding(this.bottomBlock);
        this.scrollView = scrollView;
        this.footerText = footerText;
    }

    public abstract void setViewmodel(@Nullable LongCardModel Viewmodel);

    @Nullable
    public LongCardModel getViewmodel() {
        return viewmodel;
    }

    @NonNull
    public static ComponentLongCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ComponentLongCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // With a null parent and no attach, layout parameters from the XML root are not applied.
        return (ComponentLongCardBinding) DataBindingUtil.inflate(inflater, R.layout.component_long_card, null, false, bindingComponent);
    }

    @NonNull
    public static ComponentLongCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ComponentLongCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent, @Nullable DataBindingComponent bindingComponent) {
        return (ComponentLongCardBinding) DataBindingUtil.inflate(inflater, R.layout.component_long_card, parent, attachToParent, bindingComponent);
    }

    public static ComponentLongCardBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ComponentLongCardBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The view must be the root of a component_long_card layout, or the cast fails.
        return (ComponentLongCardBinding) ViewDataBinding.bind(bindingComponent, view, R.layout.component_long_card);
    }
}
