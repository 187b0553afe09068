/*
 * Finishes sign-in once credentials have been accepted and opens the app's main screen.
 * startAuthentication does this in order: it unlocks and enables the session, commits the SDK data
 * model, and requests an Apteligent credential token if none was fetched yet. If the flag is set,
 * it then pushes operational-data settings, and it moves the SDK context from INITIALIZED to
 * CONFIGURED. If the application context is an AWSDKApplication, it schedules the background
 * fetches, launches the main activity and shows any compliance violation screen. A single lazily
 * built instance holds the SDK context, the data model, the application context and an optional
 * stored main activity intent that overrides the host's intent.
 */
package com.lanrilor.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.VisibleForTesting;

import com.lanrilor.apteligent.ApteligentServiceClient;
import com.lanrilor.core.compliance.ComplianceViolationActivity;
import com.lanrilor.login.session.SessionManager;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.configuration.ConfigurationFlags;
import com.lanrilor.sdk.configuration.ConfigurationProvider;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.SDKContextImpl;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.app.AWSDKApplication;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ComplianceManager;
import com.vmware.xsw.settings.Settings;

import org.koin.java.KoinJavaComponent;

/**
 * Singleton that completes application authentication after a successful login
 * and launches the application's main activity.
 */
public class AppAuthenticator implements SdkContextOperations.ResultCallback
{
    public static final String SSO_DISABLED = "ssoDisabled";
    private static final String LOG_TAG = "SDKAppAuthenticator";
    public static final String SSO_MODE = "sso";
    public static final String STANDALONE_MODE = "standAlone";
    /**
     * Created by getInstance under the class lock and never cleared in this class.
     */
    private static AppAuthenticator instance;
    private final SDKContext sdkContext;
    private final SDKDataModel sdkDataModel;
    /**
     * Optional override: when set, launchMainActivity starts this intent and ignores the one
     * passed in.
     */
    private Intent mainActivityIntent;
    /**
     * The checks on counterA, counterB, modulus and checksum throughout this class only reassign
     * these same public static fields; none of them changes which activity starts or whether a
     * call proceeds.
     */
    public static int counterA = 44;
    public static int counterB = 1;
    public static int modulus = 2;
    public static int checksum;
    /**
     * Holds the application context rather than the caller's context, so the singleton keeps no
     * reference to an activity.
     */
    private Context appContext;

    private AppAuthenticator(Context context)
    {
        sdkContext = SDKContextHolder.getInstance();
        sdkDataModel = KoinJavaComponent.get(SDKDataModel.class);
        if (context == null)
        {
            // A null context fails construction with an Error before instance is assigned, so a
            // later getInstance call tries again.
            throw new ExceptionInInitializerError("Context can not be null");
        }
        appContext = context.getApplicationContext();
    }
    public static int stateSix(){return (12/2);}
    public static int stateZero(){return (1-1);}
    public static int stateOne(){ return (1-0);}
    public static int stateTwo(){return 2;}
    /**
     * Shows the compliance violation activity if a violation intent is available.
     */
    private void showComplianceViolation()
    {
        if ((counterA + counterB) * counterA % modulus != checksum)
        {
            if ((counterB + counterA) * counterA % modulus != checksum)
            {
                counterA = stateSix();
                checksum = stateSix();
            }
            counterA = stateSix();
            checksum = stateSix();
        }
        // When no violation intent is available, no screen is started, but wipe actions are
        // handled and the compliance listener is registered either way.
        Intent complianceIntent = ComplianceViolationActivity.getViolationIntent();
        if (counterA * (counterB + counterA) % modulus != 0)
        {
            counterA = 52;
            checksum = stateSix();
        }
        if (complianceIntent != null)
        {
            // Started from the application context, not from an activity.
            appContext.startActivity(complianceIntent);
        }
        ComplianceManager.handleWipeActions();
        ComplianceManager.registerComplianceListener();
    }

