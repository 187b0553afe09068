/*
 * Creates or attaches a data binding for the card_actions_elevated layout and keeps the
 * LongCardViewModel it displays. Each bind or inflate overload that takes no DataBindingComponent
 * supplies DataBindingUtil's default component and forwards to the overload that does. Those
 * overloads cast the library's result to this type. The model field is written by the subclass's
 * setModel and read back through getModel.
 */
package app.card.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.card.R;

import com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel;

/**
 * Binding for the card_actions_elevated layout, with a single bindable LongCardViewModel named model.
 * The Impl subclass holds the views and does the actual binding.
 */
public abstract class CardActionsElevatedBinding extends ViewDataBinding {

	public static CardActionsElevatedBinding bind(@NonNull View view) {
		return bind(view, DataBindingUtil.getDefaultComponent());
	}

	/**
	 * Attaches to a view that is already inflated. The cast holds only when that view came from
	 * card_actions_elevated.
	 */
	public static CardActionsElevatedBinding bind(@NonNull View view, @Nullable DataBindingComponent dataBindingComponent) {
		return (CardActionsElevatedBinding) ViewDataBinding.bind(dataBindingComponent, view, R.layout.card_actions_elevated);
	}

	@NonNull
	public static CardActionsElevatedBinding inflate(@NonNull LayoutInflater layoutInflater) {
		return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
	}

	@NonNull
	public static CardActionsElevatedBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
		return inflate(layoutInflater, viewGroup, attachToParent, DataBindingUtil.getDefaultComponent());
	}

	/**
	 * Passes the parent and the attach flag straight to DataBindingUtil.inflate. With
	 * attachToParent true, the inflated view is added to viewGroup.
	 */
	@NonNull
	public static CardActionsElevatedBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent, @Nullable DataBindingComponent dataBindingComponent) {
		return (CardActionsElevatedBinding) DataBindingUtil.inflate(layoutInflater, R.layout.card_actions_elevated, viewGroup, attachToParent, dataBindingComponent);
	}

	/**
	 * Inflates with no parent and without attaching, so no parent supplies layout params for the
	 * root view.
	 */
	@NonNull
	public static CardActionsElevatedBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable DataBindingComponent dataBindingComponent) {
		return (CardActionsElevatedBinding) DataBindingUtil.inflate(layoutInflater, R.layout.card_actions_elevated, null, false, dataBindingComponent);
	}

	/**
	 * The current model. It is null until setModel runs, and null is an accepted value.
	 */
	@Bindable
	protected LongCardViewModel model;

	protected CardActionsElevatedBinding(DataBindingComponent dataBindingComponent, View view, int localFieldCount) {
		super(dataBindingComponent, view, localFieldCount);
	}

	@Nullable
	public LongCardViewModel getModel() {
		return model;
	}

	/**
	 * The implementation stores the model, marks it dirty and schedules a rebind rather than
	 * updating views immediately.
	 */
	public abstract void setModel(@Nullable LongCardViewModel longCardModel);
}
