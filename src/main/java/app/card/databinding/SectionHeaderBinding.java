/*
 * Declares the typed view handles and the bindable SectionViewModel for the section_header_view
 * layout. Its static factories inflate that layout or bind an existing view of it through
 * DataBindingUtil, and the ones that take no DataBindingComponent pass the default component.
 */
package app.card.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanrilor.visionux.ui.stickyheader.data.model.SectionViewModel;

import app.card.ui.core.R;

public abstract class SectionHeaderBinding extends ViewDataBinding {
  /**
   * Returned by getModel; the subclass's setModel assigns it, and its values control how the
   * header is styled.
   */
  @Bindable
  protected SectionViewModel model;

  @NonNull
  public final AppCompatImageView accentView;

  @NonNull
  public final AppCompatImageView chevronView;

  @NonNull
  public final AppCompatImageView dividerIconView;

  @NonNull
  public final TextView badgeView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final AppCompatImageView trailingIconView;

  /**
   * The parameters come in the order accent, divider icon, chevron, badge, title, trailing icon,
   * which differs from the field order above. Callers must pass the views in parameter order; each
   * one is then assigned to its field by name.
   */
  protected SectionHeaderBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, AppCompatImageView accentView, AppCompatImageView dividerIconView,
      AppCompatImageView chevronView, TextView badgeView, TextView titleView,
      AppCompatImageView trailingIconView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.accentView = accentView;
    this.chevronView = chevronView;
    this.dividerIconView = dividerIconView;
    this.badgeView = badgeView;
    this.titleView = titleView;
    this.trailingIconView = trailingIconView;
  }

  /**
   * The subclass implements this to store the model and schedule a rebind.
   */
  public abstract void setModel(@Nullable SectionViewModel model);

  @Nullable
  public SectionViewModel getModel() {
    return model;
  }

  @NonNull
  public static SectionHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Uses the default component, so callers do not have to supply one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static SectionHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable DataBindingComponent component) {
    return (SectionHeaderBinding)DataBindingUtil.inflate(inflater, R.layout.section_header_view, root, attachToRoot, component);
  }

  @NonNull
  public static SectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static SectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // No parent and no attaching, so the root comes back detached and without layout parameters
    // from a container.
    return (SectionHeaderBinding)DataBindingUtil.inflate(inflater, R.layout.section_header_view, null, false, component);
  }

  public static SectionHeaderBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static SectionHeaderBinding bind(@NonNull View view, @Nullable DataBindingComponent component) {
    // Binds a view that was already inflated from section_header_view, without inflating a new
    // one.
    return (SectionHeaderBinding)bind(component, view, R.layout.section_header_view);
  }
}
