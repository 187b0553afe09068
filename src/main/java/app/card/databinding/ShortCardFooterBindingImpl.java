/*
 * Binds a ShortCardViewModel to the footer: the attachment count and its icon, the relative time
 * text, a bottom padding that depends on whether the model has card actions, and the visibility of
 * the included card_labels binding, which also receives the model. setViewModel registers the
 * model as observed local field 0, so property change callbacks reach onChangeViewModel and set
 * one dirtyFlags bit per property. executeBindings takes and clears those bits, recomputes only
 * the values whose masks match, applies them, and always finishes by executing the included
 * binding. invalidateAll and hasPendingBindings also reach into that included binding, keeping
 * parent and child in step.
 */
package app.card.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;
import androidx.lifecycle.LifecycleOwner;

import com.lanrilor.visionux.core.BR;
import com.lanrilor.visionux.ui.components.card.shortcard.ShortCardViewModel;
import com.lanrilor.visionux.ui.components.cardactions.CardActionViewModel;

import app.ui.card.core.R;

public class ShortCardFooterBindingImpl extends ShortCardFooterBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts INCLUDES = new ViewDataBinding.IncludedLayouts(5);
  @Nullable
  private static final SparseIntArray VIEWS_WITH_IDS;

  static {
    // The include sits under mapped view 0, the root, and its binding is stored in slot 4 of the
    // mapped array.
    INCLUDES.setIncludes(0, new String[] {"card_labels"}, new int[] {4}, new int[] {R.layout.card_labels});
    VIEWS_WITH_IDS = null;
  }

  // 脏标记：0x1 viewModel，0x2 card_labels 绑定，0x4 labelType，0x8 label，0x10 timeElapsed，0x20 全部重新绑定
  private long dirtyFlags = -1L;

  // 整个布局的 root 节点
  @NonNull
  private final ConstraintLayout rootLayout;

  public ShortCardFooterBindingImpl(@Nullable DataBindingComponent bindingComponent,
    @NonNull View root) {
    // Five slots: 0 the root ConstraintLayout, 1 the title, 2 the icon, 3 the count and 4 the
    // card_labels binding, as the casts below show.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, INCLUDES, VIEWS_WITH_IDS));
  }

  private ShortCardFooterBindingImpl(DataBindingComponent bindingComponent, View root,
    Object[] bindings) {
    // A field count of 2 matches the two local field ids that onFieldChange handles.
    super(bindingComponent, root, 2
      , (TextView) bindings[3]
      , (AppCompatImageView) bindings[2]
      , (CardLabelsBinding) bindings[4]
      , (TextView) bindings[1]
    );

    this.countView.setTag(null);
    this.iconView.setTag(null);

    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);

    this.titleView.setTag(null);

    setRootTag(root);
    // Replaces the initial all-ones flags with the full-rebind bit 0x20 and invalidates the child,
    // so the first pass binds every view.
    invalidateAll();
  }

  @Override
  public void setViewModel(@Nullable ShortCardViewModel viewModel) {
    // 注册对 viewModel 属性变化的监听
    updateRegistration(0, viewModel);
    this.viewModel = viewModel;
    // 更新 UI 数据绑定标识
    synchronized(this) {
      dirtyFlags |= 1L;
    }

    // 通知更新数据到 UI
    notifyPropertyChanged(BR.model);
    super.requestRebind();
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);

    // 同步设置到被包含的 card_labels 绑定
    this.shortCardLabels.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    boolean variableSet = true;
    if (BR.model == variableId) {
      setViewModel((ShortCardViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  // 自身或被包含的 card_labels 绑定有待处理的更新时返回 true
  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    // A pending update in the included binding alone is enough to report pending work here.
    if (this.shortCardLabels.hasPendingBindings()) {
      return true;
    }
    return false;
  }

  // 标记全部需要重新绑定，并让被包含的 card_labels 绑定也失效
  @Override
  public void invalidateAll() {
    synchronized(this) {
      dirtyFlags = 32L;
    }
    this.shortCardLabels.invalidateAll();
    requestRebind();
  }

  // 将 viewModel 的数据绑定到各个 view 和被包含的 card_labels 绑定
  @Override
  protected void executeBindings() {
    long preDirtyFlags = 0;
    synchronized(this) {
      preDirtyFlags = dirtyFlags;
      dirtyFlags = 0;
    }
    int labelType = 0;
    int attachmentsCount = 0;
    String countViewCount = null;
    boolean attachmentsCountIsZero = false;
    ShortCardViewModel viewModel = this.viewModel;
    int shortCardLabelsLabelsVisibility = 0;
    String label = null;
    String relativeTime = null;
    boolean labelIsEmpty = false;
    // labelType 为 -1 时 card_labels 始终隐藏
    boolean hideLabels = true;
    float rootLayoutMargin = 0;
    boolean labelTypeIsNone = false;
    boolean actionsModelIsNull = false;
    CardActionViewModel actionsModel = null;
    int countViewCountVisibility = 0;

    // Masks: 0x21 (model or full rebind) drives the count, icon, padding and child model; 0x31
    // adds timeElapsed for the title; 0x2d adds labelType and label for the labels' visibility;
    // 0x3d is their union. Bit 0x2 from the child binding is in none of them.
    if ((preDirtyFlags & 0x3dL) != 0) {
      if ((preDirtyFlags & 0x21L) != 0) {
        if (viewModel != null) {
          // With a null model the count stays 0 and actionsModel stays null, so the count and icon
          // are hidden and the padding uses small_margin.
          attachmentsCount = viewModel.getAttachmentsCount();
          actionsModel = viewModel.getActionsModel();
        }
        // Example: 3 attachments give the text "3" and VISIBLE; 0 gives "0" and GONE for both the
        // count and its icon.
        countViewCount = Integer.toString(attachmentsCount);
        attachmentsCountIsZero = attachmentsCount == 0;
        actionsModelIsNull = actionsModel == null;
        if ((preDirtyFlags & 0x21L) != 0) {
          if (attachmentsCountIsZero) {
            preDirtyFlags |= 8192L;
          }
          else {
            preDirtyFlags |= 4096L;
          }
        }
        if ((preDirtyFlags & 0x21L) != 0) {
          if (actionsModelIsNull) {
            preDirtyFlags |= 2048L;
          }
          else {
            preDirtyFlags |= 1024L;
          }
        }
        countViewCountVisibility = (attachmentsCountIsZero) ? View.GONE : View.VISIBLE;
        // The padding is small_margin when the model has no actions model and no_margin when it
        // has one.
        rootLayoutMargin = this.rootLayout.getResources().getDimension(actionsModelIsNull ? R.dimen.small_margin : R.dimen.no_margin);
      }
      if ((preDirtyFlags & 0x31L) != 0) {
        if (viewModel != null) {
          relativeTime = viewModel.getRelativeTime();
        }
      }
      // Example: a change of label alone sets 0x8, which is in 0x2d, so labelType is read again,
      // 0x100 is set when it is not -1, and the label and visibility are recomputed, while the
      // count, padding and title are skipped.
      if ((preDirtyFlags & 0x2dL) != 0) {
        if (viewModel != null) {
          labelType = viewModel.getLabelType();
        }
        // A labelType of -1 sets 0x200 and any other value sets 0x100, which is the bit that gates
        // reading the label below.
        labelTypeIsNone = labelType == -1;
        if ((preDirtyFlags & 0x2dL) != 0) {
          if (labelTypeIsNone) {
            preDirtyFlags |= 512L;
          }
          else {
            preDirtyFlags |= 256L;
          }
        }
      }
    }

    // 只有 labelType 不为 -1 时才需要读取 label
    if ((preDirtyFlags & 0x100L) != 0) {
      if (viewModel != null) {
        label = viewModel.getLabel();
      }
      // A null label counts as length 0, so it hides the labels just as a zero-length one does.
      labelIsEmpty = (label != null ? label.length() : 0) == 0;
    }

    // labelType 为 -1 或 label 为空时隐藏 card_labels
    if ((preDirtyFlags & 0x2dL) != 0) {
      // Example: labelType 2 with a non-empty label leaves hideLabels false and the visibility at
      // its initial 0, View.VISIBLE; labelType 2 with a null label, or labelType -1 with any
      // label, gives GONE.
      if (!labelTypeIsNone) {
        hideLabels = labelIsEmpty;
      }

      if ((preDirtyFlags & 0x2dL) != 0) {
        if (hideLabels) {
          preDirtyFlags |= 128L;
        }
        else {
          preDirtyFlags |= 64L;
        }
      }

      if (hideLabels) {
        shortCardLabelsLabelsVisibility = View.GONE;
      }
    }

    if ((preDirtyFlags & 0x21L) != 0) {
      TextViewBindingAdapter.setText(this.countView, countViewCount);
      this.countView.setVisibility(countViewCountVisibility);
      this.iconView.setVisibility(countViewCountVisibility);
      // 将数据绑定到子 UI
      this.shortCardLabels.setModel(viewModel);
      ViewBindingAdapter.setPaddingBottom(this.rootLayout, rootLayoutMargin);
    }

    if ((preDirtyFlags & 0x2dL) != 0) {
      // The visibility is set on the root view of the included layout, not on a view of this
      // layout.
      this.shortCardLabels.getRoot().setVisibility(shortCardLabelsLabelsVisibility);
    }

    if ((preDirtyFlags & 0x31L) != 0) {
      TextViewBindingAdapter.setText(this.titleView, relativeTime);
    }
    // 执行被包含的 card_labels 绑定
    ViewDataBinding.executeBindingsOn(this.shortCardLabels);
  }

  // 被监听的对象属性变化时更新脏标记
  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeViewModel((ShortCardViewModel) object, fieldId);
      case 1 :
        return onChangeLabelsBinding((CardLabelsBinding) object, fieldId);
    }
    return false;
  }

  /**
   * Each recognised property sets its own bit and returns true; _all sets 0x1, which every mask
   * includes, while an unknown field id returns false and changes nothing.
   */
  private boolean onChangeViewModel(ShortCardViewModel ViewModel, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        dirtyFlags |= 1L;;
      }
      return true;
    }
    if (fieldId == BR.labelType) {
      synchronized(this) {
        dirtyFlags |= 4L;;
      }
      return true;
    }
    if (fieldId == BR.label) {
      synchronized(this) {
        dirtyFlags |= 8L;;
      }
      return true;
    }
    // timeElapsed feeds only the title, through mask 0x31.
    if (fieldId == BR.timeElapsed) {
      synchronized(this) {
        dirtyFlags |= 16L;;
      }
      return true;
    }
    return false;
  }

  /**
   * Only an _all change from the included binding is tracked, as bit 0x2.
   */
  private boolean onChangeLabelsBinding(CardLabelsBinding LabelsBinding, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        dirtyFlags |= 2L;;
      }
      return true;
    }
    return false;
  }
}
