/*
 * Creates or attaches a data binding for the test_card_actions layout, which contains an included
 * card_actions layout, and keeps a bindable CardActionViewModel. Each bind or inflate overload
 * without a DataBindingComponent uses DataBindingUtil's default component and forwards to the
 * overload that takes one. Those overloads cast the library's result to this type. The constructor
 * stores the included binding and registers it as contained, so ViewDataBinding treats it as part
 * of this binding. The view model is replaced through the subclass's setViewModel.
 */
package app.card.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.card.R;

import com.lanrilor.visionux.ui.components.cardactions.CardActionViewModel;

public abstract class TestCardActionsBinding extends ViewDataBinding {

	/**
	 * The binding of the included card_actions layout. It is final and set once in the
	 * constructor.
	 */
	@NonNull
	public final CardActionsBinding cardActions;

	/**
	 * The root layout, final and set once in the constructor.
	 */
	@NonNull
	public final ConstraintLayout root;

	public static TestCardActionsBinding bind(@NonNull View view) {
		return bind(view, DataBindingUtil.getDefaultComponent());
	}

	public static TestCardActionsBinding bind(@NonNull View view, @Nullable DataBindingComponent dataBindingComponent) {
		// The cast assumes the view came from test_card_actions.
		return (TestCardActionsBinding) ViewDataBinding.bind(dataBindingComponent, view, R.layout.test_card_actions);
	}

	@NonNull
	public static TestCardActionsBinding inflate(@NonNull LayoutInflater layoutInflater) {
		return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
	}

	@NonNull
	public static TestCardActionsBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
		return inflate(layoutInflater, viewGroup, attachToParent, DataBindingUtil.getDefaultComponent());
	}

	@NonNull
	public static TestCardActionsBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent, @Nullable DataBindingComponent dataBindingComponent) {
		// With attachToParent true, the result is added to viewGroup. A null viewGroup means no
		// parent is used.
		return (TestCardActionsBinding) DataBindingUtil.inflate(layoutInflater, R.layout.test_card_actions, viewGroup, attachToParent, dataBindingComponent);
	}

	@NonNull
	public static TestCardActionsBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable DataBindingComponent dataBindingComponent) {
		// Inflates detached, with no parent.
		return (TestCardActionsBinding) DataBindingUtil.inflate(layoutInflater, R.layout.test_card_actions, null, false, dataBindingComponent);
	}

	/**
	 * Null until setViewModel runs. Null is an accepted value.
	 */
	@Bindable
	protected CardActionViewModel viewModel;

	protected TestCardActionsBinding(DataBindingComponent dataBindingComponent, View view, int localFieldCount, CardActionsBinding cardActionsBinding, ConstraintLayout constraintLayout) {
		super(dataBindingComponent, view, localFieldCount);

		this.cardActions = cardActionsBinding;
		// Must follow the assignment above, because it registers the field's value. Registering it
		// makes the included binding part of this binding.
		setContainedBinding(cardActions);

		this.root = constraintLayout;
	}

	@Nullable
	public CardActionViewModel getViewModel() {
		return viewModel;
	}

	/**
	 * The implementation stores the view model, marks it dirty and schedules a rebind.
	 */
	public abstract void setViewModel(@Nullable CardActionViewModel cardActionViewModel);
}
