/*
 * Feeds an expandable list with sticky section headers: groups are the SectionViewModel keys of an
 * insertion-ordered map and children are each key's DetailViewModel list. notifyDataSetChanged
 * pulls a fresh map from getItemsByGroupKey and footer views from getSectionViews, swaps them in
 * only when the map differs, then notifies the list and re-adds the footers. getSectionPosition
 * and getHeaderPosition turn a flat first-visible row index into group data by walking the groups
 * and adding the child counts of expanded ones. While footerLocked is set, footers stay frozen and
 * headers are bound as non-sticky.
 */
package com.lanrilor.visionux.ui.stickyheader.data;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import lib.ui.kit.res.R;

import com.lanrilor.visionux.ui.stickyheader.DetailView;
import com.lanrilor.visionux.ui.stickyheader.SectionView;
import com.lanrilor.visionux.ui.stickyheader.StickyHeaderExpandableListView;
import com.lanrilor.visionux.ui.stickyheader.StickyListView;
import com.lanrilor.visionux.ui.stickyheader.data.model.DetailViewModel;
import com.lanrilor.visionux.ui.stickyheader.data.model.SectionViewModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Adapter for the sticky header expandable list, built from SectionViewModel groups and DetailViewModel children.
 */
public abstract class StickyExpandableAdapter extends BaseExpandableListAdapter implements StickyHeaderExpandableListView.StickyIndexer, StickyHeaderExpandableListView.StickyDataSource {
    private LayoutInflater inflater;
    private StickyListView listView;
    /**
     * Insertion order of this map defines group positions; every position lookup goes through a
     * fresh copy of its key set.
     */
    private LinkedHashMap<SectionViewModel, ArrayList<DetailViewModel>> childrenByGroup = new LinkedHashMap<>();
    /**
     * Footer views taken from getSectionViews; replaced only when updateDataset sees a changed
     * map.
     */
    private LinkedHashSet<SectionView> footerSections = new LinkedHashSet<>();
    /**
     * Views actually added to the list, kept so the next update can remove exactly these before
     * adding new ones.
     */
    private LinkedHashSet<View> addedFooters = new LinkedHashSet<>();
    protected boolean footerLocked = false;
    /**
     * Last child view bound to a model flagged as last clicked; binding other children does not
     * clear it.
     */
    public DetailView activeDetailView;
    /**
     * Recomputed by every updateDataset, even when the map itself has not changed.
     */
    public boolean allGroupsEmpty = true;


    public StickyExpandableAdapter(StickyListView listView) {
        this.listView = listView;
        inflater = LayoutInflater.from(listView.getContext());
    }

    /**
     * Creates the adapter with a preset dataset.
     *
     * @param context The context used for inflating views.
     */
    @VisibleForTesting
    protected StickyExpandableAdapter(StickyListView listView, LinkedHashMap<SectionViewModel, ArrayList<DetailViewModel>> childrenByGroup, Context context) {
        // A null map keeps the empty default, so group counts start at zero.
        if (childrenByGroup != null) {
            this.childrenByGroup = childrenByGroup;
        }
        this.listView = listView;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getSectionPosition(int firstVisibleItem) {
        if (firstVisibleItem < 0) {
            return -1;
        }
        // The result is the matched group's child count if it is expanded, else 0. Example: group
        // 0 expanded with 3 children, group 1 collapsed; index 2 stops at group 0 (2 <= 3) and
        // returns 3, while index 4 reaches group 1's header and returns 0.
        int items = 0;
        int groups;
        for (groups = 0; groups < getGroupCount(); groups++) {
            if (firstVisibleItem == items) {
                break;
            }
            if (listView.isGroupExpanded(groups)) {
                items += getChildrenCount(groups);
                if (firstVisibleItem <= items) {
                    break;
                }
            }
            items++;
        }
        // no group matched: fall back to the first group
        if (groups >= getGroupCount()) {
            groups = 0;
        }

        if (listView.isGroupExpanded(groups)) {
            return getChildrenCount(groups);
        } else {
            return 0;
        }
    }

    @Override
    public int getHeaderPosition(int firstVisibleItem) {
        if (firstVisibleItem < 0) {
            return -1;
        }

        // the position is returned unchanged when the list has as many children as groups
        if (listView.getChildCount() == getGroupCount()) {
            return firstVisibleItem;
        }

        // Returns the flat index of the header row whose group covers firstVisibleItem. Example:
        // group 0 expanded with 3 children, group 1 collapsed, group 2; index 2 gives 0, and index
        // 5 steps items 0 -> 4 -> 5 and returns 5, the header of group 2.
        int curr = 0;
        int items = 0;
        while (curr < getGroupCount()) {
            if (items == firstVisibleItem) {
                return items;
            }
            if (listView.isGroupExpanded(curr)) {
                // Post-increment reads the current group's child count, then advances to the next
                // group.
                int children = getChildrenCount(curr++);
                if (firstVisibleItem <= items + children) {
                    return items;
                }
                items += children + 1;
            } else {
                curr++;
                items++;
            }
        }
        // An index past every row maps to the last row counted.
        return items - 1;
    }

    /**
     * Uses freshly fetched section views, not footerSections, and does not store them there.
     */
    public void refreshFooters() {
        LinkedHashSet<SectionView> footers = getSectionViews();
        updateFooters(footers);
    }

    private void updateFooters(LinkedHashSet<SectionView> footers) {
        // When locked, nothing is removed or added and addedFooters keeps the old views.
        if (footerLocked) {
            return;
        }
        // Removing the previous footers first keeps a view from being added to the list twice.
        for (View view : addedFooters) {
            listView.removeFooterView(view);
        }
        addedFooters.clear();

        for (View sectionView : footers) {
            listView.addFooterView(sectionView);
            addedFooters.add(sectionView);
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids come from the model's hashCode, so equal models share an id.
        return getChild(groupPosition, childPosition).hashCode();
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }


    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        try {
            // A recycled view is reused; the inflated root must be a DetailView, otherwise the
            // cast throws and the catch returns null.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.detail_view, parent, false);
            }
            // Arguments: not a header, last-child flag, zero child count, the child's position.
            ViewProperties properties = new ViewProperties(false, isLastChild, 0, childPosition);
            ((DetailView) convertView).setProperties(properties);
            DetailViewModel viewModel = getChild(groupPosition, childPosition);
            // The flag is tested before the check below may clear it.
            if (viewModel.isLastClicked()) {
                activeDetailView = (DetailView) convertView;
            }
            // Clears the flag on any model that is not the list's last-clicked model, so at most
            // that one keeps it.
            if (listView != null && listView.getLastClickedDetailViewModel() != null && !listView.getLastClickedDetailViewModel().equals(viewModel)) {
                viewModel.setLastClicked(false);
            }
            ((DetailView) convertView).setViewModel(viewModel);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int i) {
        return getItemsForGroup(i).size();
    }

    @Override
    public int getGroupCount() {
        return getGroupKeys().size();
    }

    @Override
    public long getGroupId(int i) {
        return getGroup(i).hashCode();
    }

    @Override
    public View getGroupView(int groupPosition, boolean expanded, View convertView, ViewGroup parent) {
        try {
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.section_header_view, parent, false);
            }
            // Arguments: header, never last child, the group's child count, the group's position.
            ViewProperties properties = new ViewProperties(true, false, getChildrenCount(groupPosition), groupPosition);
            ((SectionView) convertView).setProperties(properties);
            SectionViewModel viewModel = getGroup(groupPosition);
            // The model's expanded state is synced from the list on every bind.
            viewModel.setExpanded(expanded);
            if (footerLocked) {
                viewModel.setSticky(false);
            }

            ((SectionView) convertView).setViewModel(viewModel);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        DetailViewModel detailViewModel = getChild(groupPosition, childPosition);
        // Children with priority 1 cannot be selected; every other priority can.
        return detailViewModel.getPriority() != 1;
    }

