/*
 * Binds a TimerViewModel to a circular ProgressBar and a TextView inside a FrameLayout root.
 * Setters and property callbacks set bits in mDirtyFlags under a lock and request a rebind.
 * executeBindings later takes and clears those bits and updates only the views they affect. Bit
 * 0x1 marks a new model, 0x2 remaining time, 0x4 elapsed time and 0x8 a full invalidation, and the
 * model's countdown flag decides whether remaining or elapsed time drives the progress and text.
 */
package app.card.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import app.card.R;
import androidx.databinding.adapters.TextViewBindingAdapter;


import com.lanrilor.visionux.core.BR;
import com.lanrilor.visionux.ui.components.timer.TimerViewModel;

public class TimerProgressBindingImpl extends TimerProgressBinding {

    @androidx.annotation.Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @androidx.annotation.Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    @androidx.annotation.NonNull
    private final android.widget.FrameLayout rootLayout;
    private long mDirtyFlags = -1L;

    public TimerProgressBindingImpl(@androidx.annotation.Nullable androidx.databinding.DataBindingComponent bindingComponent, @androidx.annotation.NonNull View view) {
        // mapBindings fills a three-slot array with the root FrameLayout at index 0, the
        // ProgressBar at 1 and the timer TextView at 2.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 3, sIncludes, sViewsWithIds));
    }

    private TimerProgressBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // The 1 is how many observable objects this binding tracks, and the model is the only one,
        // at local field id 0.
        super(bindingComponent, view, 1
                , (android.widget.ProgressBar) bindings[1]
                , (android.widget.TextView) bindings[2]
        );
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.progressBar.setTag(null);
        this.timerText.setTag(null);
        setRootTag(view);
        // Every view is marked dirty at the start, so the first executeBindings fills all of them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x8 falls inside both the 0x9 and 0xf masks, so a rebind refreshes the drawable,
            // max, progress and text.
            mDirtyFlags = 8;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @androidx.annotation.Nullable Object variable) {
        boolean variableSet = true;
        if (BR.model == variableId) {
            setModel((TimerViewModel) variable);
        }
        else {
            // An unknown id returns false, so the caller learns that this layout has no such
            // variable.
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setModel(@androidx.annotation.Nullable TimerViewModel Model) {
        // The model is registered under local id 0, so its property changes reach onFieldChange
        // case 0.
        updateRegistration(0, Model);
        mModel = Model;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.model);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onTimerFieldChange((TimerViewModel) object, fieldId);
        }
        return false;
    }

    private boolean onTimerFieldChange(TimerViewModel TimerViewModel, int fieldId) {
        // BR._all means any property may have changed, so it is treated like a new model.
        if (fieldId == BR._all) {
            synchronized (this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.timerRemaining) {
            synchronized (this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.timerElapsed) {
            synchronized (this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        // Other properties return false, so changing them triggers no rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // The flags are copied and zeroed under the lock, so a change that arrives during the
            // update sets fresh bits for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.graphics.drawable.Drawable timerProgressAndroidAttrProgressDrawable = null;
        TimerViewModel timerViewModel = mModel;
        boolean timerViewModelTimeDownEnabled = false;
        int timerViewModelMaxProgress = 0;
        int timerViewModelTimerRemaining = 0;
        int timerViewModelTimerElapsed = 0;
        int timerViewModelProgress = 0;
        java.lang.String timerViewModelProgressToString = null;

        if ((dirtyFlags & 0xfL) != 0) {
                // With no model every value keeps its default: count-up drawable, max 0, progress
                // 0 and text "0".
                if (timerViewModel != null) {
                    // read timerViewModel.timeDownEnabled
                    timerViewModelTimeDownEnabled = timerViewModel.getCountDown();
                }
            // 0x20 and 0x10 exist only locally and choose which time is read below: remaining when
            // counting down, elapsed when counting up.
            if((dirtyFlags & 0xfL) != 0) {
                if(timerViewModelTimeDownEnabled) {
                    dirtyFlags |= 0x20L;
                }
                else {
                    dirtyFlags |= 0x10L;
                }
            }
            if((dirtyFlags & 0x9L) != 0) {
                if(timerViewModelTimeDownEnabled) {
                    dirtyFlags |= 0x80L;
                }
                else {
                    dirtyFlags |= 0x40L;
                }
            }
            // The drawable and max are refreshed only for a new model or a full invalidation, and
            // a plain remaining or elapsed change leaves them as they are.
            if((dirtyFlags & 0x9L) != 0) {
                timerProgressAndroidAttrProgressDrawable = ViewDataBinding.getDrawableFromResource(progressBar, timerViewModelTimeDownEnabled
                            ? R.drawable.circle_progress_countdown
                            : R.drawable.circle_progress_countup);
                if (timerViewModel != null) {
                    timerViewModelMaxProgress = timerViewModel.getTimeToCount();
                }
            }
        }
        // Only the time that will be shown is read, and the other stays 0.
        if ((dirtyFlags & 0x20L) != 0 && timerViewModel != null) {
            timerViewModelTimerRemaining = timerViewModel.getTimerRemaining();
        }
        if ((dirtyFlags & 0x10L) != 0 && timerViewModel != null) {
            timerViewModelTimerElapsed = timerViewModel.getTimerElapsed();
        }
        // For example, counting down with 30 remaining sets 0x20, reads 30, and shows progress 30
        // with the text "30".
        if ((dirtyFlags & 0xfL) != 0) {
            // counting down shows the remaining time, counting up the elapsed time
            timerViewModelProgress = timerViewModelTimeDownEnabled ? timerViewModelTimerRemaining : timerViewModelTimerElapsed;
            timerViewModelProgressToString = java.lang.Integer.toString(timerViewModelProgress);
        }

        if ((dirtyFlags & 0x9L) != 0) {
                progressBar.setMax(timerViewModelMaxProgress);
                progressBar.setProgressDrawable(timerProgressAndroidAttrProgressDrawable);
        }
        if ((dirtyFlags & 0xfL) != 0) {
            progressBar.setProgress(timerViewModelProgress);
            TextViewBindingAdapter.setText(timerText, timerViewModelProgressToString);
        }
    }
}
