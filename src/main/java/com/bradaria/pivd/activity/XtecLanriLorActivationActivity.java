/*
 * Runs derived-credential activation for one of two providers, chosen by a boolean intent extra:
 * it opens with an ActivationFragment, takes a user token, validates it through
 * LoginSettingsAccessor, and on success asks that fragment to fetch a certificate. When activation
 * completes it swaps in a SetPinFragment, and a non-empty PIN marks the credentials activated,
 * records the enrolled provider and opens the credentials list in a fresh task. The progressDialog
 * field is shared between onTokenEntered and the onResult and onError callbacks. Crittercism
 * breadcrumbs and user flows follow the same provider choice.
 */
package com.bradaria.pivd.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanrilor.login.Credentials;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.login.LoginSettingsAccessor;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;
import com.crittercism.app.Crittercism;
import com.bradaria.credentialsframework.certificate.CredentialsHelper;
import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.R;
import com.bradaria.pivd.fragment.ActivationFragment;
import com.bradaria.pivd.fragment.SetPinFragment;
import com.bradaria.pivd.fragment.SingleFragmentActivity;
import com.bradaria.pivd.fragment.dialog.TokenInputDialog;
import com.bradaria.pivd.task.PostActivationTask;

/**
 * Activity for showing activation status and set/change Derived Credential KeyStore PIN.
 *
 */