    @Override
    @NonNull
    public ArrayList<DetailViewModel> getItemsForGroup(int groupPosition) {
        // An out-of-range position throws inside the try and yields a new empty list, so
        // getChildrenCount returns 0 rather than failing.
        try {
            SectionViewModel group = getGroupKeys().get(groupPosition);
            return childrenByGroup.get(group);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the section views currently applied as footers.
     */
    @VisibleForTesting
    Set<SectionView> getFooterSet() {
        return footerSections;
    }


    @Override
    public SectionViewModel getGroup(int groupPosition) {
        // Unlike getItemsForGroup, an out-of-range position throws to the caller.
        return getGroupKeys().get(groupPosition);
    }

    /**
     * Utility method to fetch all groups segmented in the dataset.
     */
    @Override
    @NonNull
    public ArrayList<SectionViewModel> getGroupKeys() {
        // A new list on each call; changing it does not touch the map.
        return new ArrayList<>(childrenByGroup.keySet());
    }

    @Override
    public DetailViewModel getChild(int groupPosition, int childPosition) {
        SectionViewModel group = getGroup(groupPosition);
        // Throws if either index is out of range.
        return childrenByGroup.get(group).get(childPosition);
    }

    public boolean hasData() {
        return childrenByGroup.size() > 0;
    }

    /**
     * Reloads the dataset and only notifies the list and updates the footers when it has changed.
     */

    @Override
    public void notifyDataSetChanged() {
        // If the map is unchanged, the list is neither notified nor redrawn and footers stay as
        // they are.
        boolean changed = updateDataset();
        if (changed) {
            super.notifyDataSetChanged();
            updateFooters(footerSections);
        }
    }

    /**
     * Return a flag indicating whether dataset has been changed (dynamically)
     */
    private boolean updateDataset() {
        // Both sources are fetched before the comparison, so getSectionViews runs even when
        // nothing changes.
        LinkedHashMap<SectionViewModel, ArrayList<DetailViewModel>> items = getItemsByGroupKey();
        LinkedHashSet<SectionView> sectionViews = getSectionViews();
        if (items.size() == 0) {
            allGroupsEmpty = true;
        } else {
            // allGroupsEmpty becomes false as soon as any group has children, so it stays true only
            // when all are empty.
            for (SectionViewModel sectionViewModel : items.keySet()) {
                if (items.get(sectionViewModel).size() != 0) {
                    allGroupsEmpty = false;
                    break;
                }
                allGroupsEmpty = true;
            }
        }
        // Map equality uses the models' equals and ignores insertion order, so reordering the same
        // groups alone does not count as a change.
        boolean changed = !items.equals(childrenByGroup);
        if (!changed) {
            Log.v("vision:", "dataset not changed");
            return false;
        } else {
            footerSections = sectionViews;
            childrenByGroup = items;
            Log.v("vision:", "dataset changed. Refreshing");
            return true;
        }
    }

    /**
     * While set, footers are no longer updated and section views are not sticky.
     */
    public void setFooterLocked(boolean flag) {
        // Takes effect only at the next footer update or header bind; nothing is refreshed here.
        footerLocked = flag;
    }

}
