/*
 * Carries out the two account actions for the account settings screen and reports back through
 * AccountSettingsView. deleteAccount shows the progress UI and starts an unenroll wipe whose
 * callbacks only log. refreshConfig reconfigures the SDK through the application object, which
 * must implement SdkSettingsPolicy. It then fetches compliance settings and ends with a success or
 * failure message.
 */
package com.lanrilor.login.ui.settings.account;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanrilor.core.R;
import com.lanrilor.core.compliance.ComplianceSettingsHelper;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.login.UnEnrollHandler;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.util.LanriLorLog;

import kotlin.Unit;

import org.koin.java.KoinJavaComponent;

class AccountSettingsPresenter
{

    private final AccountSettingsView view;
    private static final String TAG = "SettingsFragmentPresent";

    /**
     * Both dependencies are looked up from Koin when the presenter is built, which happens as the
     * fragment object is constructed, so Koin has to be started by then.
     */
    private SdkContextOperations sdkContext = KoinJavaComponent.get(SdkContextOperations.class);
    private ComplianceSettingsHelper complianceManager = KoinJavaComponent.get(ComplianceSettingsHelper.class);

    AccountSettingsPresenter( @NonNull AccountSettingsView view )
    {
        this.view = view;
    }

    void deleteAccount()
    {
        view.showProgress();
        LanriLorLog.warn(TAG,"deleting user account and clear app data");
        // Success and failure of the wipe are only logged here, and nothing is passed back to the
        // view.
        new UnEnrollHandler(view.getContext().getApplicationContext(), new SDKDataModelImpl(),
                new SdkContextOperations.ResultCallback()
                {
                    @Override
                    public void onError( LanriLorSDKException e )
                    {
                        LanriLorLog.info("SDKClearApp", "failed in account delete");
                    }

                    @Override
                    public void onResult( int resultCode, Object resultObject )
                    {
                        LanriLorLog.info("SDKClearApp", "successfully account deleted");
                    }

                },ClearReasonCode.USER_DELETE_ACCOUNT_AND_SERVICE).wipe();

    }


    void refreshConfig()
    {
        Context applicationContext = view.getContext().getApplicationContext();
        // Without this interface the SDK can't be reconfigured, so the user gets the failure
        // message straight away and nothing else runs.
        if (!(applicationContext instanceof SdkContextOperations.SdkSettingsPolicy))
        {
            LanriLorLog.warn(TAG,"your application class need to implement the ConfigSetting to have this functionality");
            view.showMessage(R.string.awsdk_update_failed);
            return;
        }

        sdkContext.configureSdk(0, true, (SdkContextOperations.SdkSettingsPolicy) applicationContext, new SdkContextOperations.ResultCallback()
        {
            @Override
            public void onError( LanriLorSDKException lanriLorSDKException )
            {
                view.showMessage(R.string.awsdk_update_failed);
            }

            @Override
            public void onResult( int operationId, Object result )
            {
                // A successful configure is not reported yet; the message waits until the
                // compliance settings fetch finishes.
                complianceManager.fetchComplianceSettingsAndExecute(this::handleResult);
            }

                private Unit handleResult(final Boolean success)
                {
                    // A false result is handed to onError, so both failure routes show the same
                    // update-failed message.
                    if (success) {
                        view.showMessage(R.string.awsdk_update_successful);
                    } else {
                        onError(null);
                    }
                    return null;
                }
            });

    }
}
