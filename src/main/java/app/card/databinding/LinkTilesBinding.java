/*
 * Abstract binding for the link_tiles layout. It holds a RecyclerView, a title text view and the
 * bindable LongCardViewModel, and leaves the setter to the generated subclass. The inflate
 * overloads inflate link_tiles through DataBindingUtil with or without a parent, and bind wraps a
 * view already inflated from that layout. The overloads without a component use the default one.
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

import app.card.R;
import androidx.recyclerview.widget.RecyclerView;


import com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel;

public abstract class LinkTilesBinding extends ViewDataBinding {
  /**
   * Set only through setLinkTilesModel in the subclass. getLinkTilesModel returns null until then.
   */
  @Bindable
  protected LongCardViewModel model;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView titleText;

  /**
   * Both views are resolved from the mapped layout by the subclass before this constructor stores
   * them.
   */
  protected LinkTilesBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, RecyclerView recyclerView, TextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recyclerView = recyclerView;
    this.titleText = titleText;
  }

  @Nullable
  public LongCardViewModel getLinkTilesModel() {
    return model;
  }

  /**
   * LinkTilesBindingImpl also registers the model for change notifications before it requests a
   * rebind.
   */
  public abstract void setLinkTilesModel(@Nullable LongCardViewModel model);

  @NonNull
  public static LinkTilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static LinkTilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    return (LinkTilesBinding)DataBindingUtil.inflate(inflater, R.layout.link_tiles, root, attachToRoot, component);
  }

  @NonNull
  public static LinkTilesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static LinkTilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // No parent and attachToRoot false, so the caller must add the returned root view to a
    // container.
    return (LinkTilesBinding)DataBindingUtil.inflate(inflater, R.layout.link_tiles, null, false, component);
  }

  public static LinkTilesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static LinkTilesBinding bind(@NonNull View view, @Nullable DataBindingComponent component) {
    // The cast holds only for a view that is the root of a link_tiles layout.
    return (LinkTilesBinding)bind(component, view, R.layout.link_tiles);
  }
}
