/*
 * Shows the open source license screen by attaching OpenSourceLicenseFragment to its layout and
 * passing the launching intent's extras to that fragment unchanged. Before the content view is
 * set, the extras choose the title and decide whether the simplified enrollment theme and Up
 * button are used. The home item then routes to back navigation.
 */
package com.lanrilor.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanrilor.core.R;
import com.lanrilor.util.LanriLorLog;

import app.settings.OpenSourceLicenseFragment;

/**
 * This activity responsible for display {@link OpenSourceLicenseFragment} specific UI element like title bar
 *
 */
public class OpenSourceLicenseActivity extends AppCompatActivity{

    public static final String EXTRA_OPEN_SOURCE_URL = "open_source_url";
    public static final String EXTRA_OPEN_SOURCE_FILE_NAME =  "open_source_file_name";
    public static final String EXTRA_ACTIVITY_TITLE_NAME = "activity_title_name";
    public static final String EXTRA_IS_SIMPLIFIED_ENROLLMENT = "is_activity_simplified_enrollment";

    private static final String TAG = OpenSourceLicenseActivity.class.getName();


    /**
     * pops activity
     * @param item Item that was clicked
     * @return Determines whether action was consumed or not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Treats the toolbar home button like the system back key; other items go to the default
        // handling.
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void configureSimplifiedTitle(int titleId) {
        setTheme(R.style.SimplifiedEnrollmentLoginTheme_EULA);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(titleId);
        } else {
            // With no action bar, the title falls back to the window title, so it is still
            // applied.
            LanriLorLog.error(TAG, "Action bar is null");
            setTitle(titleId);
        }

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getIntent().getExtras();
        // Without extras, the title is left unchanged and the fragment receives null arguments.
        if (arguments != null) {
            // When the title extra is missing, the default license title is used; the extra must
            // hold a string resource ID, not text.
            int titleId = arguments.getInt(EXTRA_ACTIVITY_TITLE_NAME, R.string.awsdk_open_source_licence_activity_title);
            boolean isSimplifiedEnrollment = arguments.getBoolean(EXTRA_IS_SIMPLIFIED_ENROLLMENT, false);
            if (isSimplifiedEnrollment) {
                configureSimplifiedTitle(titleId);
            } else {
                setTitle(titleId);
            }
        }

        setContentView(R.layout.awsdk_activity_open_source_license);
        Fragment openSourceLicenseFragment = new OpenSourceLicenseFragment();
        openSourceLicenseFragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().add(R.id.awsdk_open_source_fragment, openSourceLicenseFragment).commit();
    }
}
