package com.lanrilor.visionux.ui.stickyheader.data;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanrilor.visionux.ui.stickyheader.SectionView;
import com.lanrilor.visionux.ui.stickyheader.StickyListView;
import com.lanrilor.visionux.ui.stickyheader.data.model.DetailViewModel;
import com.lanrilor.visionux.ui.stickyheader.data.model.SectionViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class StickyExpandableAdapterTest {

    @Test
    public void childClickReachesTheListenerWhenAnotherGroupIsEmpty() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StickyListView listView = new StickyListView(activity);
        LinkedHashMap<SectionViewModel, ArrayList<DetailViewModel>> data = new LinkedHashMap<>();
        data.put(new SectionViewModel("Empty", 0), new ArrayList<>());
        ArrayList<DetailViewModel> children = new ArrayList<>();
        children.add(new DetailViewModel(DetailViewModel.DEFAULT_TYPE, "Certificate"));
        data.put(new SectionViewModel("Certificates", 0), children);
        StickyExpandableAdapter adapter = new StickyExpandableAdapter(listView) {
            @Override
            public LinkedHashMap<SectionViewModel, ArrayList<DetailViewModel>> getItemsByGroupKey() {
                return data;
            }

            @Override
            public LinkedHashSet<SectionView> getSectionViews() {
                return new LinkedHashSet<>();
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }
        };
        boolean[] clicked = {false};
        listView.setAdapter(adapter);
        listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> clicked[0] = true);
        adapter.notifyDataSetChanged();
        listView.expandGroup(1);

        // flat rows: group 0, group 1, the child of group 1
        listView.performItemClick(null, 2, 0);

        assertTrue(clicked[0]);
    }
}
