/*
 * Keeps a card header's title, close view and timer progress in sync with a LongCardViewModel, and
 * forwards close clicks to it. Setting the model, or a change notification from it, sets bits in
 * mDirtyFlags and requests a rebind. executeBindings later takes and clears those bits under the
 * instance lock and updates only the views the set bits cover. The model is observed as local
 * field 0, so its property notifications arrive in onFieldChange, where only a full refresh or a
 * timerRunning change counts. Clicks on the close view reach onClick, which calls fireCardClose on
 * the current model.
 */
package app.card.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.lanrilor.visionux.core.BR;
import com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel;
import com.lanrilor.visionux.ui.components.timer.TimerProgress;

import app.card.ui.core.R;
import app.card.ui.core.generated.callback.CardActionClickListener;

/**
 * Binds a LongCardViewModel to the header views; the close button's click arrives in onClick through
 * CardActionClickListener with source id 1.
 */
public class LongCardHeaderBindingImpl extends LongCardHeaderBinding implements CardActionClickListener.ClickCallback {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // The icon view has no binding expression of its own, so it is found by id and placed in
        // slot 4 of the five slots that mapBindings fills.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.icon, 4);
    }
    // views
    @NonNull
    private final LinearLayout rootLayout;
    /**
     * Forwards clicks to onClick with source id 1; executeBindings attaches it to the close view
     * only on a pass where bit 0x4 is set.
     */
    @Nullable
    private final android.view.View.OnClickListener clickListener;

    /**
     * Bit 0x1 means the model was replaced or fully changed, 0x2 means timerRunning changed and
     * 0x4 means a full invalidation; higher bits are set only on executeBindings' local copy.
     */
    private long mDirtyFlags = -1L;

    public LongCardHeaderBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private LongCardHeaderBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observed local fields; the model becomes field 0 in
        // setLongCardModel.
        super(bindingComponent, root, 1
                , (TextView) bindings[1]
                , (AppCompatImageView) bindings[3]
                , (TimerProgress) bindings[2]
                , (AppCompatImageView) bindings[4]
        );
        this.titleText.setTag(null);
        this.iconView.setTag(null);
        this.timerProgress.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // listeners
        this.clickListener = new CardActionClickListener(this, 1);
        // Replaces the all-ones start value with 0x4, which lies in every mask executeBindings
        // tests, so the first pass still updates every view and attaches the click listener.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Any other id returns false, telling the caller this binding does not hold that variable.
        if (BR.model == variableId) {
            setLongCardModel((LongCardViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setLongCardModel(@Nullable LongCardViewModel model) {
        // Registering the model as observed field 0 is what routes its property notifications to
        // onFieldChange.
        updateRegistration(0, model);
        this.model = model;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.model);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Pending 0x1 or 0x2 bits may be overwritten because 0x4 already selects everything
            // they would.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onBindingFieldChanged((LongCardViewModel) object, fieldId);
        }
        return false;
    }

    private boolean onBindingFieldChanged(LongCardViewModel field, int fieldId) {
        // A notification for all properties is treated like a new model, so the card type is
        // re-read as well.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // Only timerRunning is handled one by one; a notification for any other single property
        // returns false and causes no rebind. Bit 0x2 is outside the 0x5 mask, so it updates the
        // visibilities but leaves the title alone.
        if (fieldId == BR.timerRunning) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Taking and zeroing the flags under the lock means a change arriving during this pass
            // sets fresh bits and schedules another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int modelTimerRunningVisibility = 0;
        boolean closeVisible = false;
        com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel model = this.model;
        java.lang.String modelCardType = null;
        int closeVisibility = 0;
        boolean modelTimerRunning = false;
        boolean modelCancelable = false;

        if ((dirtyFlags & 0x7L) != 0) {
            // With a null model both booleans stay false, so the close view and timer progress end
            // up GONE and the title is set to null.
            if (model != null) {
                // read model.cancelable
                modelCancelable = model.isCancelable();
                // read model.timerRunning
                modelTimerRunning = model.getTimerRunning();
            }
            if ((dirtyFlags & 0x7L) != 0) {
                if (modelCancelable) {
                    dirtyFlags |= 0x40L;
                } else {
                    dirtyFlags |= 0x20L;
                }
            }
            if ((dirtyFlags & 0x7L) != 0) {
                if (modelTimerRunning) {
                    dirtyFlags |= 0x10L;
                } else {
                    dirtyFlags |= 0x8L;
                }
            }
            modelTimerRunningVisibility = modelTimerRunning ? View.VISIBLE : View.GONE;
            if ((dirtyFlags & 0x5L) != 0) {
                if (model != null) {
                    modelCardType = model.getCardType();
                }
            }
        }
        // Trace: cancelable true sets 0x40 above; timerRunning true then makes closeVisible false
        // (GONE), timerRunning false makes it true (VISIBLE).
        if ((dirtyFlags & 0x40L) != 0) {
            closeVisible = !modelTimerRunning;
        }
        if ((dirtyFlags & 0x7L) != 0) {
            // the close button shows only for a cancelable card whose timer is not running
            if (!modelCancelable) {
                closeVisible = false;
            }
            if ((dirtyFlags & 0x7L) != 0) {
                if (closeVisible) {
                    dirtyFlags |= 0x100L;
                } else {
                    dirtyFlags |= 0x80L;
                }
            }
            closeVisibility = closeVisible ? View.VISIBLE : View.GONE;
        }
        if ((dirtyFlags & 0x5L) != 0) {
            TextViewBindingAdapter.setText(this.titleText, modelCardType);
        }
        // The listener never changes after construction, so it is attached only on a full
        // invalidation.
        if ((dirtyFlags & 0x4L) != 0) {
            this.iconView.setOnClickListener(this.clickListener);
        }
        if ((dirtyFlags & 0x7L) != 0) {
            this.iconView.setVisibility(closeVisibility);
            this.timerProgress.setVisibility(modelTimerRunningVisibility);
        }
    }

    @Override
    public final void onClick(int sourceId, View view) {
        boolean hasModel = false;
        com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel model = this.model;

        // The model is read once into a local, so the null check and the call see the same object;
        // clicks before a model is set are ignored and sourceId is not consulted.
        hasModel = (model) != (null);
        if (hasModel) {
            model.fireCardClose();
        }
    }
}
