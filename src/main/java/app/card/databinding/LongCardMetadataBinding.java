/*
 * Declares the typed view handles and the bindable LongCardViewModel for the long_card_metadata
 * layout. Its static factories build an instance either by inflating that layout or by binding an
 * existing view of it, in both cases through DataBindingUtil. Each factory that takes no
 * DataBindingComponent passes the default component.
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

import com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel;

import app.card.ui.core.R;

public abstract class LongCardMetadataBinding extends ViewDataBinding {
  /**
   * Held here for getModel; a subclass assigns it in setModel and decides how the views respond to
   * it.
   */
  @Bindable
  protected LongCardViewModel model;

  @NonNull
  public final TextView labelView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView valueView;

  /**
   * The subclass finds the three views before calling this constructor. _localFieldCount tells the
   * base class how many observable fields it can track.
   */
  protected LongCardMetadataBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, TextView labelView, TextView titleView, TextView valueView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.labelView = labelView;
    this.titleView = titleView;
    this.valueView = valueView;
  }

  public abstract void setModel(@Nullable LongCardViewModel model);

  @Nullable
  public LongCardViewModel getModel() {
    return model;
  }

  @NonNull
  public static LongCardMetadataBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Delegates with the default component, so callers get whatever component DataBindingUtil has
    // set as its default.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static LongCardMetadataBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable DataBindingComponent component) {
    return (LongCardMetadataBinding)DataBindingUtil.inflate(inflater, R.layout.long_card_metadata, root, attachToRoot, component);
  }

  @NonNull
  public static LongCardMetadataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static LongCardMetadataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // Inflates with no parent and with attachToRoot set to false, so the returned root is detached
    // and has no layout parameters from a container.
    return (LongCardMetadataBinding)DataBindingUtil.inflate(inflater, R.layout.long_card_metadata, null, false, component);
  }

  public static LongCardMetadataBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static LongCardMetadataBinding bind(@NonNull View view, @Nullable DataBindingComponent component) {
    // Wraps a view that was already inflated from long_card_metadata, without inflating a new one.
    return (LongCardMetadataBinding)bind(component, view, R.layout.long_card_metadata);
  }
}
