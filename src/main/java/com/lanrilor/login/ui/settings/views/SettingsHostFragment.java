package com.lanrilor.login.ui.settings.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanrilor.core.R;
import com.lanrilor.login.ui.settings.AvailableAppsFragment;
import com.lanrilor.login.ui.settings.CustomHeaderListener;
import com.lanrilor.login.ui.settings.EmptySelectionFragment;
import com.lanrilor.login.ui.settings.TitleProvider;
import com.lanrilor.login.ui.settings.model.CustomHeader;
import com.lanrilor.util.DeviceUtil;

/**
 * Host container Fragment for a collection of fragments (<b>no activities!</b>)
 * that has {@link #detailFragment} for a specific {@link CustomHeader#key} and
 * also deals with props that the settings need to swap views for locations.<br>
 *
 * Create a new instance of this fragment using the provided factory method
 * {@link #getInstance()}.
 *
 */
public class SettingsHostFragment extends Fragment implements CustomHeaderListener {

    /**
     * Written as true on every save, so its presence in the bundle marks a recreation rather than
     * a first start.
     */
    private final String orientationChangedKey = "is_orientation_changed";
    private static final String TAG = "SettingsFragment";
    private boolean twoPane;
    private Fragment detailFragment;

    /**
     * Key used to pass the parent tag fragment alone.  This is so we can use the
     * {@link FragmentManager}'s mechanism to find the parent from the detail
     * view.
     */
    public static final String PARENT_TAG_KEY = "parent_frag_tag";

    public SettingsHostFragment(){}

    /**
     * Returns a new {@link SettingsHostFragment} for the calling activity.
     */
    public static SettingsHostFragment getInstance(){
        // Each host activity gets its own fragment so none is shared across activities.
        return new SettingsHostFragment();
    }

