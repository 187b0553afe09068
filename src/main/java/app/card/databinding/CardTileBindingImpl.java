/*
 * Copies a TileViewModel's text, icons and click handlers into the tile's views. setViewmodel sets
 * bit 0x1 and invalidateAll sets bit 0x2 in mDirtyFlags, and each then requests a rebind.
 * executeBindings later takes and clears those bits under the lock and updates only the parts they
 * cover. Two click listeners built once in the constructor call back into onClick with source id 1
 * (whole tile) or 2 (trailing icon). onClick reads the current viewmodel at click time. The
 * viewmodel is not observed, so changes inside it show only after setViewmodel or invalidateAll.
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

import app.card.R;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.lanrilor.visionux.core.BR;
import com.lanrilor.visionux.ui.components.card.tile.TileViewModel;

import app.card.binding.CardBindings;
import app.card.ui.core.generated.callback.CardActionClickListener;

public class CardTileBindingImpl extends CardTileBinding implements CardActionClickListener.ClickCallback {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * Pending-work bits: 0x1 means the viewmodel was replaced and 0x2 means a full refresh. Read
     * and written only inside synchronized (this) blocks.
     */
    private long mDirtyFlags = -1;
    @Nullable
    private final View.OnClickListener mCallback2;
    @Nullable
    private final View.OnClickListener mCallback1;
    @NonNull
    private final ConstraintLayout rootLayout;

    public CardTileBindingImpl(@Nullable DataBindingComponent androidForBindingComponent, @NonNull View root) {
        // mapBindings fills a five-slot array from the root's hierarchy, and the casts below read
        // it as: 0 root layout, 1 primary icon, 2 title, 3 secondary icon, 4 trailing icon.
        this(androidForBindingComponent, root, mapBindings(androidForBindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private CardTileBindingImpl(DataBindingComponent androidForBindingComponent, View root, Object[] bindings) {
        // Local field count 0 means this binding registers no observables, and onFieldChange
        // returns false to match.
        super(androidForBindingComponent, root, 0
                , (AppCompatImageView) bindings[1], (AppCompatImageView) bindings[3]
                , (AppCompatImageView) bindings[4], (TextView) bindings[2]
                );
        this.rootLayout = (ConstraintLayout) bindings[0];
        // Clears the tags that were used to find each view, then setRootTag marks the root with
        // this binding so bind can find it again later.
        this.rootLayout.setTag(null);
        this.primaryIcon.setTag(null);
        this.secondaryIcon.setTag(null);
        this.trailingIcon.setTag(null);
        this.titleText.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new CardActionClickListener(this, 2);
        // Built once here and attached only when bit 0x2 is dirty, so a later setViewmodel does
        // not attach listeners again; each listener carries the source id that onClick switches
        // on.
        mCallback1 = new CardActionClickListener(this, 1);
        // Schedules the first full pass; the views are filled on that rebind, not inside the
        // constructor.
        invalidateAll();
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
    public void invalidateAll() {
        synchronized (this) {
            // Plain assignment, not OR: 0x2 already falls in every 0x3 check in executeBindings,
            // so it covers anything the viewmodel bit would trigger.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // This layout has only the viewmodel variable; any other id returns false so the caller
        // knows nothing was applied.
        if (BR.viewmodel == variableId) {
            setViewmodel((TileViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewmodel(@Nullable TileViewModel Viewmodel) {
        this.viewmodel = Viewmodel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of this binding that the viewmodel property changed, then schedules
        // executeBindings.
        notifyPropertyChanged(BR.viewmodel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // The snapshot is taken and cleared under the lock, so a setViewmodel that arrives
            // during this pass leaves fresh bits and gets its own rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        TileViewModel viewmodel = this.viewmodel;
        java.lang.Object viewmodelOnMoreClickValue = null;
        java.lang.String viewmodelIconUrlValue = null;
        java.lang.String viewmodelTextValue = null;
        int viewmodelMetaIconValue = 0;
        int viewmodelIconValue = 0;
        int viewmodelOnMoreClickValueNullViewGONEViewVISIBLE = 0;
        int viewmodelMetaIconValueNE0ViewVISIBLEViewGONE = 0;
        // Either bit re-reads all five values. With a null viewmodel they stay null or 0, which
        // hides both optional icons and passes a null title.
        if ((dirtyFlags & 0x3L) != 0) {

            if (viewmodel != null) {
                // read viewmodel.getOnMoreClick()
                viewmodelOnMoreClickValue = viewmodel.getOnMoreClick();
                // read viewmodel.getIconUrl()
                viewmodelIconUrlValue = viewmodel.getIconUrl();
                // read viewmodel.getText()
                viewmodelTextValue = viewmodel.getText();
                // read viewmodel.getMetaIcon()
                viewmodelMetaIconValue = viewmodel.getMetaIcon();
                // read viewmodel.getIcon()
                viewmodelIconValue = viewmodel.getIcon();
            }

            // read viewmodel.getOnMoreClick() == null
            boolean viewmodelOnMoreClickValueNull = (viewmodelOnMoreClickValue) == (null);
            // read viewmodel.getMetaIcon() != 0
            boolean viewmodelMetaIconValueNE0 = (viewmodelMetaIconValue) != (0);
            // These branches record the outcome in the local copy only: 0x20 when onMoreClick is
            // null, otherwise 0x10; the next block sets 0x8 for a non-zero meta icon, otherwise
            // 0x4.
            if ((dirtyFlags & 0x3L) != 0) {
                if (viewmodelOnMoreClickValueNull) {
                    dirtyFlags |= 0x20L;
                } else {
                    dirtyFlags |= 0x10L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (viewmodelMetaIconValueNE0) {
                    dirtyFlags |= 0x8L;
                } else {
                    dirtyFlags |= 0x4L;
                }
            }

            // read viewmodel.getOnMoreClick() == null ? View.GONE : View.VISIBLE
            viewmodelOnMoreClickValueNullViewGONEViewVISIBLE = ((viewmodelOnMoreClickValueNull)) ? (android.view.View.GONE) : (android.view.View.VISIBLE);
            // read viewmodel.getMetaIcon() != 0 ? View.VISIBLE : View.GONE
            viewmodelMetaIconValueNE0ViewVISIBLEViewGONE = ((viewmodelMetaIconValueNE0)) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
        }
        // Listeners depend on the full-refresh bit alone. They read the viewmodel only when
        // clicked, so replacing the viewmodel needs no new listener.
        if ((dirtyFlags & 0x2L) != 0) {
            this.rootLayout.setOnClickListener(mCallback1);
            this.trailingIcon.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // The resource id and the URL are both handed to CardBindings.bindImageUrl together.
            CardBindings.bindImageUrl(this.primaryIcon, viewmodelIconValue, viewmodelIconUrlValue);
            // Example: getMetaIcon() returns 0, so secondaryIcon is set GONE and bindImageResource
            // still receives 0; a non-zero id makes it VISIBLE.
            this.secondaryIcon.setVisibility(viewmodelMetaIconValueNE0ViewVISIBLEViewGONE);
            CardBindings.bindImageResource(this.secondaryIcon, viewmodelMetaIconValue);
            // The trailing icon shows only when getOnMoreClick() is non-null; this is the same
            // view whose listener sends source id 2.
            this.trailingIcon.setVisibility(viewmodelOnMoreClickValueNullViewGONEViewVISIBLE);
            TextViewBindingAdapter.setText(this.titleText, viewmodelTextValue);
        }
    }

    // callback impls
    @Override
    public final void onClick(int sourceId, View callbackArg_0) {
        // Read once so both branches see the same viewmodel; with no viewmodel a click does
        // nothing.
        TileViewModel viewmodel = this.viewmodel;
        // viewmodel != null
        boolean viewmodelNotNull = false;

        viewmodelNotNull = (viewmodel) != (null);
        if (viewmodelNotNull) {

            // Source id 2 comes from mCallback2, the listener on trailingIcon.
            if (sourceId == 2) {
                viewmodel.performMoreClick();
            }
        }
        // Source id 1 comes from mCallback1, the listener on the root layout, so taps on the tile
        // reach performTileClick.
        if ((sourceId == 1)) {

            // viewmodel != null
            boolean viewmodelNotNull1 = false;

            viewmodelNotNull1 = (viewmodel) != (null);
            if (viewmodelNotNull1) {

                viewmodel.performTileClick();
            }
        }
    }
}
