/*
 * Holds the views of the short_card_footer layout, including the binding of the included
 * card_labels layout, plus the bindable ShortCardViewModel. Each inflate and bind overload without
 * a component fills in the default component. Every overload ends in DataBindingUtil or
 * ViewDataBinding with R.layout.short_card_footer. The subclass implements setViewModel and the
 * actual binding.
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

import app.ui.card.core.R;

import com.lanrilor.visionux.ui.components.card.shortcard.ShortCardViewModel;

// short_card_footer 布局的数据绑定类
public abstract class ShortCardFooterBinding extends ViewDataBinding {
  // 创建时赋值
  @NonNull
  public final TextView countView;

  // 创建时赋值
  @NonNull
  public final AppCompatImageView iconView;

  // 创建时赋值，子 view 绑定，在创建 ViewDataBinding 对象的时候被创建
  @NonNull
  public final CardLabelsBinding shortCardLabels;

  // 创建时赋值
  @NonNull
  public final TextView titleView;

  @Bindable
  protected ShortCardViewModel viewModel;

  /**
   * The included card_labels binding is marked as contained in this one as soon as it is stored,
   * so this is in place before the subclass constructor goes on to invalidate it.
   */
  protected ShortCardFooterBinding(DataBindingComponent component, View root, int fieldCount,
    TextView countView, AppCompatImageView iconView, CardLabelsBinding shortCardLabels, TextView titleView) {
    super(component, root, fieldCount);
    this.countView = countView;
    this.iconView = iconView;
    this.shortCardLabels = shortCardLabels;
    this.setContainedBinding(this.shortCardLabels);
    this.titleView = titleView;
  }

  @NonNull
  public static ShortCardFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ShortCardFooterBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  // 加载布局并返回对应的数据绑定对象
  @NonNull
  public static ShortCardFooterBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    // The cast relies on the mapper returning a ShortCardFooterBindingImpl for short_card_footer;
    // the mapper throws instead if the inflated root lacks the matching layout tag.
    return (ShortCardFooterBinding)DataBindingUtil.inflate(inflater, R.layout.short_card_footer, root, attachToRoot, component);
  }

  @NonNull
  public static ShortCardFooterBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable DataBindingComponent component) {
    // Inflates detached, with a null parent and attachToRoot false.
    return (ShortCardFooterBinding)DataBindingUtil.inflate(inflater, R.layout.short_card_footer, null, false, component);
  }

  public static ShortCardFooterBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static ShortCardFooterBinding bind(@NonNull View view, @Nullable DataBindingComponent component) {
    // Reuses an inflated view whose tag must be the short_card_footer layout tag.
    return (ShortCardFooterBinding)ViewDataBinding.bind(component, view, R.layout.short_card_footer);
  }

  /**
   * ShortCardFooterBindingImpl stores the model, registers it for change callbacks and requests a
   * rebind; the getter below only returns the stored field.
   */
  public abstract void setViewModel(@Nullable ShortCardViewModel viewModel);

  // 对应 xml 布局文件中手动赋值的数据结构
  @Nullable
  public ShortCardViewModel getViewModel() {
    return viewModel;
  }
}
