/*
 * Abstract binding for the detail_view layout. It holds the four child views found at bind time
 * and the bindable DetailViewModel. The generated subclass supplies the setter and the work of
 * copying model values into the views. The static inflate overloads inflate the layout through
 * DataBindingUtil, either into a parent or with no parent and unattached, and bind wraps a view
 * that is already inflated. The overloads that take no component pass the default component.
 */
package app.card.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.card.R;


import com.lanrilor.visionux.ui.stickyheader.data.model.DetailViewModel;

public abstract class DetailViewBinding extends ViewDataBinding {
  /**
   * Written only through the subclass setter. getDetailViewModel returns it as is, and it is null
   * until set.
   */
  @Bindable
  protected DetailViewModel model;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final CheckBox rowCheckbox;

  @NonNull
  public final AppCompatImageView iconView;

  @NonNull
  public final TextView subtitleText;

  /**
   * The subclass passes in views it has already resolved from the mapped layout. _localFieldCount
   * is the number of observed objects the base class tracks.
   */
  protected DetailViewBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      TextView titleText, CheckBox rowCheckbox, AppCompatImageView iconView, TextView subtitleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleText = titleText;
    this.rowCheckbox = rowCheckbox;
    this.iconView = iconView;
    this.subtitleText = subtitleText;
  }

  @Nullable
  public DetailViewModel getDetailViewModel() {
    return model;
  }

  /**
   * DetailViewBindingImpl stores the model and requests a rebind, so the views update on a later
   * binding pass rather than inside this call.
   */
  public abstract void setDetailViewModel(@Nullable DetailViewModel model);

  @NonNull
  public static DetailViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static DetailViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    return (DetailViewBinding)DataBindingUtil.inflate(inflater, R.layout.detail_view, root, attachToRoot, component);
  }

  @NonNull
  public static DetailViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static DetailViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // With no parent the root element's layout parameters are not resolved against a container,
    // and the view comes back unattached.
    return (DetailViewBinding)DataBindingUtil.inflate(inflater, R.layout.detail_view, null, false, component);
  }

  public static DetailViewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static DetailViewBinding bind(@NonNull View view, @Nullable DataBindingComponent component) {
    // The cast holds only when the view is the root of a detail_view layout.
    return (DetailViewBinding)bind(component, view, R.layout.detail_view);
  }
}
