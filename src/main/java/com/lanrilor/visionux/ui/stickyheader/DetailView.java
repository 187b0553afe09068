/*
 * Holds the row's ViewProperties and a DetailViewModel. Setting the model also pushes it into the
 * data binding attached to this view and runs that binding at once.
 */
package com.lanrilor.visionux.ui.stickyheader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.lanrilor.visionux.ui.stickyheader.data.ViewProperties;
import com.lanrilor.visionux.ui.stickyheader.data.model.DetailViewModel;

import app.card.databinding.DetailViewBinding;

/**
 * A child row of the sticky-header list (layout detail_view): it shows its DetailViewModel
 * through the layout's binding.
 */
public class DetailView extends LinearLayout implements RowView {

    private ViewProperties properties;
    private DetailViewModel viewModel;

    public DetailView(Context context) {
        super(context);
    }

    public DetailView(Context context, @Nullable AttributeSet attrs) {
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
    public DetailViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(@Nullable DetailViewModel viewModel) {
        this.viewModel = viewModel;
        // getBinding returns null when no binding is attached to this view. In that case only the
        // field changes and the row's content stays as it was.
        DetailViewBinding binding = DataBindingUtil.getBinding(this);
        if (binding != null) {
            binding.setDetailViewModel(viewModel);
            // Applies the new model now instead of at the next scheduled binding pass, so the row
            // shows it before it is next drawn.
            binding.executePendingBindings();
        }
    }
}
