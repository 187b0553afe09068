/*
 * Shows the settings screen by placing one SettingsHostFragment in the activity's frame and
 * routing navigation through it. onCreate finds or creates that host and keeps it in
 * contentFragment, which onBackPressed and refreshSettings then cast and call. Back and the action
 * bar's Up button both give the host the first chance to pop its own back stack. The activity
 * handles back itself only when the host popped nothing. refreshSettings lets callers ask the host
 * to refresh its detail.
 */
package com.lanrilor.login.ui.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.lanrilor.core.R;
import com.lanrilor.login.SDKBaseActivity;
import com.lanrilor.login.ui.settings.views.SdkHeaderCategoryView;
import com.lanrilor.login.ui.settings.views.SettingsHostFragment;

import java.util.List;

public class SettingsActivity extends SDKBaseActivity implements HeaderListener
{
    /**
     * Set in onCreate, and cast to SettingsHostFragment by onBackPressed and refreshSettings.
     */
    protected Fragment contentFragment;
    private static final String TAG = "SettingsActivity";

    @Override
    public void onHeadersLoaded( List<SdkHeaderCategoryView> headers )
    {

    }

    @Override
    public void onBackPressed()
    {
        // A false result from popBackStack means the host had nothing left to pop, so the default
        // back handling runs and can close the activity.
        if (contentFragment != null && !((SettingsHostFragment) contentFragment).popBackStack())
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.awsdk_setting_activity);
        // After recreation the restored host is reused; a new host instance is created only when
        // none was restored, and it is only added when there is no saved state.
        Fragment restored = savedInstanceState != null
                ? getSupportFragmentManager().findFragmentByTag(SettingsHostFragment.class.getName())
                : null;
        contentFragment = restored != null ? restored : SettingsHostFragment.getInstance();

        setupActionBar();
        // Adding the host only on a fresh start keeps a second host from stacking over the one the
        // fragment manager restores. The tag is what the lookup above searches for.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.awsdk_sample_frame, contentFragment, SettingsHostFragment.class.getName())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up takes the same path as Back, so it first unwinds the host's own stack.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void refreshSettings()
    {
        if (contentFragment != null)
        {
            ((SettingsHostFragment) contentFragment).refreshDetail();
        }
    }

    protected void setupActionBar()
    {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
