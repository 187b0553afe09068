/*
 * Binds a ShortCardViewModel to a LinearLayout holding three AppCompatTextView labels that all
 * receive the same label text and start icon, with the label type choosing which one label may be
 * visible. setModel observes the model in slot 0, so its property changes pass through
 * onFieldChange to onChangeModel, which set bits in mDirtyFlags. The base class later runs
 * executeBindings, which clears those bits and refreshes only the view properties they cover.
 * Every read or write of mDirtyFlags after construction happens under the object's lock.
 */
package app.card.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.lanrilor.visionux.core.BR;
import com.lanrilor.visionux.ui.components.card.shortcard.ShortCardViewModel;

import app.card.binding.CardBindings;

public class CardLabelsBindingImpl extends CardLabelsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * Pending-change bits: 0x1 model replaced or all its properties changed, 0x2 label, 0x4
     * labelType, 0x8 labelIcon, 0x10 full invalidation; the constructor's invalidateAll replaces
     * the initial -1 with 0x10.
     */
    private long mDirtyFlags = -1;
    @NonNull
    private final LinearLayout rootLayout;

    public CardLabelsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a four-slot array with the root LinearLayout in slot 0 and the three
        // text views in slots 1 to 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private CardLabelsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 reserves one observed-field slot, which setModel fills at index 0; the text views
        // go to the base class in slot order 2, 1, 3.
        super(bindingComponent, root, 1
                , (AppCompatTextView) bindings[2], (AppCompatTextView) bindings[1]
                , (AppCompatTextView) bindings[3]);
        this.titleLabel.setTag(null);
        this.subtitleLabel.setTag(null);
        this.valueLabel.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // The full-invalidation bit makes the first executeBindings pass set text, visibility and
        // icon on all three labels.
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
            mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (BR.model == variableId) {
            setModel((ShortCardViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setModel(@Nullable ShortCardViewModel Model) {
        // Observation moves to this model in slot 0, so its later property changes reach
        // onFieldChange.
        updateRegistration(0, Model);
        this.model = Model;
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
                return onChangeModel((ShortCardViewModel) object, fieldId);
        }
        return false;
    }

    /**
     * Maps each observed property id to its dirty bit; a true result tells the base class the
     * change affects this binding, and unknown ids are ignored.
     */
    private boolean onChangeModel(ShortCardViewModel Model, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        } else if (fieldId == BR.label) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        } else if (fieldId == BR.labelType) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        } else if (fieldId == BR.labelIcon) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking a snapshot and clearing under the lock means changes that arrive during this pass
        // set fresh bits for the next pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String modelLabel = null;
        ShortCardViewModel model = this.model;
        int modelLabelIcon = 0;
        boolean modelLabelTypeTitle = false;
        boolean modelLabelTypeValue = false;
        boolean modelLabelTypeSubtitle = false;
        // 0x1f is the union of all five pending bits, so a pass with none of them set reads
        // nothing from the model.
        if ((dirtyFlags & 0x1fL) != 0) {

            if ((dirtyFlags & 0x13L) != 0) {
                // read model.getLabel()
                if (model != null) {
                    modelLabel = model.getLabel();
                }
            }
            if ((dirtyFlags & 0x19L) != 0) {
                // read model.getLabelIcon()
                if (model != null) {
                    modelLabelIcon = model.getLabelIcon();
                }
            }
            if ((dirtyFlags & 0x17L) != 0) {
                // read model.getLabelType()
                int modelLabelType = 0;
                if (model != null) {
                    modelLabelType = model.getLabelType();
                }

                // Type 1 selects the title, 0 the value and 2 the subtitle label; any other value
                // matches none, so all three end up hidden.
                modelLabelTypeTitle = modelLabelType == 1;
                modelLabelTypeValue = modelLabelType == 0;
                modelLabelTypeSubtitle = modelLabelType == 2;
                if ((dirtyFlags & 0x17L) != 0) {
                    if (modelLabelTypeTitle) {
                        // 0x4000, 0x100 and 0x400 mark a matching type for title, value and
                        // subtitle, and are tested together as 0x4500 below.
                        dirtyFlags |= 0x4000L;
                    } else {
                        dirtyFlags |= 0x2000L;
                    }
                }
                if ((dirtyFlags & 0x17L) != 0) {
                    if (modelLabelTypeValue) {
                        dirtyFlags |= 0x100L;
                    } else {
                        dirtyFlags |= 0x80L;
                    }
                }
                if ((dirtyFlags & 0x17L) != 0) {
                    if (modelLabelTypeSubtitle) {
                        dirtyFlags |= 0x400L;
                    } else {
                        dirtyFlags |= 0x200L;
                    }
                }
            }
        }
        // the label text is only checked when the label type matches one of the labels
        boolean modelLabelNotEmpty = false;
        // When only labelType changed (0x4), the read above is skipped because 0x13 is clear, but
        // a matching type sets one of the 0x4500 bits, so the text is read here and visibility
        // reflects the current label.
        if ((dirtyFlags & 0x4500L) != 0) {
            if (model != null) {
                modelLabel = model.getLabel();
            }
            modelLabelNotEmpty = (modelLabel != null ? modelLabel.length() : 0) > 0;
        }
        int titleLabelVisibility = 0;
        int subtitleLabelVisibility = 0;
        int valueLabelVisibility = 0;
        if ((dirtyFlags & 0x17L) != 0) {
            // each label is shown only for its label type and a non-empty label text
            boolean showValueLabel = modelLabelTypeValue && modelLabelNotEmpty;
            boolean showSubtitleLabel = modelLabelTypeSubtitle && modelLabelNotEmpty;
            boolean showTitleLabel = modelLabelTypeTitle && modelLabelNotEmpty;
            if ((dirtyFlags & 0x17L) != 0) {
                if (showValueLabel) {
                    dirtyFlags |= 0x1000L;
                } else {
                    dirtyFlags |= 0x800L;
                }
            }
            if ((dirtyFlags & 0x17L) != 0) {
                if (showSubtitleLabel) {
                    dirtyFlags |= 0x40L;
                } else {
                    dirtyFlags |= 0x20L;
                }
            }
            if ((dirtyFlags & 0x17L) != 0) {
                if (showTitleLabel) {
                    dirtyFlags |= 0x10000L;
                } else {
                    dirtyFlags |= 0x8000L;
                }
            }
            // Example: type 2 with text "Sale" makes the subtitle VISIBLE and the others GONE;
            // empty or null text, or type 3, makes all three GONE.
            subtitleLabelVisibility = showSubtitleLabel ? View.VISIBLE : View.GONE;
            valueLabelVisibility = showValueLabel ? View.VISIBLE : View.GONE;
            titleLabelVisibility = showTitleLabel ? View.VISIBLE : View.GONE;
        }
        if ((dirtyFlags & 0x13L) != 0) {
            // All three labels get the same text whichever one is visible; a null model gives null
            // text.
            TextViewBindingAdapter.setText(this.titleLabel, modelLabel);
            TextViewBindingAdapter.setText(this.subtitleLabel, modelLabel);
            TextViewBindingAdapter.setText(this.valueLabel, modelLabel);
        }
        if ((dirtyFlags & 0x17L) != 0) {
            this.titleLabel.setVisibility(titleLabelVisibility);
            this.subtitleLabel.setVisibility(subtitleLabelVisibility);
            this.valueLabel.setVisibility(valueLabelVisibility);
        }
        if ((dirtyFlags & 0x19L) != 0) {
            // A null model passes icon 0 to all three labels.
            CardBindings.bindDrawableStart(this.titleLabel, modelLabelIcon);
            CardBindings.bindDrawableStart(this.subtitleLabel, modelLabelIcon);
            CardBindings.bindDrawableStart(this.valueLabel, modelLabelIcon);
        }
    }
}