    /**
     * Adds the default fragments including the {@link SettingsListFragment} which
     * is added to the {@link R.id#awsdk_settings_list_container}.
     *
     * This also includes the {@link EmptySelectionFragment} added to the
     * {@link R.id#awsdk_settings_details_container} if the device is
     * tablet.
     */
    private void addInitialFragments() {
        // Add the fragment that displays the settings list
        getChildFragmentManager().beginTransaction()
                .replace(R.id.awsdk_settings_list_container,
                        instantiateFragment(SettingsListFragment.class.getName()),
                        SettingsListFragment.class.getName())
                .commit();

        // Only the two-pane layout has a details container to fill with the empty placeholder.
        if (twoPane) {
            // Add the empty fragment in the details view
            Fragment emptyFragment = new EmptySelectionFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.awsdk_settings_details_container, emptyFragment,
                            EmptySelectionFragment.class.getName())
                    .commit();
        }

    }

    /**
     * Restoring the fragments for landscape and portrait mode based on the
     * current {@link #detailFragment} back stack.  If we are not in {@link #twoPane}
     * mode then the action bar title is updated from the restored fragment.
     */
    private void restoreFragments() {
        FragmentManager fm = getChildFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            // The top back stack entry name is also the fragment tag, because showFragment uses
            // the same string for both, so the detail fragment can be found again by name.
            detailFragment = fm.findFragmentByTag(fm.getBackStackEntryAt(count - 1).getName());
            if(!twoPane){
                updateActionBarTitle(detailFragment);
            }
        }
    }

    /**
     * Updates the toolbar accordingly by extracting the title res from the
     * fragment if it supports {@link TitleProvider}.
     */
    private void updateActionBarTitle(Fragment fragment) {
        if(fragment != null && fragment instanceof TitleProvider){
            TitleProvider titleProvider = (TitleProvider) fragment;
            setActionBarTitle(getString(titleProvider.getTitleRes()));
        }
    }

    /**
     * Sets the action bar title according associated support action bar of what is currently
     * displayed from {@link #getActivity()}.  You might get a null pointer issue if you don't
     * call this <b>after</b> {@link #onViewCreated(View, Bundle)}.
     */
    private void setActionBarTitle(CharSequence title) {
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        // The support action bar may be absent, in which case the title is silently skipped;
        // getActivity must not be null or this throws.
        if(appCompatActivity.getSupportActionBar() != null){
            appCompatActivity.getSupportActionBar().setTitle(title);
        }
    }

    /**
     * The catch all function to show all the fragments in the UI dynamically.
     * We're expecting a class name of a {@link Fragment} that's used as its tag.
     *
     * All {@link FragmentTransaction}s commited will be added to the {@link FragmentManager}'s
     * back stack via {@link FragmentTransaction#o(String)} too.  This will allow you to not make a ton of
     * logic for the back stack.
     *
     * @param fragmentTag tag of fragment to show.
     */
    private void showFragment(@NonNull String fragmentTag) {
        if(!TextUtils.isEmpty(fragmentTag)) {

            FragmentManager fragmentManager = getChildFragmentManager();
            // An existing fragment with this tag is reused instead of creating a duplicate.
            detailFragment = fragmentManager.findFragmentByTag(fragmentTag);

            /* Not found by tag, so create it */
            if(detailFragment == null){
                detailFragment = instantiateFragment(fragmentTag);
            }

            FragmentTransaction transaction;
            int contentView;
            if (twoPane) {
                transaction = fragmentManager.beginTransaction();
                contentView = R.id.awsdk_settings_details_container;
            } else {
                updateActionBarTitle(detailFragment);
                transaction = fragmentManager.beginTransaction();
                contentView = R.id.awsdk_settings_list_container;
            }

            // The tag is used both as the fragment tag and as the back stack name, which
            // restoreFragments and popBackStack rely on.
            transaction.replace(contentView, detailFragment, fragmentTag)
                    .addToBackStack(fragmentTag)
                    .commit();
        }
    }

    /**
     * Helper function to instantiate the {@link Fragment} by name and also adds the
     * tag to the {@link Fragment#getArguments()} so we can notify the parent at the
     * detail level.
     *
     * See {@link com.lanrilor.login.ui.settings.views.SettingsListFragment#resolveListener()}
     * to see how the tag is consumed.
     */
    private Fragment instantiateFragment(String tag) {

        Bundle bundle = new Bundle(1);
        // Stores this fragment's class name as the parent tag; SettingsListFragment looks the
        // parent up by this tag in the activity's fragment manager.
        bundle.putString(PARENT_TAG_KEY, getClass().getName());

        return Fragment.instantiate(getActivity(), tag, bundle);
    }

    /**
     * Inflates the fragment with the {@link R.layout#awsdk_settings_fragment}
     * resource Id.  This expects an empty {@link android.widget.FrameLayout} to associate the fragments
     * for the transactions.
     * @param inflater {@link Fragment#getLayoutInflater()}.
     * @param container {@link Fragment#getView()} of the parent this view should be added to.
     * @param savedInstanceState State of the instance for possibly restoring.
     * @return Copy of {@link R.layout#awsdk_settings_fragment}.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Retaining the instance keeps twoPane and detailFragment across rotation, matching the
        // flag written in onSaveInstanceState.
        this.setRetainInstance(true);
        return inflater.inflate(R.layout.awsdk_settings_fragment, container, false);
    }

    /**
     * Adds the {@link #orientationChangedKey} to the bundle for restoration
     * @param bundle bundle to set the variables
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean(orientationChangedKey, true);
    }


    /**
     * Finishes up the life cycle and sets up the settings with respect to the configuration
     * of the device.  Use {@link #twoPane} to get an idea of the configuration.  If it was a
     * rotation then we should call {@link #restoreFragments()} and {@link #addInitialFragments()}
     * if not.
     *
     * @param view {@link Fragment#getView()}.
     * @param bundle State of the instance for possibly restoring.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);

        // Cleared before restoring so a stale reference is never used; restoreFragments sets it
        // again from the back stack.
        detailFragment = null;
        twoPane = isTablet();
        setActionBarTitle(getString(R.string.awsdk_settings));
        // A saved bundle with the flag means the child fragments already exist, so adding the
        // initial ones again would duplicate them.
        if(bundle != null && bundle.getBoolean(orientationChangedKey))
        {
            restoreFragments();
        }
        else
        {
            addInitialFragments();
        }
    }


    /**
     * This checks to see if the user is a on a tablet
     * @return true if the device is a {@link com.lanrilor.util.DeviceUtil.DeviceType#TABLET9}
     */
    private boolean isTablet() {
        DeviceUtil.DeviceType deviceType = DeviceUtil.getDeviceType(getContext());
        return deviceType.equals(DeviceUtil.DeviceType.TABLET9);
    }

    /**
     * Function to launch the workspace depending if it's installed.  See {@link android.content.pm.PackageManager#getLaunchIntentForPackage(String)}
     * Only launches if the package manager returns a launch intent.  Otherwise, it shows the
     * {@link AvailableAppsFragment} instead.
     */
    private void launchWorkspace() {

        // If the package is not installed, or has no launch activity, the intent is null and the
        // in-app list is shown instead.
        Intent intent = getContext().getPackageManager()
                .getLaunchIntentForPackage("com.lanrilor.vmworkspace");

        if(intent != null){
            startActivity(intent);
        }else{
            showFragmentByTag(AvailableAppsFragment.class.getName());
        }
    }

    /**
     * Show fragment check function to see if we don't need to show another item.  If the current fragment's
     * tag is the same as the incoming fragment name then nothing is done.
     * @param fragmentTag to evaluate
     */
    private void showFragmentByTag(String fragmentTag) {
        // Skips the transaction when the requested tag is already showing, so repeated clicks do
        // not stack copies.
        if(detailFragment == null || TextUtils.isEmpty(detailFragment.getTag())
                || !detailFragment.getTag().equals(fragmentTag)){
            // Pop the whole back stack (inclusive) before showing the new fragment
            getChildFragmentManager().popBackStack(null, 1);
            showFragment(fragmentTag);
        }
    }

    /**
     * This method attempts to go back in the child back stack.  On phones the
     * action bar title is updated from the fragment that will be shown, then
     * {@link FragmentManager#S0()} is called.
     * @see #onViewCreated(View, Bundle).
     *
     * @return true if the fragment manager can go back and the popped state is successful.
     */
    public boolean popBackStack() {
        FragmentManager fragmentManager = getChildFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();

        // With two or more entries, the title is taken from the entry below the top, which is the
        // one that becomes visible.
        if (count > 1) {
            String name = fragmentManager.getBackStackEntryAt(count - 2).getName();
            if(!twoPane){
                updateActionBarTitle(fragmentManager.findFragmentByTag(name));
            }
            return fragmentManager.popBackStackImmediate();

        }
        //At start screen so remove ourselves
        if(count == 1) {
            if(!twoPane) {
                detailFragment = null;
                updateActionBarTitle(fragmentManager.findFragmentByTag(SettingsListFragment.class.getName()));
                return fragmentManager.popBackStackImmediate();
            }
        }
        return false;

    }

    /**
     * Refreshes the list when the {@link #detailFragment} is the {@link SettingsListFragment}.
     */
    public void refreshDetail() {
        // An instanceof test on null is false, so nothing is refreshed when no detail is shown.
        if(detailFragment instanceof SettingsListFragment){
            ((SettingsListFragment)detailFragment).refreshList();
        }
    }

    /**
     * Set this fragment as the onHeaderclickListener from the SdkHeaderCATEGORYview.
     * When this callback is called then we should show the appropriate settings
     * page.
     * @param header {@link CustomHeader} that has been clicked from the user.
     */
    @Override
    public void onHeaderClick(@NonNull CustomHeader header) {
        if (AvailableAppsFragment.class.getName().equals(header.key)) {
            launchWorkspace();
        } else {
            showFragmentByTag(header.key);
        }
    }

    /**
     * Not used by this fragment.
     */
    @Override
    public void onHeaderChanged(@NonNull String headerKey) {
        //Left empty
    }
}
