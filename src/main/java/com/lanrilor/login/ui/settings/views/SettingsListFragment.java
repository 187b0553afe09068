package com.lanrilor.login.ui.settings.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanrilor.core.R;
import com.lanrilor.login.ui.settings.HeaderListener;
import com.lanrilor.login.ui.settings.TitleProvider;
import com.lanrilor.login.ui.settings.model.CustomHeader;
import com.lanrilor.login.ui.settings.model.SettingsHeaderFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that uses {@link #refreshList()} to render the list of categories
 * to the UI.  The {@link HeaderListener} is taken from {@link #getActivity()}.  This class
 * will also notify the client on which {@link CustomHeader} has been clicked
 * using the {@link CustomHeader.OnHeaderClickListener} interface.
 */
public class SettingsListFragment extends Fragment implements TitleProvider {
    private static final String TAG = "SettingsListFragment";

    private CustomHeader.OnHeaderClickListener headerListener;
    private final List<SdkHeaderCategoryView> categoryViews = new ArrayList<>(2);
    private LinearLayout headerListContainer;
    private HeaderListener listProvider;

    /**
     * Attaches the current listener class to all the current {@link CustomHeader}s
     * in the {@link #categoryViews} local instance variable.
     */
    private void attachListenerToHeaders(){
        // Without a resolved listener there is nothing to attach yet; refreshList can be called
        // again once it is set.
        if(headerListener == null){
            return;
        }

        for( SdkHeaderCategoryView item: categoryViews){
            for(CustomHeader customHeader: item.getCustomHeaderList()){
                // Listeners that were already set are kept and never overwritten.
                if(customHeader.getListener() == null){
                    customHeader.setListener(headerListener);
                }
            }
        }
    }

    /**
     * WARNING: This function assumes that {@link #getActivity()} is not
     * null since it is called depending on the state of {@link #getView()}.
     * Delivers the header listener to the {@link #headerListener} of this fragment
     * from the fragment whose tag is given by {@link SettingsHostFragment#PARENT_TAG_KEY}
     * in {@link #getArguments()}, looked up in the {@link #getActivity()}'s
     * {@link FragmentManager}.
     */
    private void resolveListener(){

        // Fragments created without arguments never get a parent listener, so headers stay without
        // click handling.
        if(getArguments() == null){
            return;
        }
        FragmentManager fragmentManager =  getActivity().getSupportFragmentManager();
        Fragment parentFragment = fragmentManager
                .findFragmentByTag(getArguments().getString(SettingsHostFragment.PARENT_TAG_KEY));

        // The parent is used only if it handles header clicks; otherwise headerListener keeps its
        // previous value.
        if(parentFragment != null && parentFragment instanceof CustomHeader.OnHeaderClickListener){
            headerListener = (CustomHeader.OnHeaderClickListener) parentFragment;
        }
    }

    /**
     * Attaches all the items in the {@link #categoryViews} to the {@link #headerListContainer}.
     */
    private void attachCategoryViews() {
         for(SdkHeaderCategoryView item: categoryViews){
             // The views are kept across view recreation by the retained instance, so each one
             // must be removed from its old parent before it is added again, or addView throws.
             if(item.getParent() != null){
                 ((ViewGroup) item.getParent()).removeView(item);
             }
             headerListContainer.addView(item);
        }
    }

    /**
     * Loads the categories with {@link SettingsHeaderFactory} and hands them to the
     * {@link #listProvider}, only when no categories are loaded yet.
     * @param context {@link #getContext()} function to get custom view inflater class.
     */
    private void loadCategories(Context context) {
        // Loads only once per attachment; onDetach clears the list so the next attach loads fresh
        // views.
        if(categoryViews.size() == 0) {
            categoryViews.addAll(SettingsHeaderFactory.createHeaders(context));
            listProvider.onHeadersLoaded(categoryViews);
            // Resolved after loading, so refreshList can attach the listener in the same pass.
            resolveListener();
        }
    }

    /**
     * Function called as the first entry point for this fragment once it is attached to the
     * activity.  We're expecting that the parent at this point will provide the {@link #listProvider}.
     *
     * @param activity that contains this fragment.
     * @throws RuntimeException if the parent activity does not
     * implement the {@link HeaderListener} interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof HeaderListener){
           listProvider = (HeaderListener)activity;
        }else {
            // Fails fast, because loadCategories calls listProvider without a null check.
            throw new RuntimeException(TAG + ": Activity needs to implement ISettingsListProvider");
        }
    }


    /**
     * First time, we inflate the view from {@link R.layout#awsdk_fragment_settings_list}
     * that is dedicated for settings list fragment pane.
     *
     * We also set the {@link #headerListContainer} to the category list view of the layout.
     * @param layoutInflater that is attached to the {@link #getContext()}.
     * @param container that should contain this fragment should it be included in another.
     * @param savedState saved bundle on revival of the app.
     * @return this view to be added to the content frame.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container,
                             Bundle savedState) {
        View view = layoutInflater.inflate(R.layout.awsdk_fragment_settings_list, container, false);
        headerListContainer = (LinearLayout)view.findViewById(R.id.header_category_list);
        this.setRetainInstance(true);
        return view;
    }

    /**
     * Drops the listeners and the loaded categories.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        headerListener = null;
        listProvider = null;
        // Clearing here lets loadCategories run again after the fragment is attached anew.
        categoryViews.clear();
    }

    /**
     * Loads the headers once the view has actually been set up and attaches them to the list.
     *
     * @param view {@link #getView()} to pass down the view hierarchy.
     * @param savedState to revive when restarting activity.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedState) {
        super.onViewCreated(view, savedState);
        loadCategories(getContext());
        refreshList();
    }

    @Override
    @StringRes
    public int getTitleRes() {
        return R.string.awsdk_settings;
    }

    /**
     * Attaches the click listener to the headers and adds the category views to the
     * {@link #headerListContainer}.
     */
    public void refreshList() {
        // The listener is attached before the views are shown, so every visible header can respond
        // to clicks.
        if(headerListener == null && getActivity() != null){
            resolveListener();
        }
        attachListenerToHeaders();
        attachCategoryViews();
    }
}
