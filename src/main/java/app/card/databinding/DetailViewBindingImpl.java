/*
 * Copies a DetailViewModel into a detail row: the title and subtitle text, icon, background, text
 * colour, size, style, start margin, ellipsizing and clickability. The model is not observed.
 * Views change only after setDetailViewModel or invalidateAll sets a dirty bit and the framework
 * runs executeBindings. executeBindings reads every model value in one block and derives row-style
 * and selection values from them. It then writes all views together whenever the model was set or
 * everything was invalidated.
 */
package app.card.databinding;

import android.text.TextUtils;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import app.card.R;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import app.card.binding.CardBindings;

import com.lanrilor.visionux.core.BR;
import com.lanrilor.visionux.ui.stickyheader.data.model.DetailViewModel;
import com.lanrilor.visionux.ui.stickyheader.data.model.SectionViewModel;

public class DetailViewBindingImpl extends DetailViewBinding {

    @androidx.annotation.Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @androidx.annotation.Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // The checkbox has no bound expression, so it is found by id into slot 4. That slot comes
        // after the root (0) and the three tagged views (1 to 3), which is why mapBindings is told
        // there are 5 slots.
        sViewsWithIds.put(R.id.row_checkbox, 4);
    }
    // views
    @androidx.annotation.NonNull
    private final com.lanrilor.visionux.ui.stickyheader.DetailView detailView;
    // variables
    private long mDirtyFlags = -1L;

    public DetailViewBindingImpl(@androidx.annotation.Nullable androidx.databinding.DataBindingComponent root, @androidx.annotation.NonNull View view) {
        this(root, view, ViewDataBinding.mapBindings(root, view, 5, sIncludes, sViewsWithIds));
    }

    private DetailViewBindingImpl(androidx.databinding.DataBindingComponent root, View view, Object[] bindings) {
        // Zero local fields means nothing is observed, so property changes inside the model never
        // trigger a rebind on their own.
        super(root, view, 0
                , (android.widget.TextView) bindings[1]
                , (android.widget.CheckBox) bindings[4]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
                , (android.widget.TextView) bindings[3]
        );
        this.titleText.setTag(null);
        // The root view is the DetailView held at slot 0. executeBindings sets its background and
        // clickability.
        this.detailView = (com.lanrilor.visionux.ui.stickyheader.DetailView) bindings[0];
        this.detailView.setTag(null);
        this.iconView.setTag(null);
        this.subtitleText.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x2 is the full refresh and 0x1 a new model. Both fall in the 0x3 mask that
            // gates every view write.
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
        if (BR.detailviewmodel == variableId) {
            setDetailViewModel((DetailViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setDetailViewModel(@androidx.annotation.Nullable DetailViewModel DetailViewModel) {
        // The new model is stored without a registration call, matching the zero local fields.
        // Later changes inside it need another set or an invalidateAll before they show.
        this.model = DetailViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.detailviewmodel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, because no objects are observed.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        DetailViewModel detailviewModel = this.model;
        java.lang.String modelSubtitle = null;
        boolean modelCurrentChecked = false;
        boolean subheader = false;
        java.lang.String modelTextStyle = null;
        float modelTextSize = 0.0F;
        int modelSubtitleVisibility = 0;
        android.text.TextUtils.TruncateAt detailviewModelShowTruncName = null;
        int detailviewModelIconId = 0;
        boolean clickable = false;
        java.lang.String modelTitle = null;
        int backgroundColor = 0;
        float textMarginStart = 0.0F;

        if ((dirtyFlags & 0x3L) != 0) {
            int modelRowStyle = 0;
            boolean modelSelected = false;
            boolean modelShowTruncName = false;
                // With a null model every value keeps its default: null texts, row style 0, not
                // selected, no title flag and icon id 0.
                if (detailviewModel != null) {
                    // read detailviewModel.subtitle
                    modelSubtitle = detailviewModel.getSubtitle();
                    // read detailviewModel.rowStyle
                    modelRowStyle = detailviewModel.getViewType();
                    // read detailviewModel.currentChecked
                    modelSelected = detailviewModel.isLastClicked();
                    // read detailviewModel.currentChecked
                    modelCurrentChecked = detailviewModel.isLastClicked();
                    // read detailviewModel.showTruncName
                    modelShowTruncName = detailviewModel.hasTitle();
                    // read detailviewModel.iconId
                    detailviewModelIconId = detailviewModel.getIconId();
                    // read detailviewModel.title
                    modelTitle = detailviewModel.getTitle();
                }
            if((dirtyFlags & 0x3L) != 0) {
                if(modelSelected) {
                    dirtyFlags |= 0x800L;
                }
                else {
                    dirtyFlags |= 0x400L;
                }
            }
            if((dirtyFlags & 0x10000L) != 0) {
                if(modelCurrentChecked) {
                    dirtyFlags |= 0x20L;
                }
                else {
                    dirtyFlags |= 0x10L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(modelCurrentChecked) {
                    dirtyFlags |= 0x80L;
                }
                else {
                    dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(modelShowTruncName) {
                    dirtyFlags |= 0x80000L;
                }
                else {
                    dirtyFlags |= 0x40000L;
                }
            }
            // A null subtitle counts as length 0, so it hides the title view below just as an
            // empty one does.
            int modelSubtitleLength = modelSubtitle != null ? modelSubtitle.length() : 0;
            // row style 1 is a sub header, row style 0 a regular row
            subheader = modelRowStyle == 1;
            // Only style 0 counts as a regular row. Style 1 and any other value take the non-row
            // margin and text size below.
            boolean row = modelRowStyle == 0;
            // modelSelected and modelCurrentChecked both come from isLastClicked, so the
            // background, text weight and text colour change together. For example, the
            // last-clicked row gets the selected-row colour and every other row a transparent
            // background.
            backgroundColor = modelSelected
                    ? ViewDataBinding.getColorFromResource(this.detailView, R.color.side_nav_selected_row)
                    : ViewDataBinding.getColorFromResource(this.detailView, android.R.color.transparent);
            modelTextStyle = modelCurrentChecked ? "bold" : "normal";
            // When hasTitle is true long text is cut in the middle, otherwise at the end.
            detailviewModelShowTruncName = modelShowTruncName ? TextUtils.TruncateAt.MIDDLE : TextUtils.TruncateAt.END;
            if((dirtyFlags & 0x3L) != 0) {
                if(subheader) {
                    dirtyFlags |= 0x200L | 0x20000L;
                }
                else {
                    // Bit 0x10000 is set only for non-subheader rows. It gates the lookup of the
                    // checked or unchecked text colour further down, so sub headers skip that
                    // lookup.
                    dirtyFlags |= 0x100L | 0x10000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(row) {
                    dirtyFlags |= 0x8L | 0x2000L;
                }
                else {
                    dirtyFlags |= 0x4L | 0x1000L;
                }
            }
            boolean hasSubtitle = modelSubtitleLength > 0;
            // Example: style 0 gets the row start margin and the normal text size. Style 1, or any
            // other value, gets margin 0 and the subheader text size.
            textMarginStart = row ? this.subtitleText.getResources().getDimension(R.dimen.row_text_margin_left) : 0.0F;
            modelTextSize = this.subtitleText.getResources()
                    .getDimension(row ? R.dimen.row_textsize_normal : R.dimen.row_textsize_subheader);
            if((dirtyFlags & 0x3L) != 0) {
                if(hasSubtitle) {
                    dirtyFlags |= 0x8000L;
                }
                else {
                    dirtyFlags |= 0x4000L;
                }
            }
            // read detailviewModel.subtitle is not empty ? View.VISIBLE : View.GONE
            modelSubtitleVisibility = hasSubtitle ? View.VISIBLE : View.GONE;
            // Only sub header rows are made clickable on the root view.
            clickable = subheader;
        }
        int modelTextColor = 0;
        // Reached only for non-subheader rows. For sub headers modelTextColor stays 0 and is not
        // used.
        if ((dirtyFlags & 0x10000L) != 0) {
            // read detailviewModel.currentChecked ? R.color.side_nav_selected_text : R.color.detail_text_color
            modelTextColor = ViewDataBinding.getColorFromResource(this.subtitleText,
                    modelCurrentChecked ? R.color.side_nav_selected_text : R.color.detail_text_color);
        }
        int textColor = 0;
        if ((dirtyFlags & 0x3L) != 0) {
            // Example: style 1 takes sub_header_color. Style 0 takes side_nav_selected_text when
            // isLastClicked is true, and detail_text_color when it is false.
            textColor = subheader
                    ? ViewDataBinding.getColorFromResource(this.subtitleText, R.color.sub_header_color)
                    : modelTextColor;
        }
        if ((dirtyFlags & 0x3L) != 0) {
                // titleText shows getSubtitle and is hidden when that text is empty. subtitleText
                // shows getTitle and carries the colour, size, margin, ellipsis and style.
                TextViewBindingAdapter.setText(this.titleText, modelSubtitle);
                this.titleText.setVisibility(modelSubtitleVisibility);
                // The chosen colour goes through SectionViewModel.colorDrawable before it is set
                // as the root's background.
                ViewBindingAdapter.setBackground(this.detailView, SectionViewModel.colorDrawable(backgroundColor));
                this.detailView.setClickable(clickable);
                // read model.icon
                CardBindings.bindImageResource(this.iconView, detailviewModelIconId);
                // The start margin and text style are applied through static helpers on
                // DetailViewModel rather than through view setters.
                DetailViewModel.bindMarginStart(this.subtitleText, textMarginStart);
                // read detailviewModel.showTruncName
                this.subtitleText.setEllipsize(detailviewModelShowTruncName);
                TextViewBindingAdapter.setText(this.subtitleText, modelTitle);
                this.subtitleText.setTextColor(textColor);
                TextViewBindingAdapter.setTextSize(this.subtitleText, modelTextSize);
                DetailViewModel.bindTextStyle(this.subtitleText, modelTextStyle);
        }
    }
}
