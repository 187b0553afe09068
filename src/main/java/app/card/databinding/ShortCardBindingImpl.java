/*
 * Binds a short card's texts, key-value rows, badge, actions and click handling to one
 * ShortCardViewModel, along with the included header, actions and footer bindings. setModel, or a
 * whole-object change in the model, header or footer, sets a bit in mDirtyFlags and requests a
 * rebind. executeBindings reads the model once and works out visibilities and how many key-value
 * rows fit beside the title. It then writes every view and passes the model on to the includes. A
 * click on the card view reaches onClick through CardActionClickListener and calls
 * performCardClick on the current model.
 */
package app.card.databinding;

import android.content.res.Resources;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LifecycleOwner;

import app.card.R;
import app.card.binding.CardBindings;
import app.card.binding.ContextExtensionsKt;
import app.card.ui.core.generated.callback.CardActionClickListener;

import com.lanrilor.visionux.core.BR;
import com.lanrilor.visionux.ui.components.card.shortcard.ShortCardViewModel;
import com.lanrilor.visionux.ui.components.cardactions.CardActionViewModel;
import com.google.android.material.card.MaterialCardView;

import java.util.LinkedHashMap;

public class ShortCardBindingImpl extends ComponentShortCardBinding implements CardActionClickListener.ClickCallback {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Eleven slots. The body layout in slot 2 holds the three includes in slots 8 to 10, and
        // no view is mapped by id alone.
        sIncludes = new ViewDataBinding.IncludedLayouts(11);
        sIncludes.setIncludes(2, new String[] {"short_card_header", "card_actions", "short_card_footer"}, new int[] {8, 9, 10}, new int[] {R.layout.short_card_header, R.layout.card_actions, R.layout.short_card_footer});
        sViewsWithIds = null;
    }
    // views
    @Nullable
    private final CardActionsBinding cardActions;
    /**
     * Root frame in slot 0; it is held here rather than in the base class, as is the actions
     * include.
     */
    @NonNull
    private final FrameLayout cardFrame;
    // listeners
    @Nullable
    private final View.OnClickListener cardClickListener;
    /**
     * Bits 0x1 header, 0x2 footer, 0x4 model and 0x8 full invalidation; higher bits only record
     * branches inside executeBindings. Starting at -1 leaves every bit pending.
     */
    private long mDirtyFlags = -1L;

    public ShortCardBindingImpl(@Nullable DataBindingComponent component, @NonNull View view) {
        this(component, view, ViewDataBinding.mapBindings(component, view, 11, sIncludes, sViewsWithIds));
    }

    private ShortCardBindingImpl(DataBindingComponent component, View view, Object[] bindings) {
        // Three observed local fields: 0 header, 1 footer, 2 model.
        super(component, view, 3, (LinearLayout) bindings[6], (TextView) bindings[5], (ShortCardFooterBinding) bindings[10], (ShortCardHeaderBinding) bindings[8], (ConstraintLayout) bindings[2], (TextView) bindings[7], (MaterialCardView) bindings[1], (TextView) bindings[3], (TextView) bindings[4]);
        this.contentLayout.setTag(null);
        this.titleView.setTag(null);
        this.bodyLayout.setTag(null);
        this.cardFrame = (FrameLayout) bindings[0];
        this.cardFrame.setTag(null);
        // The actions include is kept in this class and made a contained binding here, alongside
        // the header and footer registered by the base constructor.
        this.cardActions = (CardActionsBinding) bindings[9];
        setContainedBinding(this.cardActions);
        this.badgeView.setTag(null);
        this.cardView.setTag(null);
        this.subtitleView.setTag(null);
        this.descriptionView.setTag(null);
        setRootTag(view);
        // One listener with id 1 is created up front; it is attached to the card view during the
        // first bind, and its clicks come back through onClick.
        this.cardClickListener = new CardActionClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        this.shortCardHeaderBinding.setLifecycleOwner(lifecycleOwner);
        this.cardActions.setLifecycleOwner(lifecycleOwner);
        this.shortCardFooterBinding.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (BR.model != variableId) {
            return false;
        }
        setModel((ShortCardViewModel) variable);
        return true;
    }

    @Override
    public void setModel(@Nullable ShortCardViewModel shortCardViewModel) {
        updateRegistration(2, shortCardViewModel);
        this.mModel = shortCardViewModel;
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
        if (this.shortCardHeaderBinding.hasPendingBindings()) {
            return true;
        }
        if (this.cardActions.hasPendingBindings()) {
            return true;
        }
        if (this.shortCardFooterBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 8L;
        }
        this.shortCardHeaderBinding.invalidateAll();
        this.cardActions.invalidateAll();
        this.shortCardFooterBinding.invalidateAll();
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId == 0) {
            return onChangeShortCardHeader((ShortCardHeaderBinding) object, fieldId);
        }
        if (localFieldId == 1) {
            return onChangeShortCardFooter((ShortCardFooterBinding) object, fieldId);
        }
        if (localFieldId != 2) {
            return false;
        }
        return onChangeModel((ShortCardViewModel) object, fieldId);
    }

    /**
     * Header and footer changes count only as whole-object changes. Their bits keep
     * hasPendingBindings true but fall outside the 0xC mask, so no view of this card is rewritten,
     * only the include runs.
     */
    private boolean onChangeShortCardHeader(ShortCardHeaderBinding shortCardHeaderBinding, int i) {
        if (i != BR._all) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 0x1L;
            return true;
        }
    }

    private boolean onChangeShortCardFooter(ShortCardFooterBinding shortCardFooterBinding, int i) {
        if (i != BR._all) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 0x2L;
            return true;
        }
    }

    /**
     * Only a whole-model change (BR._all) is acted on; single-property changes return false and
     * leave the card as it is.
     */
    private boolean onChangeModel(ShortCardViewModel shortCardViewModel, int i) {
        if (i == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 0x4L;
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public final void onClick(int i, View view) {
        ShortCardViewModel shortCardViewModel = this.mModel;
        boolean hasModel = shortCardViewModel != null;
        if (hasModel) {
            shortCardViewModel.performCardClick();
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        ShortCardViewModel shortCardViewModel = this.mModel;
        long modelFlags = dirtyFlags & 0xCL;
        String title;
        int titleEmpty;
        int badgeVisibility;
        int subtitleVisibility;
        int descriptionMaxLines;
        String description;
        LinkedHashMap<String, String> keyValues;
        CardActionViewModel cardActionViewModel;
        int actionsVisibility;
        int keyValuesVisibility;
        int titleVisibility;
        int maxRows;
        String subtitle;
        if (modelFlags != 0L) {
            // The column count comes from the shortCardColumnCount integer resource. With no
            // Resources it is 0, which makes the title take no rows.
            int shortCardColumnCount = R.integer.shortCardColumnCount;
            Resources resources = getRoot().getContext().getResources();
            // Registers the model being read as field 2, so the observer stays on the same object
            // that is bound.
            updateRegistration(2, shortCardViewModel);
            if (shortCardViewModel != null) {
                subtitle = shortCardViewModel.getSubTitle();
                title = shortCardViewModel.getTitle();
                description = shortCardViewModel.getDescription();
                keyValues = shortCardViewModel.getKeyValues();
                cardActionViewModel = shortCardViewModel.getActionsModel();
            } else {
                title = null;
                subtitle = null;
                description = null;
                keyValues = null;
                cardActionViewModel = null;
            }
            int columnCount = resources != null ? resources.getInteger(shortCardColumnCount) : 0;
            int subtitleLength = subtitle != null ? subtitle.length() : 0;
            int titleWidth = ContextExtensionsKt.getTextWidth(getRoot().getContext(), title);
            int actionsMissing;
            if (cardActionViewModel == null) {
                actionsMissing = 1;
            } else {
                actionsMissing = 0;
            }
            if (modelFlags != 0L) {
                dirtyFlags |= actionsMissing != 0 ? 8192L : 4096L;
            }
            int titleLength = title != null ? title.length() : 0;
            int size;
            if (keyValues != null) {
                size = keyValues.size();
            } else {
                size = 0;
            }
            int subtitleEmpty;
            if (subtitleLength == 0) {
                subtitleEmpty = 1;
            } else {
                subtitleEmpty = 0;
            }
            int titleSpan = titleWidth * columnCount;
            int gone = 8;
            actionsVisibility = actionsMissing != 0 ? 8 : 0;
            if (titleLength == 0) {
                titleEmpty = 1;
            } else {
                titleEmpty = 0;
            }
            int keyValuesEmpty;
            if (size == 0) {
                keyValuesEmpty = 1;
            } else {
                keyValuesEmpty = 0;
            }
            if ((dirtyFlags & 0xCL) != 0L) {
                long subtitleFlags;
                long descriptionFlag;
                if (subtitleEmpty != 0) {
                    subtitleFlags = dirtyFlags | 0x200L;
                    descriptionFlag = 131072L;
                } else {
                    subtitleFlags = dirtyFlags | 0x100L;
                    descriptionFlag = 65536L;
                }
                dirtyFlags = subtitleFlags | descriptionFlag;
            }
            if ((dirtyFlags & 0xCL) != 0L) {
                if (titleEmpty != 0) {
                    dirtyFlags = dirtyFlags | 0x20L | 0x800L;
                } else {
                    dirtyFlags = dirtyFlags | 0x10L | 0x400L;
                }
            }
            if ((dirtyFlags & 0xCL) != 0L) {
                dirtyFlags |= keyValuesEmpty != 0 ? 128L : 64L;
            }
            // Without a subtitle the description gets three lines, and with one it gets two; an
            // empty subtitle is GONE.
            descriptionMaxLines = subtitleEmpty != 0 ? 3 : 2;
            subtitleVisibility = subtitleEmpty != 0 ? 8 : 0;
            // rows taken by the title across the columns of the device width
            int titleRows = titleSpan / ContextExtensionsKt.getDeviceWidth(getRoot().getContext());
            titleVisibility = titleEmpty != 0 ? 8 : 0;
            keyValuesVisibility = keyValuesEmpty != 0 ? 8 : 0;
            // Title and key-values share up to three rows. Example: title width 600, 2 columns and
            // device width 1080 give 1200 / 1080 = 1 title row, so maxRows is 2.
            maxRows = 3 - titleRows;
            int rowsLeft;
            // rowsLeft is 1 while rows remain beyond the key-value entries, and the badge shows
            // only when none remain. With maxRows 2 and 2 entries, 2 - 2 = 0, so the badge is
            // VISIBLE; with 1 entry it is GONE.
            if (maxRows - size > 0) {
                rowsLeft = 1;
            } else {
                rowsLeft = 0;
            }
            if ((dirtyFlags & 0xCL) != 0L) {
                dirtyFlags |= rowsLeft != 0 ? 32768L : 16384L;
            }
            badgeVisibility = rowsLeft == 0 ? 0 : gone;
        } else {
            titleEmpty = 0;
            badgeVisibility = 0;
            cardActionViewModel = null;
            subtitle = null;
            title = null;
            description = null;
            maxRows = 0;
            keyValues = null;
            subtitleVisibility = 0;
            descriptionMaxLines = 0;
            actionsVisibility = 0;
            keyValuesVisibility = 0;
            titleVisibility = 0;
        }
        // A non-empty title (bit 0x400) takes one more row, so the example's maxRows 2 becomes 1.
        // An empty title, or a bind without the model bits, sets it to 0.
        if ((0x400L & dirtyFlags) != 0L) {
            maxRows--;
        } else {
            maxRows = 0;
        }
        long bindingFlags = 0xCL & dirtyFlags;
        // An empty title gives the key-values all 3 rows; otherwise they get maxRows, which is 1
        // in the example.
        int keyValueRows = bindingFlags != 0L ? titleEmpty != 0 ? 3 : maxRows : 0;
        // Views are written only on a model or full refresh. The header and footer get the same
        // model, and the actions include gets the model's actions view model and is GONE when that
        // is null.
        if (bindingFlags != 0L) {
            this.contentLayout.setVisibility(keyValuesVisibility);
            CardBindings.bindCompactKeyValues(this.contentLayout, keyValues, keyValueRows);
            TextViewBindingAdapter.setText(this.titleView, title);
            this.titleView.setVisibility(titleVisibility);
            this.shortCardFooterBinding.setViewModel(shortCardViewModel);
            this.shortCardHeaderBinding.setModel(shortCardViewModel);
            this.cardActions.getRoot().setVisibility(actionsVisibility);
            this.cardActions.setViewModel(cardActionViewModel);
            this.badgeView.setVisibility(badgeVisibility);
            TextViewBindingAdapter.setText(this.subtitleView, subtitle);
            this.subtitleView.setVisibility(subtitleVisibility);
            this.descriptionView.setMaxLines(descriptionMaxLines);
            TextViewBindingAdapter.setText(this.descriptionView, description);
        }
        // The listener is attached only on full invalidation (bit 0x8), that is at construction or
        // after invalidateAll. It reads the model at click time, so setModel need not reattach it.
        if ((dirtyFlags & 0x8L) != 0) {
            this.cardView.setOnClickListener(this.cardClickListener);
        }
        // Lets the includes apply the models just given to them.
        ViewDataBinding.executeBindingsOn(this.shortCardHeaderBinding);
        ViewDataBinding.executeBindingsOn(this.cardActions);
        ViewDataBinding.executeBindingsOn(this.shortCardFooterBinding);
    }
}
