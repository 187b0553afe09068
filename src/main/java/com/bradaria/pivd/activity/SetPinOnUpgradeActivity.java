package com.bradaria.pivd.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanrilor.util.ArrayUtils;
import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.R;
import com.bradaria.pivd.auth.dialog.ErrorDialogFragment;
import com.bradaria.pivd.fragment.SetPinFragment;
import com.bradaria.pivd.fragment.SingleFragmentActivity;

/**
 * Activity to set the Pin on existing devices after an upgrade.
 *
 */
public class SetPinOnUpgradeActivity extends SingleFragmentActivity implements SetPinFragment.SetPinListener
{

    /**
     * Returning true with a cleared menu means the settings menu from SingleFragmentActivity is
     * never shown on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.clear();
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set here rather than in createFragment, which runs only on first creation, so a
        // recreated screen gets the same title.
        if (AppUtil.getInstance(this).getProviderEnrolled() == 1)
        {
            getSupportActionBar().setTitle(R.string.change_keystore_pin);
        }
    }

    @Override
    protected Fragment createFragment()
    {
        Fragment fragment;
        int providerType = AppUtil.getInstance(this).getProviderEnrolled();
        // Only provider type 1 passes true (onCreate also retitles the action bar for it). Every
        // other stored provider type passes false and keeps the default title.
        if (providerType == 1)
        {
            fragment =  SetPinFragment.newInstance(providerType, true, null);
        }
        else
        {
            fragment =  SetPinFragment.newInstance(providerType, false, null);
        }
        return fragment;
    }

    /**
     * Opens the credentials list once a Pin was entered, or shows an error if it is empty.
     *
     * @param pin Pin selected by the user.
     */
    @Override
    public void onPinEntered(char[] pin)
    {
        if (ArrayUtils.isEmptyChars(pin))
        {
            ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(getString(R.string.pdf_signing_set_pin));
            errorDialog.setPositiveListener((dialog, which) -> onErrorDismissed(dialog, which));
            errorDialog.show(getSupportFragmentManager(), "Error");
        }
        else
        {
            Intent intent = new Intent(this, CredentialsListActivity.class);

            // When the launching intent carried a PDF, its extras, data and type are carried over
            // to the credentials list as ACTION_SEND.
            if ("application/pdf".equalsIgnoreCase(getIntent().getType()))
            {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtras(getIntent());
                intent.setDataAndType(getIntent().getData(), "application/pdf");
            }
            // NEW_TASK with CLEAR_TASK replaces the whole task, so back cannot return to this PIN
            // screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Dismissing the empty-PIN error closes the activity instead of letting the user retry.
     */
    private void onErrorDismissed(DialogInterface dialog, int which)
    {
        finish();
    }

}
