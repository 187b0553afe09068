/*
 * Gives typed access to the short_card_header layout: two image views plus a bindable
 * ShortCardViewModel. Each bind or inflate overload without a DataBindingComponent uses
 * DataBindingUtil's default component and delegates to the overload that takes one. Those
 * overloads cast the library's result to this type. The icon fields are set once at construction,
 * while model changes through the subclass's setModel and is read with getModel.
 */
package app.card.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.card.R;

import com.lanrilor.visionux.ui.components.card.shortcard.ShortCardViewModel;

public abstract class ShortCardHeaderBinding extends ViewDataBinding {

	/**
	 * Final and assigned in the constructor, so it stays bound to one view.
	 */
	@NonNull
	public final AppCompatImageView primaryIcon;

	/**
	 * Final and assigned in the constructor, so it stays bound to one view.
	 */
	@NonNull
	public final AppCompatImageView secondaryIcon;

	public static ShortCardHeaderBinding bind(@NonNull View view) {
		return bind(view, DataBindingUtil.getDefaultComponent());
	}

	public static ShortCardHeaderBinding bind(@NonNull View view, @Nullable DataBindingComponent dataBindingComponent) {
		// The cast assumes the view was inflated from short_card_header.
		return (ShortCardHeaderBinding) ViewDataBinding.bind(dataBindingComponent, view, R.layout.short_card_header);
	}

	@NonNull
	public static ShortCardHeaderBinding inflate(@NonNull LayoutInflater layoutInflater) {
		return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
	}

	@NonNull
	public static ShortCardHeaderBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
		return inflate(layoutInflater, viewGroup, attachToParent, DataBindingUtil.getDefaultComponent());
	}

	@NonNull
	public static ShortCardHeaderBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent, @Nullable DataBindingComponent dataBindingComponent) {
		// With attachToParent true, the inflated view is added to viewGroup. A null viewGroup
		// means no parent is used.
		return (ShortCardHeaderBinding) DataBindingUtil.inflate(layoutInflater, R.layout.short_card_header, viewGroup, attachToParent, dataBindingComponent);
	}

	@NonNull
	public static ShortCardHeaderBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable DataBindingComponent dataBindingComponent) {
		// Inflates detached, with no parent.
		return (ShortCardHeaderBinding) DataBindingUtil.inflate(layoutInflater, R.layout.short_card_header, null, false, dataBindingComponent);
	}

	/**
	 * Null until setModel runs. Null is an accepted value.
	 */
	@Bindable
	protected ShortCardViewModel model;

	/**
	 * The parameter order is primary then secondary. Swapping the arguments swaps the fields.
	 */
	protected ShortCardHeaderBinding(DataBindingComponent dataBindingComponent, View view, int localFieldCount, AppCompatImageView primaryIcon, AppCompatImageView secondaryIcon) {
		super(dataBindingComponent, view, localFieldCount);
		this.primaryIcon = primaryIcon;

		this.secondaryIcon = secondaryIcon;
	}

	@Nullable
	public ShortCardViewModel getModel() {
		return model;
	}

	/**
	 * The implementation stores the model, marks it dirty and schedules a rebind.
	 */
	public abstract void setModel(@Nullable ShortCardViewModel shortCardViewModel);
}
