/*
 * Base activity that hosts one fragment in R.id.container. onCreate sets the container layout,
 * adds the subclass's createFragment result only when there is no saved state, and can lock the
 * screen to portrait. It also supplies shared action bar setup, a settings menu, and up navigation
 * routed through onBackPressed. Subclasses override onBackPressedHook to act before the default
 * back handling runs.
 */
package com.bradaria.pivd.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.lanrilor.login.SDKBaseActivity;
import com.crittercism.app.Crittercism;
import com.bradaria.pivd.R;
import com.bradaria.pivd.activity.CustomSettingsActivity;
import com.bradaria.pivd.auth.dialog.ErrorDialogFragment;

/**
 * Abstract single fragment activity, intended to be used as the base class.
 *
 */
public abstract class SingleFragmentActivity extends SDKBaseActivity
{
    /**
     * Read by setupActionBar with a default of true, so only an explicit false hides the up arrow.
     */
    public static final String EXTRA_BACK_BUTTON_ENABLED = "isBackButtonEnabled";

    /**
     * Called from onCreate on first creation, when there is no saved state.
     */
    protected abstract Fragment createFragment();

    /**
     * The dialog's button only dismisses it, and the activity stays open. It may be called from a
     * task's callback after the screen's state was saved, so the dialog is added allowing state
     * loss.
     */
    protected void showErrorDialog(String errorText)
    {
        ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(errorText);
        errorDialog.setPositiveListener(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
        getSupportFragmentManager().beginTransaction().add(errorDialog, "Error").commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed()
    {
        // The hook runs before super, while the activity has not yet started finishing.
        onBackPressedHook();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_container_fragment);
        super.onCreate(savedInstanceState);

        // Without this guard a recreated activity would add a second fragment on top of the one
        // the fragment manager restores.
        if (savedInstanceState == null)
        {
            // The tag comes from getFragmentTag, which is "Default" unless a subclass overrides
            // it.
            getSupportFragmentManager().beginTransaction()
                .add(R.id.container, createFragment(), getFragmentTag())
                .commit();
        }

        // A resource flag decides the lock, so it can differ between resource configurations.
        if (getResources().getBoolean(R.bool.portrait_only))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Clearing first keeps the menu to the settings items only; SetPinOnUpgradeActivity
        // overrides this to clear the menu without inflating it.
        menu.clear();
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
        {
            // Up is treated like Back, so onBackPressedHook runs for both.
            onBackPressed();
            return true;
        }
        else if(item.getItemId() == R.id.action_settings)
        {
            Crittercism.leaveBreadcrumb("Leaving for settings page");
            startActivity(new Intent(this, CustomSettingsActivity.class));
            return true;
        }
       return super.onOptionsItemSelected(item);
    }
    /**
     * Gets the current fragment for this activity.
     * @return the current fragment for this activity.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    protected <F extends  Fragment> F getCurrentFragment()
    {
        // The cast is unchecked: the caller's type must match the hosted fragment or a
        // ClassCastException is thrown where the result is assigned. It returns null for an empty
        // container.
        return (F) getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra(EXTRA_BACK_BUTTON_ENABLED, true));
            actionBar.setDisplayShowHomeEnabled(getIntent().getBooleanExtra(EXTRA_BACK_BUTTON_ENABLED, true));
            // A transparent background lets the layout show through the action bar.
            actionBar.setBackgroundDrawable(getDrawable(android.R.color.transparent));
        }
    }

    /**
     * Does nothing by default; subclasses override it to record the back event.
     */
    protected void onBackPressedHook(){
    }

    protected String getFragmentTag()
    {
        return "Default";
    }

}