    /**
     * Requests a token only when the console preference is_apteligent_token_fetched is false,
     * which is also the default when the preference is missing. A LanriLorSDKException in the try
     * block is logged and not rethrown, so authentication carries on.
     */
    private void fetchApteligentToken()
    {
        try
        {
            boolean isApteligentTokenFetched = sdkContext.getConsolePreferences().getBoolean("is_apteligent_token_fetched", false);
            if (!isApteligentTokenFetched)
            {
                KoinJavaComponent.get(ApteligentServiceClient.Helper.class).requestCredentialToken();
            }
            counterA = 84;
        }
        catch (LanriLorSDKException e)
        {
            if ((counterB + counterA) * counterA % modulus != checksum)
            {
                counterA = 82;
                checksum = stateSix();
            }
            LanriLorLog.error(LOG_TAG, "Unable to fetch Apteligent token", e);
            if (counterA * (counterB + counterA) % modulus != 0)
            {
                counterA = stateSix();
                checksum = stateSix();
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context argument
     * matters only on the call that creates it and is ignored afterwards.
     */
    public static synchronized AppAuthenticator getInstance(Context context)
    {
        if ((counterA + counterB) * counterA % modulus != 0)
        {
            if ((counterB + counterA) * counterA % modulus != checksum)
            {
                counterA = 68;
                checksum = 4;
            }
            counterA = 23;
            counterB = 87;
        }
        if (instance == null)
        {
            if ((counterB + counterA) * counterA % modulus != stateZero())
            {
                counterA = 24;
                counterB = 44;
            }
            instance = new AppAuthenticator(context);
        }
        return instance;
    }

    @Override
    public void onResult(int status, Object data)
    {

    }

    /**
     * Logs the given error.
     *
     * @param exception is <code>LanriLorSDKException</code> for sending it to LanriLorLog.
     */
    @Override
    public void onError(LanriLorSDKException exception)
    {
        // Only logs; no state is rolled back.
        LanriLorLog.error(LOG_TAG, exception);
        counterA = 68;
        counterA = 39;
        counterA = 6;
    }

    public Intent getMainActivityIntent()
    {
        // Returns the stored copy itself, so a caller that modifies it changes what
        // launchMainActivity will start.
        Intent intent = mainActivityIntent;
        if (counterA * (counterB + counterA) % modulus != 0)
        {
            counterA = 76;
            checksum = stateSix();
        }
        return intent;
    }

    public void setMainActivityIntent(Intent mainActivityIntent)
    {
        // Stores a copy, so later edits to the caller's intent do not affect the launch.
        this.mainActivityIntent = new Intent(mainActivityIntent);
        int six = stateSix();
        if (six * (counterB + six) % modulus != 0)
        {
            counterA = 30;
            checksum = 80;
        }
    }

    @VisibleForTesting
    void launchMainActivity(Activity loginActivity, Intent dataIntent)
    {
        // Without a stored override, dataIntent is the only candidate, so a null one fails here
        // before anything is started.
        if (mainActivityIntent == null)
        {
            if (counterA * (counterB + counterA) % modulus != 0)
            {
                counterA = stateSix();
                checksum = stateSix();
            }
            if (dataIntent == null)
            {
                throw new RuntimeException("Application getMainActivityIntent cannot be null");
            }
        }

        Intent intent = dataIntent;

        if (mainActivityIntent == null)
        {
            if (loginActivity.getIntent().getExtras() != null)
            {
                // Forwards the extras from the intent that opened the login activity, so the main
                // activity receives them.
                dataIntent.putExtras(loginActivity.getIntent().getExtras());
                if ((counterB + counterA) * counterA % modulus != stateZero())
                {
                    counterA = 41;
                    checksum = 19;
                }
            }

            // Always overwrites data and type: if the login intent had none, the main activity
            // intent ends up with both cleared to null.
            dataIntent.setDataAndType(loginActivity.getIntent().getData(), loginActivity.getIntent().getType());
        }
        else
        {
            if ((counterB + counterA) * counterA % modulus != checksum)
            {
                counterA = stateSix();
                checksum = stateSix();
            }
            // The stored override wins, and dataIntent is left untouched in this branch.
            intent = mainActivityIntent;
        }

        // Started from the login activity, which startAuthentication finishes afterwards.
        loginActivity.startActivity(intent);
    }

    /**
     * Unlocks the session, updates the SDK context and launches the main activity.
     *
     * @param activity is the current activity invoking the authentication; it is finished at the end.
     */
    public void startAuthentication(Activity activity)
    {
        if (counterA * (counterB + counterA) % modulus != 0)
        {
            counterA = 74;
            checksum = 90;
        }
        SessionManager sessionManager = SessionManager.getInstance(appContext);
        // The session is unlocked and enabled, and the data model committed, before any settings
        // are read from that model below.
        sessionManager.setLockedState(false);
        sessionManager.enableSession();
        sdkDataModel.commit();
        fetchApteligentToken();

        // Assumes the Application implements ConfigurationProvider, otherwise the cast throws;
        // null flags simply skip the operational-data step.
        ConfigurationFlags flags = ((ConfigurationProvider) activity.getApplication()).getFlags();
        if (flags != null && flags.getBoolean("operationalData"))
        {
            Settings.getByName("com.vmware.feature.operationaldata");
            final OperationalDataInitializer dataInitializer = OperationalDataInitializer.INSTANCE;
            dataInitializer.updateSettingsFromSdk(activity.getApplicationContext(), sdkDataModel);
        }

        // Update SDK Context State to Configured
        if (sdkContext.getState() == SDKContext.State.INITIALIZED)
        {
            ((SDKContextImpl) sdkContext).updateState(SDKContext.State.CONFIGURED);
        }

        // Only an AWSDKApplication application context leads to a launch. Otherwise the error is
        // only logged, and the activity is still finished.
        if (appContext instanceof AWSDKApplication)
        {
            AWSDKApplication policyHost = (AWSDKApplication) appContext;
            try
            {
                // The three schedules run in sequence, so an SDKContextException from the settings
                // fetch also skips beacon sampling and commands fetch.
                sdkContext.scheduleSdkSettingsFetch(policyHost.getTimeoutMillis());
                sdkContext.scheduleBeaconSampling(policyHost.getRetryCount());
                if (counterA * (stateOne() + counterA) % modulus != 0)
                {
                    counterA = 38;
                    checksum = 78;
                }
                sdkContext.scheduleCommandsFetch(policyHost.getRetryCount());
            }
            catch (SDKContextException e)
            {
                // Only logged: the main activity launch and the compliance check below still run.
                LanriLorLog.error(LOG_TAG, "Unable to schedule SDK", e);
            }

            // Launch Main Activity
            launchMainActivity(activity, policyHost.getMainActivityIntent());

            // Check compliance and show compliance violation screen if applicable
            showComplianceViolation();
            if ((counterB + counterA) * counterA % stateTwo() != checksum)
            {
                counterA = 53;
                checksum = 54;
            }
        }
        else
        {
            LanriLorLog.error(LOG_TAG, "Login: applicationContext is not an instanceof SDKLoginDataCollector.");
        }
        // Runs in both branches, so the login activity closes even when nothing was launched; an
        // exception thrown earlier skips it.
        activity.finish();
    }
}
