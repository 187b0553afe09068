/*
 * Gives typed access to the card_labels layout: three text views plus a bindable
 * ShortCardViewModel. Each bind or inflate overload without a DataBindingComponent uses
 * DataBindingUtil's default component and forwards to the overload that takes one. Those overloads
 * cast the library's result to this type. The label fields are fixed at construction, while model
 * is replaced through the subclass's setModel and read with getModel.
 */
package app.card.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.card.R;

import com.lanrilor.visionux.ui.components.card.shortcard.ShortCardViewModel;

public abstract class CardLabelsBinding extends ViewDataBinding {

	/**
	 * Final and assigned in the constructor, so it always refers to the same view.
	 */
	@NonNull
	public final AppCompatTextView titleLabel;

	/**
	 * Final and assigned in the constructor, so it always refers to the same view.
	 */
	@NonNull
	public final AppCompatTextView subtitleLabel;

	/**
	 * Final and assigned in the constructor, so it always refers to the same view.
	 */
	@NonNull
	public final AppCompatTextView valueLabel;

	public static CardLabelsBinding bind(@NonNull View view) {
		return bind(view, DataBindingUtil.getDefaultComponent());
	}

	public static CardLabelsBinding bind(@NonNull View view, @Nullable DataBindingComponent dataBindingComponent) {
		// The cast assumes the view came from card_labels.
		return (CardLabelsBinding) ViewDataBinding.bind(dataBindingComponent, view, R.layout.card_labels);
	}

	@NonNull
	public static CardLabelsBinding inflate(@NonNull LayoutInflater layoutInflater) {
		return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
	}

	@NonNull
	public static CardLabelsBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
		return inflate(layoutInflater, viewGroup, attachToParent, DataBindingUtil.getDefaultComponent());
	}

	@NonNull
	public static CardLabelsBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent, @Nullable DataBindingComponent dataBindingComponent) {
		// viewGroup may be null. With attachToParent true, the result is added to viewGroup.
		return (CardLabelsBinding) DataBindingUtil.inflate(layoutInflater, R.layout.card_labels, viewGroup, attachToParent, dataBindingComponent);
	}

	@NonNull
	public static CardLabelsBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable DataBindingComponent dataBindingComponent) {
		// Inflates detached, with no parent.
		return (CardLabelsBinding) DataBindingUtil.inflate(layoutInflater, R.layout.card_labels, null, false, dataBindingComponent);
	}

	/**
	 * Null until a subclass's setModel stores a value.
	 */
	@Bindable
	protected ShortCardViewModel model;

	/**
	 * The views must be passed in title, subtitle, value order, or the fields will point at the
	 * wrong labels.
	 */
	protected CardLabelsBinding(DataBindingComponent dataBindingComponent, View view, int localFieldCount, AppCompatTextView titleLabel, AppCompatTextView subtitleLabel, AppCompatTextView valueLabel) {
		super(dataBindingComponent, view, localFieldCount);
		this.titleLabel = titleLabel;

		this.subtitleLabel = subtitleLabel;

		this.valueLabel = valueLabel;
	}

	@Nullable
	public ShortCardViewModel getModel() {
		return model;
	}

	/**
	 * Each implementation decides how the model reaches the labels.
	 */
	public abstract void setModel(@Nullable ShortCardViewModel shortCardViewModel);
}
