/*
 * Maps a SectionViewModel onto a section header's accent image, label divider, chevron, badge,
 * title and trailing icon. The model is not observed for property changes. Views refresh only
 * after setModel sets bit 0x1 or invalidateAll sets bit 0x2, and each executeBindings pass with
 * either bit re-reads every model property and rewrites all six child views. The model's style
 * number picks which optional views appear and which margins and text size the title gets. The
 * sticky and expanded flags drive the badge and chevron.
 */
package app.card.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.lanrilor.visionux.core.BR;
import com.lanrilor.visionux.ui.stickyheader.SectionView;
import com.lanrilor.visionux.ui.stickyheader.data.model.DetailViewModel;
import com.lanrilor.visionux.ui.stickyheader.data.model.SectionViewModel;

import app.card.binding.CardBindings;
import app.card.ui.core.R;

public class SectionHeaderBindingImpl extends SectionHeaderBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final SectionView sectionView;

    /**
     * Every bit starts set so the first pass binds everything; 0x1 marks a new model and 0x2 a
     * full invalidation, and higher bits are set only on executeBindings' local copy.
     */
    private long mDirtyFlags = -1L;

    public SectionHeaderBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven slots: the SectionView root at index 0 and the six child views at 1 to 6; no view
        // is found by id alone, so sViewsWithIds is null.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private SectionHeaderBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 means no local fields are observed, which is why onFieldChange always returns
        // false.
        super(bindingComponent, root, 0
                , (AppCompatImageView) bindings[6]
                , (AppCompatImageView) bindings[1]
                , (AppCompatImageView) bindings[4]
                , (TextView) bindings[5]
                , (TextView) bindings[3]
                , (AppCompatImageView) bindings[2]
        );
        this.accentView.setTag(null);
        this.sectionView = (SectionView) bindings[0];
        this.sectionView.setTag(null);
        this.dividerIconView.setTag(null);
        this.chevronView.setTag(null);
        this.badgeView.setTag(null);
        this.titleView.setTag(null);
        this.trailingIconView.setTag(null);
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
        if (BR.sectionviewmodel == variableId) {
            setModel((SectionViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setModel(@Nullable SectionViewModel section) {
        // No observer is registered, so later changes inside the same model object appear only
        // after another setModel or invalidateAll.
        this.model = section;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.sectionviewmodel);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 alone lies inside the 0x3 mask, so it refreshes the same views a new model
            // would.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are taken and cleared under the lock so a change during this pass schedules a new
        // one.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.lanrilor.visionux.ui.stickyheader.data.model.SectionViewModel model = this.model;
        boolean sticky = false;
        int modelLabelRes = 0;
        boolean styleZero = false;
        boolean hasLabel = false;
        int titleTextColor = 0;
        float titleMarginStart = 0;
        float titleMarginEnd = 0;
        int chevronVisibility = 0;
        int modelTrailingIconRes = 0;
        Drawable chevronDrawable = null;
        java.lang.String modelTitle = null;
        int trailingIconVisibility = 0;
        int modelDrawableRes = 0;
        java.lang.String chevronDescription = null;
        int shape = 0;
        int dividerVisibility = 0;
        boolean styleThree = false;
        int accentVisibility = 0;

        if ((dirtyFlags & 0x3L) != 0) {
            boolean modelExpanded = false;
            int modelTextColorRes = 0;
            // With a null model all ids stay 0; a text color resource of 0 is then not looked up
            // and the title color stays 0.
            if (model != null) {
                sticky = model.isSticky();
                modelExpanded = model.isExpanded();
                modelDrawableRes = model.getDrawableRes();
                modelTitle = model.getTitle();
                modelTrailingIconRes = model.getIconRes();
                shape = model.getStyle();
                modelLabelRes = model.getLabelRes();
                modelTextColorRes = model.getTextColorRes();
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (sticky) {
                    dirtyFlags |= 0x8000L;
                } else {
                    dirtyFlags |= 0x4000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (modelExpanded) {
                    dirtyFlags |= 0x20000L;
                    dirtyFlags |= 0x800000L;
                } else {
                    dirtyFlags |= 0x10000L;
                    dirtyFlags |= 0x400000L;
                }
            }

            // Expanded picks the up chevron and the expanded description, otherwise the down
            // chevron and the collapsed one; a null model reads as collapsed.
            chevronDrawable = ViewDataBinding.getDrawableFromResource(this.chevronView, modelExpanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down);
            chevronDescription = modelExpanded ? this.chevronView.getResources().getString(R.string.expanded) : this.chevronView.getResources().getString(R.string.collapsed);

            // Style table traced from these booleans: style 0 shows the chevron; style 1 hides the
            // trailing icon and uses default_margin as start margin; style 2 uses default_margin
            // as end margin and hides the badge; style 3 shows the accent view. Any other value,
            // such as 4, leaves chevron and accent GONE, the trailing icon VISIBLE, the
            // section_header margins and the aggregate text size.
            boolean styleNotOne = shape != 1;
            boolean styleOne = shape == 1;
            boolean styleTwo = shape == 2;
            styleZero = shape == 0;
            styleThree = shape == 3;
            // A label resource of 0 means no label, so the divider view is GONE.
            hasLabel = modelLabelRes != 0;
            titleTextColor = modelTextColorRes != 0 ? ContextCompat.getColor(getRoot().getContext(), modelTextColorRes) : 0;

            if ((dirtyFlags & 0x3L) != 0) {
                if (styleNotOne) {
                    dirtyFlags |= 0x200000L;
                } else {
                    dirtyFlags |= 0x100000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (styleOne) {
                    dirtyFlags |= 0x2000000L;
                } else {
                    dirtyFlags |= 0x1000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (styleTwo) {
                    dirtyFlags |= 0x20L;
                } else {
                    dirtyFlags |= 0x10L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (styleZero) {
                    dirtyFlags |= 0x2000L;
                    dirtyFlags |= 0x8000000L;
                } else {
                    dirtyFlags |= 0x1000L;
                    dirtyFlags |= 0x4000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (styleThree) {
                    dirtyFlags |= 0x200L;
                } else {
                    dirtyFlags |= 0x100L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (hasLabel) {
                    dirtyFlags |= 0x8L;
                    dirtyFlags |= 0x800L;
                } else {
                    dirtyFlags |= 0x4L;
                    dirtyFlags |= 0x400L;
                }
            }

            trailingIconVisibility = styleNotOne ? View.VISIBLE : View.GONE;
            // getDimension returns pixels for the current display, so the values handed to
            // bindMarginStart and bindMarginEnd are already scaled.
            titleMarginStart = this.titleView.getResources().getDimension(styleOne ? R.dimen.default_margin : R.dimen.section_header_margin_left);
            titleMarginEnd = styleTwo ? this.titleView.getResources().getDimension(R.dimen.default_margin) : this.titleView.getResources().getDimension(R.dimen.section_header_margin_right);
            chevronVisibility = styleZero ? View.VISIBLE : View.GONE;
            dividerVisibility = hasLabel ? View.VISIBLE : View.GONE;
            accentVisibility = styleThree ? View.VISIBLE : View.GONE;
        }

        float titleTextSize = 0;
        if ((dirtyFlags & 0x3L) != 0) {
            if (!hasLabel) {
                // Without a label, modelLabelRes is reused to hold the resolved backgroundSideNav
                // color, so the value passed to colorDrawable below is either the model's label
                // resource value or that color.
                modelLabelRes = ViewDataBinding.getColorFromResource(this.dividerIconView, R.color.backgroundSideNav);
            }
            // styles 0 and 3 use the normal text size
            boolean normalTextSize = styleThree || styleZero;
            if ((dirtyFlags & 0x3L) != 0) {
                if (normalTextSize) {
                    dirtyFlags |= 0x80000L;
                } else {
                    dirtyFlags |= 0x40000L;
                }
            }
            // Example: style 0 or 3 gives section_textsize_normal, style 1 or 2 gives
            // section_textsize_aggregate.
            titleTextSize = this.titleView.getResources().getDimension(normalTextSize ? R.dimen.section_textsize_normal : R.dimen.section_textsize_aggregate);
        }

        // Bit 0x8000 was set above only for a sticky model, so the badge shows only for a sticky
        // header whose style is not 2. Example: sticky with style 1 gives VISIBLE; sticky with
        // style 2, or any non-sticky header, gives GONE.
        boolean badgeVisible = (dirtyFlags & 0x8000L) != 0 && shape != 2;
        int badgeVisibility = 0;
        if ((dirtyFlags & 0x3L) != 0) {
            if (!sticky) {
                badgeVisible = false;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (badgeVisible) {
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x40L;
                }
            }
            badgeVisibility = badgeVisible ? View.VISIBLE : View.GONE;
        }

        if ((dirtyFlags & 0x3L) != 0) {
            // All views are rewritten together whenever 0x1 or 0x2 is set; there is no update for
            // a single property.
            CardBindings.bindImageResource(this.accentView, modelDrawableRes);
            this.accentView.setVisibility(accentVisibility);
            // The divider background is set even when the divider is GONE, so it is already in
            // place if a later model has a label.
            ViewBindingAdapter.setBackground(this.dividerIconView, SectionViewModel.colorDrawable(modelLabelRes));
            this.dividerIconView.setVisibility(dividerVisibility);
            CardBindings.setImageDrawable(this.chevronView, chevronDrawable);
            this.chevronView.setVisibility(chevronVisibility);
            this.badgeView.setVisibility(badgeVisibility);
            DetailViewModel.bindMarginStart(this.titleView, titleMarginStart);
            DetailViewModel.bindMarginEnd(this.titleView, titleMarginEnd);
            TextViewBindingAdapter.setText(this.titleView, modelTitle);
            this.titleView.setTextColor(titleTextColor);
            TextViewBindingAdapter.setTextSize(this.titleView, titleTextSize);
            CardBindings.bindImageResource(this.trailingIconView, modelTrailingIconRes);
            this.trailingIconView.setVisibility(trailingIconVisibility);
            // setContentDescription exists from API level 4, so the check only skips devices older
            // than that.
            if (ViewDataBinding.getBuildSdkInt() >= 4) {
                this.chevronView.setContentDescription(chevronDescription);
            }
        }
    }
}