public class XtecLanriLorActivationActivity extends SingleFragmentActivity
    implements ActivationFragment.ActivationListener,
    SetPinFragment.SetPinListener,
    TokenInputDialog.TokenInputListener,
    SdkContextOperations.ResultCallback
{

    private static final String LOG_TAG = "XtecAWActivationActivity";

    /**
     * Created only in onTokenEntered, and onResult and onError dereference it, so they rely on a
     * token having been submitted first.
     */
    private ProgressDialog progressDialog;
    /**
     * Read by getProviderType and copied into the ActivationFragment's arguments; when absent it
     * counts as false, which gives provider type 4.
     */
    public static final String EXTRA_IS_LANRILOR = "is_lanrilor";

    /**
     * Flow names for Crittercism; getProviderType picks one of the two, 5 for the second and
     * anything else for this one.
     */
    public static final String EVENT_CREDENTIAL_XTEC =
        "Activate_Credential_Xtec";

    public static final String EVENT_CREDENTIAL_WORKSPACE_ONE =
        "Activate_Credential_BradaRia";

    // 5 for the WS1 UEM provider, 4 for XTec
    private int getProviderType() {
        // Reads the extra on every call rather than caching it. For example, a launch with the
        // extra set to true yields 5 everywhere it is checked.
        return getIntent().getBooleanExtra(XtecLanriLorActivationActivity.EXTRA_IS_LANRILOR, false)
            ? 5 : 4 ;
    }
    @Override
    public void onError(LanriLorSDKException e)
    {
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // The error dialog only dismisses itself, so the activity stays open and the user can
        // enter another token.
        showErrorDialog(getString(R.string.ws1_token_invalid));
        Crittercism.leaveBreadcrumb(getProviderType()
            == 5 ? EVENT_CREDENTIAL_WORKSPACE_ONE
            : EVENT_CREDENTIAL_XTEC + " - " + "invalid token received");
        // Marks the provider's flow as failed; endUserFlow in onPinEntered is the success
        // counterpart.
        Crittercism.failUserFlow(getProviderType()
            != 5 ? EVENT_CREDENTIAL_XTEC
            : EVENT_CREDENTIAL_WORKSPACE_ONE);
        LanriLorLog.error(LOG_TAG, "WS1 token validation failed.");
    }

    @Override
    public void onActivationComplete()
    {
        LanriLorLog.info(LOG_TAG, "Credential activation success.");
        // Replace rather than add, so the container then holds only the PIN fragment.
        SetPinFragment setPinFragment = SetPinFragment.newInstance(getProviderType(), false, null);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, setPinFragment).commit();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the action bar exists; the up arrow shows unless the
        // launching intent turns it off.
        setupActionBar();
    }

    @Override
    public void onResult(int requestCode, Object result)
    {
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        LanriLorLog.info("XtecAWActivationActivity", "WS1 token validation successful.");
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The container is expected to still hold the ActivationFragment, which holds until
        // onActivationComplete replaces it; the null check covers an empty container.
        ActivationFragment activationFragment = (ActivationFragment) fragmentManager.findFragmentById(R.id.container);
        if (activationFragment != null)
        {
            activationFragment.fetchCertificate();
        }
    }

    @Override
    protected Fragment createFragment()
    {
        Fragment activationFragment = ActivationFragment.newInstance();
        Bundle bundle = new Bundle(1);
        // A one-entry bundle that passes the provider flag on to the fragment.
        bundle.putBoolean(EXTRA_IS_LANRILOR, getIntent().getBooleanExtra(EXTRA_IS_LANRILOR, false));
        activationFragment.setArguments(bundle);
        return activationFragment;
    }

    @Override
    public void onPinEntered(char[] pin)
    {
        // An empty PIN clears the derived credentials and neither activates nor leaves the screen.
        if(ArrayUtils.isEmptyChars(pin))
        {
            CredentialsHelper.clearDerivedCredentials();
        }
        else
        {
            LanriLorLog.info(LOG_TAG, "KeyStore pin created successfully.");
            CredentialsHelper.syncThumbprints();
            CredentialsHelper.setDcActivated(true);

            PostActivationTask.run((getApplicationContext()));

            Crittercism.endUserFlow(getProviderType()
                == 5 ? EVENT_CREDENTIAL_WORKSPACE_ONE
                : EVENT_CREDENTIAL_XTEC);
            // Stores 4 or 5; SetPinOnUpgradeActivity later reads this value through
            // getProviderEnrolled to choose its fragment arguments.
            AppUtil.getInstance(this).setProviderEnrolled(getProviderType());
            LanriLorLog.info(LOG_TAG, ((getProviderType()
                == 5) ? "WS1 UEM"
                : "XTec") + " provider configured successfully.");
            Intent intent = new Intent(this, CredentialsListActivity.class);

            // For a PDF launch type, compared without case, the share is passed on as ACTION_SEND
            // with the same extras, data and type.
            if ("application/pdf".equalsIgnoreCase(getIntent().getType()))
            {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtras(getIntent());
                intent.setDataAndType(getIntent().getData(), "application/pdf");
            }
            // These flags clear the task, so Back from the credentials list cannot return to
            // activation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Set only on this activation path, not on the upgrade path.
            intent.putExtra("send_credentials", true);
            startActivity(intent);
        }
    }

    /**
     * The base class calls this before its default back handling, so leaving is recorded as a
     * failed flow.
     */
    @Override
    protected void onBackPressedHook(){
        //Report the event loss
        Crittercism.leaveBreadcrumb(getProviderType()
            == 5 ? EVENT_CREDENTIAL_WORKSPACE_ONE
            :  EVENT_CREDENTIAL_XTEC + " - " + "back to provider list");
        Crittercism.failUserFlow(getProviderType()
            != 5 ? EVENT_CREDENTIAL_XTEC
            : EVENT_CREDENTIAL_WORKSPACE_ONE);
    }

    @Override
    public void onTokenEntered(char[] token)
    {
        // Returns before a progress dialog is created, so no login chain starts for an empty
        // token.
        if (ArrayUtils.isEmptyChars(token))
        {
            showErrorDialog(getString(R.string.ws1_token_invalid));
            LanriLorLog.error(LOG_TAG, "User entered token is empty.");
            Crittercism.leaveBreadcrumb(getProviderType()
                == 5 ?
                EVENT_CREDENTIAL_WORKSPACE_ONE
                : EVENT_CREDENTIAL_XTEC + " - " + "empty token received");
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.cert_manual_import));
        progressDialog.setMessage(getString(R.string.ws1_token_validating));
        progressDialog.show();
        SdkContextOperations.ConsoleConfig consoleConfig = new SdkContextOperations.ConsoleConfig(
            new Credentials("", token), 3);
        // The outcome is handled in onResult or onError, and each one dismisses the progress
        // dialog.
        new LoginSettingsAccessor(this).startLoginChain(consoleConfig);
    }
}
