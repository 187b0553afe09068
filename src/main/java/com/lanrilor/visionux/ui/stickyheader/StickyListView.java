/*
 * Extends ExpandableListView so that at most one detail row model carries the last clicked flag,
 * which this class tracks. The caller's child click listener is wrapped: each click first clears
 * the flag on the previously clicked model, then sets it on the clicked DetailView, then delegates
 * to the caller. While the adapter reports every group empty, clicks show a toast and are
 * consumed. setAdapter also keeps the adapter as a StickyExpandableAdapter for the sticky header
 * view.
 */
package com.lanrilor.visionux.ui.stickyheader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrilor.visionux.ui.stickyheader.data.StickyExpandableAdapter;
import com.lanrilor.visionux.ui.stickyheader.data.model.DetailViewModel;

public class StickyListView extends ExpandableListView {
  private StickyExpandableAdapter originalAdapter;

  private DetailViewModel lastClickedDetailViewModel;

  private OnChildClickListener childClickListener;

  private final OnChildClickListener internalClickListener = new OnChildClickListener() {
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
      if (originalAdapter.allGroupsEmpty) {
        Toast.makeText(getContext(), "refreshing", Toast.LENGTH_SHORT).show();
        return true;
      }

      // On the first click the previous model is taken from the adapter's active detail view, so a
      // row flagged beforehand is also cleared.
      if (lastClickedDetailViewModel == null) {
        if (originalAdapter.activeDetailView != null) {
          lastClickedDetailViewModel = originalAdapter.activeDetailView.getViewModel();
        }
      }

      boolean detailViewIsVisible = false;
      // Only on-screen children are searched. A visible match is rebound through setViewModel so
      // its display updates; otherwise the flag is cleared on the stored model alone.
      for (int i = 0; i < getChildCount(); i++) {
        View tempView = getChildAt(i);
        if (tempView instanceof DetailView) {
          DetailView detailView = (DetailView) tempView;
          DetailViewModel tempModel = detailView.getViewModel();
          if (tempModel.equals(lastClickedDetailViewModel)) {
            tempModel.setLastClicked(false);
            detailView.setViewModel(tempModel);
            detailViewIsVisible = true;
            break;
          }

        }
      }

      if (!detailViewIsVisible && lastClickedDetailViewModel != null) {
        lastClickedDetailViewModel.setLastClicked(false);
      }

      if (v instanceof DetailView) {
        DetailView detailView = (DetailView) v;
        DetailViewModel viewModel = detailView.getViewModel();
        viewModel.setLastClicked(true);
        detailView.setViewModel(viewModel);
        lastClickedDetailViewModel = detailView.getViewModel();
      }

      // The caller's listener must have been set through setOnChildClickListener; its return value
      // decides whether the click counts as handled.
      return childClickListener.onChildClick(parent, v, groupPosition, childPosition, id);
    }
  };

  public StickyListView(Context context) {
    super(context);
  }

  public StickyListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Nullable
  public DetailViewModel getLastClickedDetailViewModel() {
    return lastClickedDetailViewModel;
  }

  @NonNull
  public StickyExpandableAdapter getOriginalAdapter() {
    return originalAdapter;
  }

  @Override
  public void setAdapter(@NonNull ExpandableListAdapter adapter) {
    super.setAdapter(adapter);
    // The cast requires every adapter passed here to be a StickyExpandableAdapter; any other type
    // throws ClassCastException.
    originalAdapter = (StickyExpandableAdapter) adapter;
  }

  @Override
  public void setOnChildClickListener(OnChildClickListener listener) {
    childClickListener = listener;
    // The framework gets the internal listener, so every child click passes through the last
    // clicked bookkeeping before reaching the caller's listener.
    super.setOnChildClickListener(internalClickListener);
  }
}
