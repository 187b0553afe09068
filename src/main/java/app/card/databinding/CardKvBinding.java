/*
 * Creates or attaches a data binding for the card_kv layout and keeps the LongCardViewModel it
 * displays. Each bind or inflate overload without a DataBindingComponent uses DataBindingUtil's
 * default component and delegates to the overload that takes one. Those overloads cast the
 * library's result to this type. The container view is fixed when the binding is constructed,
 * while model is replaced through the subclass's setModel and read with getModel.
 */
package app.card.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.card.R;

import com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel;

/**
 * Binding for the card_kv layout; its root LinearLayout is exposed as container and it binds a
 * LongCardViewModel.
 */
public abstract class CardKvBinding extends ViewDataBinding {

	/**
	 * Assigned once in the constructor and final, so it refers to the same LinearLayout for the
	 * whole life of the binding.
	 */
	@NonNull
	public final LinearLayout container;

	public static CardKvBinding bind(@NonNull View view) {
		return bind(view, DataBindingUtil.getDefaultComponent());
	}

	/**
	 * The cast assumes the view was inflated from card_kv.
	 */
	public static CardKvBinding bind(@NonNull View view, @Nullable DataBindingComponent dataBindingComponent) {
		return (CardKvBinding) ViewDataBinding.bind(dataBindingComponent, view, R.layout.card_kv);
	}

	@NonNull
	public static CardKvBinding inflate(@NonNull LayoutInflater layoutInflater) {
		return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
	}

	@NonNull
	public static CardKvBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
		return inflate(layoutInflater, viewGroup, attachToParent, DataBindingUtil.getDefaultComponent());
	}

	@NonNull
	public static CardKvBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent, @Nullable DataBindingComponent dataBindingComponent) {
		// With attachToParent true, the inflated view is added to viewGroup. A null viewGroup
		// means no parent is used.
		return (CardKvBinding) DataBindingUtil.inflate(layoutInflater, R.layout.card_kv, viewGroup, attachToParent, dataBindingComponent);
	}

	@NonNull
	public static CardKvBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable DataBindingComponent dataBindingComponent) {
		// Inflates detached, with no parent.
		return (CardKvBinding) DataBindingUtil.inflate(layoutInflater, R.layout.card_kv, null, false, dataBindingComponent);
	}

	/**
	 * Null until setModel runs. Null is allowed and means there are no pairs to show.
	 */
	@Bindable
	protected LongCardViewModel model;

	protected CardKvBinding(DataBindingComponent dataBindingComponent, View view, int localFieldCount, LinearLayout container) {
		super(dataBindingComponent, view, localFieldCount);

		this.container = container;
	}

	@Nullable
	public LongCardViewModel getModel() {
		return model;
	}

	/**
	 * The implementation stores the model, marks it dirty and schedules a rebind.
	 */
	public abstract void setModel(@Nullable LongCardViewModel longCardModel);
}
