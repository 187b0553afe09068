/*
 * Abstract binding for the long_card_header layout. It holds a title text view, a leading icon, a
 * TimerProgress view and an end icon, plus the bindable LongCardViewModel, and leaves the setter
 * to a generated subclass. The inflate overloads inflate long_card_header through DataBindingUtil
 * into a parent or detached, and bind wraps an existing view. The overloads that take no component
 * pass the default component.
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

import app.card.R;


import com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel;
import com.lanrilor.visionux.ui.components.timer.TimerProgress;

public abstract class LongCardHeaderBinding extends ViewDataBinding {
  /**
   * Null until setLongCardModel is called on the subclass. getLongCardModel returns the stored
   * reference.
   */
  @Bindable
  protected LongCardViewModel model;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final AppCompatImageView iconView;

  @NonNull
  public final TimerProgress timerProgress;

  @NonNull
  public final AppCompatImageView endIconView;

  /**
   * The subclass passes the four views already looked up from the layout. _localFieldCount tells
   * the base class how many objects it observes.
   */
  protected LongCardHeaderBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, TextView titleText, AppCompatImageView iconView,
      TimerProgress timerProgress, AppCompatImageView endIconView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleText = titleText;
    this.iconView = iconView;
    this.timerProgress = timerProgress;
    this.endIconView = endIconView;
  }

  @Nullable
  public LongCardViewModel getLongCardModel() {
    return model;
  }

  /**
   * Abstract here, so the subclass decides whether to observe the model and which views to
   * refresh.
   */
  public abstract void setLongCardModel(@Nullable LongCardViewModel model);

  @NonNull
  public static LongCardHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static LongCardHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    // With attachToRoot true the inflated view is added to root. With false, root only supplies
    // layout parameters.
    return (LongCardHeaderBinding)DataBindingUtil.inflate(inflater, R.layout.long_card_header, root, attachToRoot, component);
  }

  @NonNull
  public static LongCardHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static LongCardHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // Inflated with no parent and not attached, so the root element's layout parameters are not
    // resolved against a container.
    return (LongCardHeaderBinding)DataBindingUtil.inflate(inflater, R.layout.long_card_header, null, false, component);
  }

  public static LongCardHeaderBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static LongCardHeaderBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // The cast holds only when the view is the root of a long_card_header layout.
    return (LongCardHeaderBinding)bind(component, view, R.layout.long_card_header);
  }
}
