/*
 * Connects the card_actions view model to its three buttons in both directions. Clicks arrive at
 * onClick through one CardActionClickListener per button, each built with a fixed id, and are
 * forwarded to the view model as the matching CardActionType. Data flows the other way through the
 * dirtyFlags bits: setViewModel and invalidateAll set bits and request a rebind, and
 * executeBindings consumes them, reading labels and the action list from the view model and
 * applying text and visibility to the buttons. The view model is not observed, so changes inside
 * it show only after setViewModel or invalidateAll runs again.
 */
package app.card.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.card.R;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.lanrilor.visionux.core.BR;
import com.lanrilor.visionux.ui.components.Button;
import com.lanrilor.visionux.ui.components.cardactions.CardActionModel;
import com.lanrilor.visionux.ui.components.cardactions.CardActionType;
import com.lanrilor.visionux.ui.components.cardactions.CardActionViewModel;

import app.card.binding.CardBindings;
import app.card.ui.core.generated.callback.CardActionClickListener;

import java.util.List;

// 主要责任：
// 1. 把三个按钮的点击事件转发给 viewModel
// 2. 把 viewModel 的按钮文字和动作列表绑定到按钮上
public class CardActionsBindingImpl extends CardActionsBinding implements CardActionClickListener.ClickCallback {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

  @Nullable
  private static final SparseIntArray VIEWS_WITH_IDS = null;

  // 脏标记：0x1 viewModel，0x2 全部重新绑定
  private long dirtyFlags = -1L;

  // 整个布局的 root 节点
  @NonNull
  private final LinearLayout rootLayout;

  // 点击事件，直接处理 bottomSheetButton 的点击事件
  @Nullable
  private final View.OnClickListener bottomSheetListener;

  // 点击事件，直接处理 primaryButton的点击事件
  @Nullable
  private final View.OnClickListener primaryListener;

  // 点击事件，直接处理 secondaryButton　的点击事件
  @Nullable
  private final View.OnClickListener secondaryListener;

  public CardActionsBindingImpl(@Nullable DataBindingComponent bindingComponent,
    @NonNull View root) {
    // Four slots are mapped: index 0 is the root LinearLayout, and indexes 1, 2 and 3 are the
    // secondary, primary and bottom sheet buttons, as the casts below show.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, INCLUDES, VIEWS_WITH_IDS));
  }

  private CardActionsBindingImpl(DataBindingComponent bindingComponent, View root,
    Object[] bindings) {
    // A local field count of 0 matches onFieldChange never having anything registered to observe.
    super(bindingComponent, root, 0
      , (Button) bindings[3]
      , (Button) bindings[2]
      , (Button) bindings[1]
    );
    // Clears the view tags that were read while mapping the layout.
    this.bottomSheetButton.setTag(null);
    this.primaryButton.setTag(null);
    this.secondaryButton.setTag(null);
    this.rootLayout = (LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    // The ids 3, 2 and 1 given here are the sourceId values onClick switches on: 1 secondary, 2
    // primary, 3 bottom sheet.
    this.bottomSheetListener = new CardActionClickListener(this, 3);
    this.primaryListener = new CardActionClickListener(this, 2);
    this.secondaryListener = new CardActionClickListener(this, 1);
    // Sets the full-rebind bit 0x2, so the first executeBindings both attaches the listeners and
    // fills the text.
    invalidateAll();
  }

  @Override
  public void setViewModel(@Nullable CardActionViewModel viewModel) {
    // No updateRegistration call is made, so property changes inside the view model never mark
    // this binding dirty; only a new setViewModel, directly or through setVariable, or
    // invalidateAll does.
    this.viewModel = viewModel;
    synchronized(this) {
      // Bit 0x1 makes the next executeBindings refresh labels and visibility but leaves the click
      // listeners as they are.
      dirtyFlags |= 1L;
    }
    notifyPropertyChanged(BR.viewmodel);
    super.requestRebind();
  }

  @Override
  public final void onClick(int sourceId, View callbackArg) {
    // The view model is read once into a local per case, so a null model turns the click into a
    // no-op; an id outside 1 to 3 is ignored.
    switch(sourceId) {
      case 1: {
        CardActionViewModel vm = viewModel;
        boolean viewModelNotNull = (vm != null);
        if (viewModelNotNull) {
          vm.performAction(CardActionType.SECONDARY_ACTION);
        }
        break;
      }
      case 2: {
        CardActionViewModel vm = viewModel;
        boolean viewModelNotNull = (vm != null);
        if (viewModelNotNull) {
          vm.performAction(CardActionType.PRIMARY_ACTION);
        }
        break;
      }
      case 3: {
        CardActionViewModel vm = viewModel;
        boolean viewModelNotNull = (vm != null);
        if (viewModelNotNull) {
          vm.performAction(CardActionType.BOTTOM_SHEET);
        }
        break;
      }
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    boolean variableSet = true;
    // Only BR.viewmodel is accepted; any other id returns false and changes nothing, and a value
    // of the wrong type fails the cast with ClassCastException.
    if (BR.viewmodel == variableId) {
      setViewModel((CardActionViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      dirtyFlags = 2L;
    }
    requestRebind();
  }

  // 将 viewModel 的数据绑定到按钮上
  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // The flags are copied and cleared under the same lock the setters use, so a setViewModel
      // that lands while binding runs sets fresh bits for the next pass instead of being lost.
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    String actionsModelSecondaryActionLabel = null;
    List<CardActionModel> actionsModelActionList = null;
    CardActionViewModel viewModel = this.viewModel;
    String actionsModelPrimaryActionLabel = null;

    // 数据绑定标识，进行赋值动作
    if ((dirtyFlags & 3L) != 0) {
      if (viewModel != null) {
        actionsModelSecondaryActionLabel = viewModel.getActionLabel(CardActionType.SECONDARY_ACTION);
      }
      if (viewModel != null) {
        actionsModelActionList = viewModel.getActionList();
      }
      if (viewModel != null) {
        actionsModelPrimaryActionLabel = viewModel.getActionLabel(CardActionType.PRIMARY_ACTION);
      }
    }

    // 全部重新绑定时设置按钮的点击监听
    if ((dirtyFlags & 2L) != 0) {
      // The listeners are final and never replaced, so attaching them again is needed only on a
      // full rebind.
      this.bottomSheetButton.setOnClickListener(this.bottomSheetListener);
      this.primaryButton.setOnClickListener(this.primaryListener);
      this.secondaryButton.setOnClickListener(this.secondaryListener);
    }

    // 设置按钮文字和可见性
    if ((dirtyFlags & 3L) != 0) {
      CardBindings.bindActionVisibility(this.bottomSheetButton, CardActionType.BOTTOM_SHEET, actionsModelActionList);
      TextViewBindingAdapter.setText(this.primaryButton, actionsModelPrimaryActionLabel);
      CardBindings.bindActionVisibility(this.primaryButton, CardActionType.PRIMARY_ACTION, actionsModelActionList);
      TextViewBindingAdapter.setText(this.secondaryButton, actionsModelSecondaryActionLabel);
      CardBindings.bindActionVisibility(this.secondaryButton, CardActionType.SECONDARY_ACTION, actionsModelActionList);
    }
  }

  // 没有需要监听变化的字段
  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
