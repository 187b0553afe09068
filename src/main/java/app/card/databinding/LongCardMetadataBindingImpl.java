/*
 * Fills the three metadata text views from a LongCardViewModel: the value view shows createdText,
 * and the label and title views follow the subtitle. setModel and model notifications set bits in
 * mDirtyFlags and request a rebind, and executeBindings then uses those bits to choose which
 * getters to call and which views to update. Bit 0x1 stands for a new model or a change to all its
 * properties, 0x2 for a timeElapsed change, and 0x4 for a full invalidation.
 */
package app.card.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.card.R;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.lanrilor.visionux.core.BR;
import com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel;

public class LongCardMetadataBindingImpl extends LongCardMetadataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    /**
     * There are no id-only views, so each mapped slot is filled from the view's binding tag.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final LinearLayout rootLayout;

    private long mDirtyFlags = -1L;

    public LongCardMetadataBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    /**
     * Slot 0 of bindings is the root LinearLayout, slot 1 the value view, slot 2 the label and
     * slot 3 the title. The size of 4 passed to mapBindings must cover all of these slots.
     */
    private LongCardMetadataBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
                , (TextView) bindings[2]
                , (TextView) bindings[3]
                , (TextView) bindings[1]
        );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.labelView.setTag(null);
        this.titleView.setTag(null);
        this.valueView.setTag(null);
        setRootTag(root);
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
        if (BR.model == variableId) {
            setModel((LongCardViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setModel(@Nullable LongCardViewModel model) {
        // Registers the model as observed local field 0 and replaces any earlier registration, so
        // the model's notifications arrive in onFieldChange.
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
            // Assigns instead of ORing: bit 0x4 alone passes both masks used in executeBindings,
            // so every view is refreshed.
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
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // A timeElapsed change sets only 0x2, which rereads createdText but not the subtitle.
        if (fieldId == BR.timeElapsed) {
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
        // Copies the pending bits and clears them under the lock, so changes made during this pass
        // are kept for the next one.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String modelCreatedText = null;
        int modelSubTitleVisibility = 0;
        java.lang.String modelSubTitle = null;
        int modelSubTitleLength = 0;
        com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel model = this.model;

        if ((dirtyFlags & 0x7L) != 0) {
            if (model != null) {
                // read model.createdText
                modelCreatedText = model.getCreatedText();
            }
        }
        if ((dirtyFlags & 0x5L) != 0) {
            if (model != null) {
                // read model.subTitle
                modelSubTitle = model.getSubTitle();
            }

            // A null subtitle counts as length 0. Example: null or an empty string gives 0 and
            // GONE, while a three-letter subtitle gives 3 and VISIBLE. The bits set below only
            // record which branch was taken and are not read again.
            modelSubTitleLength = (modelSubTitle) != (null) ? modelSubTitle.length() : 0;
            if (modelSubTitleLength == 0) {
                dirtyFlags |= 0x10L;
            } else {
                dirtyFlags |= 0x8L;
            }
        }
        if ((dirtyFlags & 0x5L) != 0) {
            // an empty subtitle hides both the label and the subtitle
            modelSubTitleVisibility = ((modelSubTitleLength) == (0)) ? android.view.View.GONE : android.view.View.VISIBLE;
        }
        if ((dirtyFlags & 0x5L) != 0) {
            this.labelView.setVisibility(modelSubTitleVisibility);
            TextViewBindingAdapter.setText(this.titleView, modelSubTitle);
            this.titleView.setVisibility(modelSubTitleVisibility);
        }
        if ((dirtyFlags & 0x7L) != 0) {
            // Runs for any pending bit, so the value text is written again on each timeElapsed
            // notification; a null model writes null text.
            TextViewBindingAdapter.setText(this.valueView, modelCreatedText);
        }
    }
}
