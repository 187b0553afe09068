/*
 * Keeps the long card's views in step with one LongCardViewModel and the included bindings.
 * Setting the model, a whole-object change in an include, or a model property change ORs a bit
 * into mDirtyFlags and requests a rebind. executeBindings then takes and clears those bits under
 * the lock and derives the texts and visibilities from them. When the model bit or the
 * full-invalidation bit is set, it also hands the model to every include and runs their pending
 * work. A timerRunning change alone reapplies texts and visibilities but does not pass the model
 * to the includes or refresh the tile container's data. The card shows either its normal title,
 * description and tiles or the expiry title and description, depending on handleExpiry and
 * timerRunning.
 */
package app.card.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LifecycleOwner;

import app.card.R;

import com.lanrilor.visionux.core.BR;
import com.lanrilor.visionux.ui.components.card.longcard.LongCardViewModel;
import com.lanrilor.visionux.ui.components.card.tile.HorizontalTilesContainer;
import com.lanrilor.visionux.ui.components.card.tile.TileViewModel;

import java.util.List;

/**
 * Binding for the long card layout: the root frame holds a content column with the title,
 * description and tiles, five included sub-bindings and a scroll container, all driven by one
 * LongCardViewModel.
 */
public class ComponentLongCardBindingImpl extends ComponentLongCardBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Thirteen view slots in all. The includes inside slot 1, the content column, take slots 6
        // to 9, and the one inside slot 0, the root frame, takes slot 10.
        sIncludes = new ViewDataBinding.IncludedLayouts(13);
        sIncludes.setIncludes(1, new String[] {"long_card_header", "long_card_metadata", "card_kv", "link_tiles"}, new int[] {6, 7, 8, 9}, new int[] {R.layout.long_card_header, R.layout.long_card_metadata, R.layout.card_kv, R.layout.link_tiles});
        sIncludes.setIncludes(0, new String[] {"card_actions_elevated"}, new int[] {10}, new int[] {R.layout.card_actions_elevated});
        // Views with ids but no bound expression: the card view goes to slot 11 and the scroll
        // container to slot 12, matching the casts in the private constructor.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.clone_header, 11);
        sViewsWithIds.put(R.id.scroll_container, 12);
    }
    /**
     * Bits of work still to bind; starting at -1 leaves every bit pending. Bits 0x1 header, 0x2
     * metadata, 0x8 link tiles, 0x10 actions and 0x20 key-values track the includes, 0x4 the
     * model, 0x40 timerRunning and 0x80 a full invalidation. Higher bits are only set inside
     * executeBindings to record which branch each derived value took.
     */
    private long mDirtyFlags = -1L;

    public ComponentLongCardBindingImpl(@Nullable DataBindingComponent component, @NonNull View view) {
        // Maps the inflated tree into a 13-slot array once, so the private constructor can cast
        // each slot to its view or binding.
        this(component, view, ViewDataBinding.mapBindings(component, view, 13, sIncludes, sViewsWithIds));
    }

    private ComponentLongCardBindingImpl(DataBindingComponent component, View view, Object[] bindings) {
        // The 6 is the number of observed local fields, matching ids 0 to 5 in onFieldChange. The
        // slot indexes here must match the includes and id map above.
        super(component, view, 6, (View) bindings[4], (HorizontalTilesContainer) bindings[5], (CardActionsElevatedBinding) bindings[10], (CardKvBinding) bindings[8], (LinkTilesBinding) bindings[9], (CardView) bindings[11], (TextView) bindings[3], (FrameLayout) bindings[0], (LongCardHeaderBinding) bindings[6], (LinearLayout) bindings[1], (LongCardMetadataBinding) bindings[7], (NestedScrollView) bindings[12], (TextView) bindings[2]);
        // Clears the tags the mapping step used to find these views, now that the views are held
        // in fields.
        this.tilesDivider.setTag(null);
        this.tilesContainer.setTag(null);
        this.descriptionText.setTag(null);
        this.rootLayout.setTag(null);
        this.contentLayout.setTag(null);
        this.titleText.setTag(null);
        setRootTag(view);
        // Marks everything dirty so the first bind writes all views even before a model is set.
        invalidateAll();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        this.longCardHeader.setLifecycleOwner(lifecycleOwner);
        this.longCardMetadata.setLifecycleOwner(lifecycleOwner);
        this.cardKv.setLifecycleOwner(lifecycleOwner);
        this.linkTiles.setLifecycleOwner(lifecycleOwner);
        this.cardActionsElevated.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (BR.model != variableId) {
            return false;
        }
        setViewmodel((LongCardViewModel) variable);
        return true;
    }

    @Override
    public void setViewmodel(@Nullable LongCardViewModel longCardModel) {
        updateRegistration(2, longCardModel);
        this.viewmodel = longCardModel;
        synchronized (this) {
            this.mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.model);
        super.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
        }
        if (this.longCardHeader.hasPendingBindings()) {
            return true;
        }
        if (this.longCardMetadata.hasPendingBindings()) {
            return true;
        }
        if (this.cardKv.hasPendingBindings()) {
            return true;
        }
        if (this.linkTiles.hasPendingBindings()) {
            return true;
        }
        if (this.cardActionsElevated.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 128L;
        }
        this.longCardHeader.invalidateAll();
        this.longCardMetadata.invalidateAll();
        this.cardKv.invalidateAll();
        this.linkTiles.invalidateAll();
        this.cardActionsElevated.invalidateAll();
        requestRebind();
    }

    /**
     * Each include handler reacts only to a whole-object change (BR._all) and sets that include's
     * own bit. Any other field id returns false, so the change is ignored.
     */
    private boolean onChangeLongCardHeader(LongCardHeaderBinding longCardHeaderBinding, int i) {
        if (i != BR._all) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 0x1L;
            return true;
        }
    }

    private boolean onChangeCardActionsElevated(CardActionsElevatedBinding cardActionsElevatedBinding, int i) {
        if (i != BR._all) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 0x10L;
            return true;
        }
    }

    private boolean onChangeCardKv(CardKvBinding cardKvBinding, int i) {
        if (i != BR._all) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 0x20L;
            return true;
        }
    }

    private boolean onChangeLinkTiles(LinkTilesBinding linkTilesBinding, int i) {
        if (i != BR._all) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 0x8L;
            return true;
        }
    }

    private boolean onChangeLongCardMetadata(LongCardMetadataBinding longCardMetadataBinding, int i) {
        if (i != BR._all) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 0x2L;
            return true;
        }
    }

    /**
     * Besides a whole-model change, only timerRunning is watched. It sets 0x40, which is in the
     * view mask 0xc4 but not in 0x84, so views are recomputed without handing the model to the
     * includes again.
     */
    private boolean onChangeModel(LongCardViewModel longCardModel, int i) {
        if (i == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 0x4L;
                return true;
            }
        } else if (i == BR.timerRunning) {
            synchronized (this) {
                this.mDirtyFlags |= 0x40L;
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId == 0) {
            return onChangeLongCardHeader((LongCardHeaderBinding) object, fieldId);
        }
        if (localFieldId == 1) {
            return onChangeLongCardMetadata((LongCardMetadataBinding) object, fieldId);
        }
        if (localFieldId == 2) {
            return onChangeModel((LongCardViewModel) object, fieldId);
        }
        if (localFieldId == 3) {
            return onChangeLinkTiles((LinkTilesBinding) object, fieldId);
        }
        if (localFieldId == 4) {
            return onChangeCardActionsElevated((CardActionsElevatedBinding) object, fieldId);
        }
        if (localFieldId != 5) {
            return false;
        }
        return onChangeCardKv((CardKvBinding) object, fieldId);
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        LongCardViewModel longCardModel = this.viewmodel;
        int tilesEmpty = 1;
        int visible = 0;
        List<TileViewModel> tiles;
        boolean handleExpiry;
        int linksEmpty;
        // On a model, timer or full refresh, reads tiles, links and handleExpiry. Tiles are built
        // here only for a model or full refresh (0x84), not for a timer change alone.
        if ((dirtyFlags & 0xc4L) != 0L) {
            if ((dirtyFlags & 0x84L) != 0L && longCardModel != null) {
                tiles = longCardModel.buildTiles();
            } else {
                tiles = null;
            }
            List<String> links;
            if (longCardModel != null) {
                handleExpiry = longCardModel.getHandleExpiry();
                links = longCardModel.getLinks();
            } else {
                links = null;
                handleExpiry = false;
            }
            // Records which way handleExpiry went, so the timerRunning read below happens only
            // when expiry is handled.
            if ((dirtyFlags & 0x4c4L) != 0L) {
                if (handleExpiry) {
                    dirtyFlags |= 0x2000L;
                } else {
                    dirtyFlags |= 0x1000L;
                }
            }
            // Null links count as empty. A list with zero entries gives linksEmpty 1, which later
            // hides the link tiles.
            if ((links != null ? links.size() : 0) == 0) {
                linksEmpty = 1;
            } else {
                linksEmpty = 0;
            }
            if ((dirtyFlags & 0xc4L) != 0L) {
                dirtyFlags |= linksEmpty != 0 ? 2048L : 1024L;
            }
        } else {
            tiles = null;
            handleExpiry = false;
            linksEmpty = 0;
        }
        // expiry details are shown while expiry is handled and no timer is running
        boolean showExpiry;
        if ((0x2000L & dirtyFlags) != 0L) {
            showExpiry = !(longCardModel != null ? longCardModel.getTimerRunning() : false);
        } else {
            showExpiry = false;
        }
        int gone = 8;
        int linkTilesVisibility;
        int expiryHiddenVisibility;
        if ((0x4c4L & dirtyFlags) != 0L) {
            if (!handleExpiry) {
                showExpiry = false;
            }
            // Sets the bits for the side being shown. The expiry side enables reading the expiry
            // title and description; the normal side enables reading the title, description and
            // tiles.
            if ((dirtyFlags & 0xc4L) != 0L) {
                if (showExpiry) {
                    dirtyFlags = dirtyFlags | 0x8000L | 0x20000L | 0x80000L | 0x800000L | 0x8000000L;
                } else {
                    dirtyFlags = dirtyFlags | 0x4000L | 0x10000L | 0x40000L | 0x400000L | 0x4000000L;
                }
            }
            long modelFlags = dirtyFlags & 0xc4L;
            if (modelFlags != 0L) {
                boolean hideLinkTiles;
                // Link tiles hide when there are no links or while expiry is shown; actions and
                // key-values hide only while expiry is shown. Example: two links with showExpiry
                // false give hideLinkTiles false and VISIBLE (0), while no links give GONE (8).
                if (linksEmpty != 0) {
                    hideLinkTiles = true;
                } else {
                    hideLinkTiles = showExpiry;
                }
                expiryHiddenVisibility = showExpiry ? 8 : 0;
                if (modelFlags != 0L) {
                    dirtyFlags |= hideLinkTiles ? 2097152L : 1048576L;
                }
                linkTilesVisibility = hideLinkTiles ? 8 : 0;
            } else {
                linkTilesVisibility = 0;
                expiryHiddenVisibility = 0;
            }
        } else {
            linkTilesVisibility = 0;
            showExpiry = false;
            expiryHiddenVisibility = 0;
        }
        String expiryTitle = (dirtyFlags & 0x800000L) != 0L && longCardModel != null ? longCardModel.getExpiryTitle() : null;
        String description;
        int descriptionVisibility;
        // The description is read only on the normal side. Null or empty text sets its view to
        // GONE (8).
        if ((dirtyFlags & 0x4040000L) != 0L) {
            if (longCardModel != null) {
                description = longCardModel.getDescription();
            } else {
                description = null;
            }
            long descriptionFlags = dirtyFlags & 0x4000000L;
            if (descriptionFlags != 0L) {
                int descriptionEmpty;
                if ((description != null ? description.length() : 0) == 0) {
                    descriptionEmpty = 1;
                } else {
                    descriptionEmpty = 0;
                }
                if (descriptionFlags != 0L) {
                    dirtyFlags |= descriptionEmpty != 0 ? 512L : 256L;
                }
                if (descriptionEmpty != 0) {
                    descriptionVisibility = 8;
                } else {
                    descriptionVisibility = 0;
                }
            } else {
                descriptionVisibility = 0;
            }
        } else {
            description = null;
            descriptionVisibility = 0;
        }
        // The title is read only on the normal side; the expiry side uses expiryTitle instead.
        String title = (dirtyFlags & 0x400000L) != 0L && longCardModel != null ? longCardModel.getTitle() : null;
        // On the normal side the tiles are rebuilt here, replacing the list built above when a
        // model is set. A null or empty list hides the divider and tile container.
        long tilesFlags = dirtyFlags & 0x4000L;
        int tilesVisibility;
        if (tilesFlags != 0L) {
            if (longCardModel != null) {
                tiles = longCardModel.buildTiles();
            }
            if ((tiles != null ? tiles.size() : 0) != 0) {
                tilesEmpty = 0;
            }
            if (tilesFlags != 0L) {
                dirtyFlags |= tilesEmpty != 0 ? 33554432L : 16777216L;
            }
            if (tilesEmpty != 0) {
                tilesVisibility = 8;
            } else {
                tilesVisibility = 0;
            }
        } else {
            tilesVisibility = 0;
        }
        String expiryDescription = (dirtyFlags & 0x80000L) != 0L && longCardModel != null ? longCardModel.getExpiryDesc() : null;
        long bindingFlags = 0xc4L & dirtyFlags;
        int tilesAreaVisibility;
        String shownDescription;
        int shownDescriptionVisibility;
        String shownTitle;
        // Picks the side. With showExpiry true, the expiry title and description are shown, the
        // description view is VISIBLE whatever the expiry text, and the tile divider and container
        // are GONE.
        if (bindingFlags != 0L) {
            tilesAreaVisibility = !showExpiry ? tilesVisibility : gone;
            shownDescription = showExpiry ? expiryDescription : description;
            shownDescriptionVisibility = !showExpiry ? descriptionVisibility : visible;
            shownTitle = !showExpiry ? title : expiryTitle;
        } else {
            shownDescription = null;
            shownTitle = null;
            tilesAreaVisibility = 0;
            shownDescriptionVisibility = 0;
        }
        // Views are written only when a model-related bit is set; a change inside an include alone
        // goes straight to running that include.
        if (bindingFlags != 0L) {
            this.tilesDivider.setVisibility(tilesAreaVisibility);
            this.tilesContainer.setVisibility(tilesAreaVisibility);
            this.cardActionsElevated.getRoot().setVisibility(expiryHiddenVisibility);
            this.cardKv.getRoot().setVisibility(expiryHiddenVisibility);
            this.linkTiles.getRoot().setVisibility(linkTilesVisibility);
            TextViewBindingAdapter.setText(this.descriptionText, shownDescription);
            this.descriptionText.setVisibility(shownDescriptionVisibility);
            TextViewBindingAdapter.setText(this.titleText, shownTitle);
        }
        // Only a model or full refresh hands the model to the includes and the tile list to the
        // tile container.
        if ((dirtyFlags & 0x84L) != 0L) {
            this.tilesContainer.setTilesData(tiles);
            this.cardActionsElevated.setModel(longCardModel);
            this.cardKv.setModel(longCardModel);
            this.linkTiles.setLinkTilesModel(longCardModel);
            this.longCardHeader.setLongCardModel(longCardModel);
            this.longCardMetadata.setModel(longCardModel);
        }
        // Runs each include's pending work after its model has been set, in the same order they
        // are invalidated.
        ViewDataBinding.executeBindingsOn(this.longCardHeader);
        ViewDataBinding.executeBindingsOn(this.longCardMetadata);
        ViewDataBinding.executeBindingsOn(this.cardKv);
        ViewDataBinding.executeBindingsOn(this.linkTiles);
        ViewDataBinding.executeBindingsOn(this.cardActionsElevated);
    }
}
