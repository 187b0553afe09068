/*
 * Declares the three buttons and the bindable view model of the card_actions layout, with static
 * factories that inflate or bind it. Each inflate overload without a component fills in
 * DataBindingUtil's default component. Every overload ends in either DataBindingUtil.inflate with
 * R.layout.card_actions or ViewDataBinding.bind with that layout. The concrete subclass supplies
 * setViewModel and the binding logic.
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

import app.ui.card.core.R;

import com.lanrilor.visionux.ui.components.Button;
import com.lanrilor.visionux.ui.components.cardactions.CardActionViewModel;

// card_actions 布局的数据绑定类
public abstract class CardActionsBinding extends ViewDataBinding {
  // 创建对象的时候就要赋值
  @NonNull
  public final Button bottomSheetButton;

  @NonNull
  public final Button primaryButton;

  @NonNull
  public final Button secondaryButton;

  @Bindable
  protected CardActionViewModel viewModel;

  /**
   * Passes the component, root view and count of observed local fields up to ViewDataBinding, then
   * keeps the three buttons the subclass resolved from the layout.
   */
  protected CardActionsBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
    Button bottomSheetButton, Button primaryButton, Button secondaryButton) {
    super(bindingComponent, root, localFieldCount);
    this.bottomSheetButton = bottomSheetButton;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
  }

  @NonNull
  public static CardActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static CardActionsBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static CardActionsBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    // The cast holds only because the mapper registered for card_actions returns a
    // CardActionsBindingImpl for this layout id.
    return (CardActionsBinding)DataBindingUtil.inflate(inflater, R.layout.card_actions, root, attachToRoot, component);
  }

  @NonNull
  public static CardActionsBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable DataBindingComponent component) {
    // Same as the four-argument form with a null parent and attachToRoot false, so the returned
    // root is not added to any ViewGroup.
    return (CardActionsBinding)DataBindingUtil.inflate(inflater, R.layout.card_actions, null, false, component);
  }

  public static CardActionsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static CardActionsBinding bind(@NonNull View view, @Nullable DataBindingComponent component) {
    // Binds an already inflated view; its tag must be the card_actions layout tag or the mapper
    // throws.
    return (CardActionsBinding)ViewDataBinding.bind(component, view, R.layout.card_actions);
  }

  public abstract void setViewModel(@Nullable CardActionViewModel viewModel);

  // 对应 xml 布局文件中手动赋值的数据结构
  @Nullable
  public CardActionViewModel getViewModel() {
    return viewModel;
  }
}
