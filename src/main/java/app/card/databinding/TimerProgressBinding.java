/*
 * Declares the timer progress binding: a progress bar and a timer text view driven by a
 * TimerViewModel. Static bind and inflate helpers resolve the component_timer_progress layout
 * through the data binding library. The model is set through the abstract setModel and read back
 * from mModel by getModel.
 */
package app.card.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.card.R;

import com.lanrilor.visionux.ui.components.timer.TimerViewModel;

public abstract class TimerProgressBinding extends ViewDataBinding  {

    // views
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final TextView timerText;
    // variables
    @Bindable
    protected TimerViewModel mModel;

    /**
     * Keeps the two views mapped from the layout; localFieldCount is the number of observables a
     * subclass may register.
     */
    protected TimerProgressBinding(DataBindingComponent component, View view, int localFieldCount, ProgressBar progressBar, TextView timerText) {
        super(component, view, localFieldCount);
        this.progressBar = progressBar;
        this.timerText = timerText;
    }

    public static TimerProgressBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static TimerProgressBinding bind(@NonNull View view, @Nullable DataBindingComponent component) {
        // Attaches the binding to a view already inflated from component_timer_progress, using the
        // given component for binding adapters.
        return (TimerProgressBinding) ViewDataBinding.bind(component, view, R.layout.component_timer_progress);
    }

    @NonNull
    public static TimerProgressBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static TimerProgressBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        return inflate(layoutInflater, viewGroup, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static TimerProgressBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent, @Nullable DataBindingComponent component) {
        // With attachToParent false, the parent only supplies layout parameters and the caller
        // adds the root itself.
        return (TimerProgressBinding) DataBindingUtil.inflate(layoutInflater, R.layout.component_timer_progress, viewGroup, attachToParent, component);
    }

    @NonNull
    public static TimerProgressBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable DataBindingComponent component) {
        // Inflates without a parent, so the root is returned unattached.
        return (TimerProgressBinding) DataBindingUtil.inflate(layoutInflater, R.layout.component_timer_progress, null, false, component);
    }

    public abstract void setModel(@Nullable TimerViewModel model);

    @Nullable
    public TimerViewModel getModel() {
        return this.mModel;
    }
}
