/*
 * Keeps a copy of the current section header pinned over the top of a StickyListView while it
 * scrolls. The list reports each scroll to this view. Once the adapter has data, the view asks the
 * adapter for the row at the first visible position and asks the indexer for that row's header
 * position. When that header position changes, it inflates a new SectionView, fills it from the
 * adapter's row and overlays it in a container. It then shifts the container up as the next group
 * row approaches, and adds an elevation shadow while the section is expanded. The adapter and
 * indexer must both be set before any header appears; the list view is found among the children on
 * first attach.
 */
package com.lanrilor.visionux.ui.stickyheader;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import app.card.binding.ContextExtensionsKt;
import app.card.ui.resources.R;

import com.lanrilor.visionux.ui.stickyheader.data.ViewProperties;
import com.lanrilor.visionux.ui.stickyheader.data.model.DetailViewModel;
import com.lanrilor.visionux.ui.stickyheader.data.model.SectionViewModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class StickyHeaderExpandableListView extends FrameLayout implements AbsListView.OnScrollListener {
  private static final String logTag = "vision:";

  public static String enableStickyHeaderKey = "enableStickyHeader";
  public static String mutedVersionKey = "mutedVersion";

  private StickyListView listView;
  private ProgressBar progressBar;

  private boolean initialized;
  private boolean stickyHeaderEnabled = true;

  private int headerHeight;
  private Context context;

  private Adapter adapter;
  private StickyHeaderExpandableListView.StickyIndexer indexer;

  private AbsListView.OnScrollListener scrollListener;
  private SectionView stickyHeaderView;
  private FrameLayout stickyContainer;
  /**
   * Adapter position of the section copied into the sticky header. It starts at -1 so the first
   * header position the indexer returns is seen as a change, unless the indexer itself returns -1.
   */
  private int stickyPosition = -1;

  /**
   * Tapping the sticky header scrolls the list back to the section row it copies, except for style
   * 1 sections.
   */
  private final View.OnClickListener headerClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (StickyHeaderExpandableListView.this.stickyHeaderView != null) {
        if (StickyHeaderExpandableListView.this.stickyHeaderView.getViewModel().getStyle() != 1) {
          StickyHeaderExpandableListView.this.listView.smoothScrollToPosition(StickyHeaderExpandableListView.this.stickyPosition);
        }
      }
    }
  };

  public StickyHeaderExpandableListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    // Header height of 56dp is used until a measured height from a real header replaces it.
    this.headerHeight = (int) ContextExtensionsKt.convertDpToPixel(context, 56f);
  }

  /**
   * Builds a fresh header for each new section instead of reusing the old one, copying properties
   * and view model from the adapter's row for position. It returns early when that row is not a
   * SectionView or has no model or properties.
   */
  private void showStickyHeader(int position) {
    View row = adapter.getView(position, null, this);
    SectionView stickyHeader = (SectionView) LayoutInflater.from(this.getContext()).inflate(R.layout.section_header_view, null);

    if (row == null) {
      return;
    }
    if (!(row instanceof SectionView)) {
      return;
    }

    SectionView rowSectionView = (SectionView) row;
    if (rowSectionView.getViewModel() == null) {
      return;
    }

    // Sections of style 1 get no sticky header
    if (rowSectionView.getViewModel().getStyle() == 1) {
      if (stickyContainer != null) {
        // The removal is posted, so it runs after the current callback. clearStickyHeader also
        // records position, so the same style 1 section does not trigger another attempt until the
        // section changes.
        post(() -> clearStickyHeader(position));
      }
      return;
    }

    ViewProperties properties = this.getRowProperties(row);
    if (properties == null) {
      return;
    }

    stickyHeader.setProperties(properties);
    stickyHeader.setViewModel(rowSectionView.getViewModel());
    // Measures exactly at this view's width and headerHeight so getMeasuredHeight can be read
    // before the first layout pass.
    stickyHeader.measure(
        View.MeasureSpec.makeMeasureSpec(this.getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY));
    stickyHeader.setLayoutParams(
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, stickyHeader.getMeasuredHeight(), Gravity.TOP));

    removeView(stickyContainer);
    stickyHeaderView = stickyHeader;
    stickyContainer = new FrameLayout(this.getContext());

    // The container is taller than the header by the shadow height, leaving room below the header
    // for the elevation foreground.
    int headerTotalHeight = (int)(getResources().getDimension(R.dimen.section_minheight) + getResources().getDimension(R.dimen.actionbar_shadow_height));
    FrameLayout.LayoutParams stickyContainerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerTotalHeight);

    stickyContainer.setLayoutParams(stickyContainerParams);
    stickyHeaderView.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.backgroundSideNav));
    stickyHeaderView.setOnClickListener(headerClickListener);

    stickyContainer.addView(stickyHeaderView);
    this.addView(stickyContainer);

    stickyPosition = position;
    // getHeight is 0 until the new view has been laid out, so the measured height is used instead.
    headerHeight = stickyHeaderView.getHeight();
    if (headerHeight == 0) {
      headerHeight = stickyHeaderView.getMeasuredHeight();
    }

    stickyPosition = position;
    // A new header starts fully shown; updateStickyHeaderForPosition may shift it afterwards.
    stickyContainer.setTranslationY(0f);
    updateHeaderForeground();
  }

  @Nullable
  private ViewProperties getRowProperties(View row) {
    if (row == null) {
      return null;
    } else if (row instanceof RowView) {
      return ((RowView) row).getProperties();
    } else {
      return null;
    }
  }

  /**
   * Drops the header and container but still records position, so scrolling within the same
   * section does not rebuild it.
   */
  private void clearStickyHeader(int position) {
    this.removeView(stickyContainer);
    stickyHeaderView = null;
    stickyContainer = null;
    stickyPosition = position;
  }

  /**
   * Uses the StickyListView and ProgressBar children declared in the layout. If no StickyListView
   * child exists, it creates one from the stored context. setListView also registers this view as
   * the list's scroll listener.
   */
  private void initListView() {
    int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = getChildAt(i);
      if (child instanceof StickyListView) {
        setListView((StickyListView) child);
      } else if (child instanceof ProgressBar) {
        progressBar = (ProgressBar) child;
      }
    }
    if (listView == null) {
      setListView(new StickyListView(context));
    }
    initialized = true;
  }

  private int getGroupIndexForPosition(int position) {
    if (position < 0) {
      return -1;
    }

    int sectionIndex = 0;
    int currentPosition = 0;
    for (int group = 0; group < listView.getOriginalAdapter().getGroupCount(); group++) {
      if (currentPosition == position) {
        sectionIndex = group;
        break;
      }
      if (!listView.isGroupExpanded(group)) {
        currentPosition++;
      } else {
        int childCount = listView.getOriginalAdapter().getChildrenCount(group);
        currentPosition += childCount;
        if (position <= currentPosition) {
          sectionIndex = group;
          break;
        }
      }
    }
    return sectionIndex;
  }

  /**
   * Pushes the header up while the second visible row is a group row, so the next section appears
   * to push it away. When the top row is a SectionView, the header is first refreshed from that
   * row.
   */
  private void updateHeaderTranslation() {
    View nextRow = listView.getChildAt(1);
    View sectionView = listView.getChildAt(0);
    if (nextRow != null && sectionView != null && stickyHeaderView != null && stickyContainer != null) {
      if (sectionView instanceof SectionView) {
        SectionView sectionViewItem = (SectionView) sectionView;
        if (sectionViewItem.getViewModel() == null) {
          return;
        }
        stickyHeaderView.setProperties(getRowProperties(sectionView));
        stickyHeaderView.setViewModel(sectionViewItem.getViewModel());
      }

      ViewProperties rowProperty = getRowProperties(nextRow);
      if (rowProperty != null && rowProperty.isGroup()) {
        // Takes the header's real measured height once it is known, replacing the 56dp default.
        if (stickyHeaderView.getMeasuredHeight() > 0 && stickyHeaderView.getMeasuredHeight() != headerHeight) {
          headerHeight = stickyHeaderView.getMeasuredHeight();
        }
        int onScreenY = nextRow.getTop();
        // Reduces to the next row's top minus the top row's measured height. For example, a next
        // row at top 40 with a 56px top row gives -16, lifting the header 16px so its bottom meets
        // the next group.
        int delta = onScreenY - headerHeight + (headerHeight - sectionView.getMeasuredHeight());
        Log.v(logTag, "Delta " + delta);
        stickyContainer.setTranslationY(delta);
      } else {
        Log.v(logTag, "Dont Animate");
      }

    }
  }

  /**
   * Removes the shadow when the list's own top row is the same section sitting exactly at the top.
   * Otherwise it shows the shadow only while the header's section is expanded.
   */
  private void updateHeaderForeground() {
    if (stickyHeaderView == null) {
      return;
    }

    View sectionView = listView.getChildAt(0);
    if (sectionView instanceof SectionView) {
      Boolean sectionsAreTheSame = ((SectionView) sectionView).getViewModel().equals(stickyHeaderView.getViewModel());
      if (sectionsAreTheSame && sectionView.getTop() == 0) {
        stickyContainer.setForeground(null);
        return;
      }
    }

    if (stickyHeaderView.getViewModel().isExpanded()) {
      // The drawable is only set when absent, so it is not reloaded on every scroll event.
      if (stickyContainer.getForeground() == null) {
        stickyContainer.setForeground(ContextCompat.getDrawable(this.getContext(), R.drawable.elevation));
        stickyContainer.setForegroundGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM);
      }
    } else {
      stickyContainer.setForeground(null);
    }
  }

  /**
   * Runs for each scroll event with the first visible position. For a group row, it rebuilds the
   * header when the section changed and otherwise updates the translation. For a child row, it
   * rebuilds on change and translates only for the last child, whose next row is a group; any
   * other child resets the translation to 0.
   */
  private void updateStickyHeaderForPosition(int position) {
    if (!isStickyHeaderEnabled()) {
      return;
    }

    // If no adapter was set, it falls back to the list view's adapter.
    if (adapter == null) {
      if (listView != null) {
        setAdapter(listView.getAdapter());
      }
    }
    if (adapter == null || indexer == null) {
      return;
    }

    View topView = adapter.getView(position, null, this);
    if (topView == null) {
      return;
    }

    ViewProperties topViewProperties = getRowProperties(topView);
    if (topViewProperties == null) {
      return;
    }

    // The indexer maps the first visible position to the adapter position of its section header.
    final int sectionIndex = indexer.getHeaderPosition(position);

    if (topViewProperties.isGroup()) {
      if (stickyPosition != sectionIndex) {
        showStickyHeader(sectionIndex);
      } else {
        updateHeaderTranslation();
      }
    } else {
      if (stickyPosition != sectionIndex) {
        showStickyHeader(sectionIndex);
      }
      if (topViewProperties.isLastChild()) {
        updateHeaderTranslation();
      } else if (stickyContainer != null && stickyContainer.getTranslationY() != 0f) {
        stickyContainer.setTranslationY(0f);
      }
    }
    updateHeaderForeground();
  }

  public boolean isStickyHeaderEnabled() {
    return stickyHeaderEnabled;
  }

  /**
   * Toggles between the progress bar and the list. If the bar is not known yet, it searches the
   * children and tints the bar it finds. Nothing changes when no ProgressBar child exists.
   */
  public void setLoading(boolean isLoading) {
    if (this.progressBar == null) {
      int childCount = getChildCount();
      for (int i = 0; i < childCount; i++) {
        View child = getChildAt(i);
        if (child instanceof StickyListView) {
          setListView((StickyListView) child);
        } else if (child instanceof ProgressBar) {
          this.progressBar = (ProgressBar) child;
          this.progressBar
              .getIndeterminateDrawable()
              .setColorFilter(
                  ContextCompat.getColor(this.getContext(), R.color.progress_color), PorterDuff.Mode.SRC_IN);
        }
      }
    }
    if (progressBar != null) {
      if (isLoading) {
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
      } else {
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Runs only on the first attach, when children inflated from XML are already present.
    if (!initialized) {
      initListView();
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Header updates and forwarding to the caller's listener both happen only when the adapter
    // reports data.
    if (listView.getOriginalAdapter() != null && listView.getOriginalAdapter().hasData()) {
      updateStickyHeaderForPosition(firstVisibleItem);
      if (scrollListener != null) {
        scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
      }
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Scroll state changes are forwarded even when there is no data.
    if (scrollListener != null) {
      scrollListener.onScrollStateChanged(view, scrollState);
    }
  }

  public void setAdapter(Adapter adapter) {
    // A null adapter is ignored, so an adapter once set stays in place.
    if (adapter != null) {
      this.adapter = adapter;
    }
  }

  @VisibleForTesting
  public void setChildListView(StickyListView listView) {
    this.listView = listView;
  }

  public void setIndexer(StickyHeaderExpandableListView.StickyIndexer indexer) {
    this.indexer = indexer;
  }

  public void setListView(StickyListView listView) {
    this.listView = listView;
    // Takes the list's scroll listener slot; callers attach their own listener through
    // setOnScrollListener, and their calls are forwarded from here.
    listView.setOnScrollListener(this);
  }

  public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
    this.scrollListener = scrollListener;
  }

  public void setStickyHeaderEnabled(boolean stickyHeaderEnabled) {
    this.stickyHeaderEnabled = stickyHeaderEnabled;
  }

  /**
   * Maps positions in the list to the position of the section header shown above them.
   */
  public interface StickyIndexer {
    int getHeaderPosition(int sectionPosition);

    int getSectionPosition(int groupPosition);
  }

  public interface StickyDataSource {
    List<DetailViewModel> getItemsForGroup(int groupPosition);

    List<SectionViewModel> getGroupKeys();

    LinkedHashMap<SectionViewModel, ArrayList<DetailViewModel>> getItemsByGroupKey();

    LinkedHashSet<SectionView> getSectionViews();
  }
}
