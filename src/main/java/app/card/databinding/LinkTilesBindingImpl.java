/*
 * Keeps the link list of a LongCardViewModel in its RecyclerView. The model is observed at local
 * field 0, but only a whole-object change notification marks it dirty. setLinkTilesModel and
 * invalidateAll are the other two ways to schedule a pass. executeBindings then clears the flags
 * under the lock, reads the links, and hands both the list and the model to the binding helper.
 */
package app.card.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import app.card.R;

import app.card.binding.CardBindings;

import com.lanrilor.visionux.core.BR;
import com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel;

/**
 * Binds a LongCardViewModel's links into the RecyclerView through CardBindings.bindLinks.
 */
public class LinkTilesBindingImpl extends LinkTilesBinding {

    @androidx.annotation.Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @androidx.annotation.Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Nothing in the header text view is bound, so it is found by id into slot 2 rather than
        // by a tag. Slot 0 is the root and slot 1 the tagged RecyclerView.
        sViewsWithIds.put(R.id.links_header, 2);
    }

    // views
    @androidx.annotation.NonNull
    private final android.widget.LinearLayout rootLayout;
    // variables
    private long mDirtyFlags = -1L;

    public LinkTilesBindingImpl(@androidx.annotation.Nullable androidx.databinding.DataBindingComponent root, @androidx.annotation.NonNull View view) {
        this(root, view, ViewDataBinding.mapBindings(root, view, 3, sIncludes, sViewsWithIds));
    }

    private LinkTilesBindingImpl(androidx.databinding.DataBindingComponent root, View view, Object[] bindings) {
        super(root, view, 1
                , (androidx.recyclerview.widget.RecyclerView) bindings[1]
                , (android.widget.TextView) bindings[2]
        );
        this.recyclerView.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 is the full-refresh bit and 0x1 marks a new or wholly changed model. The 0x3
            // mask in executeBindings covers both.
            mDirtyFlags = 2;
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
            setLinkTilesModel((LongCardViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setLinkTilesModel(@androidx.annotation.Nullable LongCardViewModel LongCardViewModel) {
        // Registering at slot 0 routes the model's notifications to onFieldChange.
        updateRegistration(0, LongCardViewModel);
        this.model = LongCardViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.model);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onCardFieldChange((LongCardViewModel) object, fieldId);
        }
        return false;
    }

    private boolean onCardFieldChange(LongCardViewModel LongCardViewModel, int fieldId) {
        // Only a whole-object notification marks the links dirty. A change announced for a single
        // property returns false and schedules no rebind.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Clearing under the lock lets a change that arrives during binding set new bits and
            // cause another pass.
            mDirtyFlags = 0;
        }
        com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel linktilesModel = this.model;
        java.util.List<String> modelLinks = null;

        if ((dirtyFlags & 0x3L) != 0) {
                // With a null model the list stays null, and null is passed on for both arguments.
                if (linktilesModel != null) {
                    // read linktilesModel.links
                    modelLinks = linktilesModel.getLinks();
                }
        }

        if ((dirtyFlags & 0x3L) != 0) {
                CardBindings.bindLinks(this.recyclerView, modelLinks, linktilesModel);
        }
    }
}
