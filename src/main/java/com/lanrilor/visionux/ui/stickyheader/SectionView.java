/*
 * Does for group headers what DetailView does for child rows. It keeps the row's ViewProperties
 * and a SectionViewModel, and forwards the model to the model variable of the
 * SectionHeaderBinding.
 */
package com.lanrilor.visionux.ui.stickyheader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.lanrilor.visionux.ui.stickyheader.data.ViewProperties;
import com.lanrilor.visionux.ui.stickyheader.data.model.SectionViewModel;

import app.card.databinding.SectionHeaderBinding;

/**
 * A group header row of the sticky-header list (layout section_header_view): it shows its SectionViewModel
 * through the layout's binding.
 */
public class SectionView extends LinearLayout implements RowView {

    private ViewProperties properties;
    private SectionViewModel viewModel;

    public SectionView(Context context) {
        super(context);
    }

    public SectionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Nullable
    @Override
    public ViewProperties getProperties() {
        return properties;
    }

    @Override
    public void setProperties(@Nullable ViewProperties properties) {
        this.properties = properties;
    }

    @Nullable
    public SectionViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(@Nullable SectionViewModel viewModel) {
        this.viewModel = viewModel;
        // When the view carries no binding, only the stored field is updated, and the header keeps
        // showing whatever it showed before.
        SectionHeaderBinding binding = DataBindingUtil.getBinding(this);
        if (binding != null) {
            binding.setModel(viewModel);
            // Runs the binding synchronously so the header reflects the model immediately; a null
            // model is passed to the binding as well.
            binding.executePendingBindings();
        }
    }
}
