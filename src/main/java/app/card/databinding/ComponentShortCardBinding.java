/*
 * Declares the short card's binding. It holds typed references to the card's views and its
 * included header and footer bindings, plus the ShortCardViewModel variable. Static bind and
 * inflate helpers pass the component_short_card layout to the data binding library. The
 * implementation below stores the model given to setModel in mModel, which getModel returns.
 */
package app.card.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.card.R;

import com.lanrilor.visionux.ui.components.card.shortcard.ShortCardViewModel;
import com.google.android.material.card.MaterialCardView;

public abstract class ComponentShortCardBinding extends ViewDataBinding  {

    // views
    @NonNull
    public final LinearLayout contentLayout;
    @NonNull
    public final ConstraintLayout bodyLayout;
    @NonNull
    public final TextView titleView;
    @NonNull
    public final MaterialCardView cardView;
    @NonNull
    public final ShortCardFooterBinding shortCardFooterBinding;
    @NonNull
    public final ShortCardHeaderBinding shortCardHeaderBinding;
    @NonNull
    public final TextView badgeView;
    @NonNull
    public final TextView subtitleView;
    @NonNull
    public final TextView descriptionView;
    // variables
    @Bindable
    protected ShortCardViewModel mModel;

    /**
     * Stores the views taken from the mapped array and registers the footer and header as
     * contained bindings of this one, so they are tied to this binding as their parent.
     */
    protected ComponentShortCardBinding(DataBindingComponent component, View view, int localFieldCount, LinearLayout contentLayout, TextView titleView, ShortCardFooterBinding shortCardFooterBinding, ShortCardHeaderBinding shortCardHeaderBinding, ConstraintLayout bodyLayout, TextView badgeView, MaterialCardView cardView, TextView subtitleView, TextView descriptionView) {
        super(component, view, localFieldCount);
        this.contentLayout = contentLayout;
        this.titleView = titleView;
        this.shortCardFooterBinding = shortCardFooterBinding;
        setContainedBinding(shortCardFooterBinding);
        this.shortCardHeaderBinding = shortCardHeaderBinding;
        setContainedBinding(shortCardHeaderBinding);
        this.bodyLayout = bodyLayout;
        this.badgeView = badgeView;
        this.cardView = cardView;
        this.subtitleView = subtitleView;
        this.descriptionView = descriptionView;
    }

    /**
     * Binds an already inflated view using the default component.
     */
    public static ComponentShortCardBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ComponentShortCardBinding bind(@NonNull View view, @Nullable DataBindingComponent component) {
        // Looks up the binding for component_short_card and attaches it to the given view, using
        // the given component for binding adapters.
        return (ComponentShortCardBinding) ViewDataBinding.bind(component, view, R.layout.component_short_card);
    }

    @NonNull
    public static ComponentShortCardBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ComponentShortCardBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        return inflate(layoutInflater, viewGroup, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    /**
     * With attachToParent true the root is added to viewGroup; either way viewGroup supplies the
     * root's layout parameters.
     */
    @NonNull
    public static ComponentShortCardBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent, @Nullable DataBindingComponent component) {
        return (ComponentShortCardBinding) DataBindingUtil.inflate(layoutInflater, R.layout.component_short_card, viewGroup, attachToParent, component);
    }

    @NonNull
    public static ComponentShortCardBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable DataBindingComponent component) {
        // Inflates with no parent, so the root is returned detached and without parent layout
        // parameters.
        return (ComponentShortCardBinding) DataBindingUtil.inflate(layoutInflater, R.layout.component_short_card, null, false, component);
    }

    /**
     * The implementation below observes the model, stores it in mModel and schedules a rebind.
     */
    public abstract void setModel(@Nullable ShortCardViewModel model);

    @Nullable
    public ShortCardViewModel getModel() {
        return this.mModel;
    }
}
