package com.lanrilor.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.lanrilor.core.R;
import com.lanrilor.login.SDKBaseActivity;
import com.lanrilor.sdk.context.SDKContextHolder;

import app.settings.AboutFragment;

/**
 * This activity hosts {@link AboutFragment} and is responsible for its UI settings like the title bar
 * and the Up button.
 */
public class AboutActivity extends SDKBaseActivity {

    private ActionBar actionBar;



    /**
     * Sets up the action bar, saves the legal links and shows the about fragment.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.awsdk_title_activity_about);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        setContentView(R.layout.awsdk_activity_about);
        // Runs before the fragment is added so the preferences already hold the links when the
        // fragment is created.
        saveLegalLinks();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_about, new AboutFragment())
                .commit();
    }

    /**
     * Persist legal links from the intent extras into SDK preferences.
     */
    private void saveLegalLinks() {
        // getExtras returns null when the intent has no extras, and this method then throws, so
        // callers must always pass the link extras.
        Bundle bundle = getIntent().getExtras();
        String openSourceUrl = bundle.getString("open_source_url");
        String privacyPolicyUrl = bundle.getString("privacy_policy_url");
        String openSourceFileName = bundle.getString("open_source_file_name");
        SharedPreferences.Editor editor = SDKContextHolder.getInstance().getConsolePreferences().edit();
        editor.putString("privacy_policy_url", privacyPolicyUrl);
        editor.putString("open_source_url", openSourceUrl);
        editor.putString("open_source_file_name", openSourceFileName);
        // commit writes synchronously, so the values are stored before the fragment transaction
        // below runs.
        editor.commit();
    }

    /**
     * pops activity
     * @param item Item that was clicked
     * @return Determines whether action was consumed or not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pops the fragment back stack, or closes the activity when the back stack is empty
     */
    @Override
    public void onBackPressed() {
        // With no fragments on the back stack the activity itself closes; otherwise only the top
        // fragment is popped.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

}
