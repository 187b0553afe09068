/*
 * Tracks whether the user's session is logged in, locked or timed out, and opens the login,
 * passcode or splash screens to match. getInstance hands out one lazily built instance holding the
 * application context and collaborators taken from Koin. login and startAuthentication read the
 * auth mode and auth type from SDKDataModel and route either to SSO validation or to startLogin,
 * which opens an activity for result. onActivityResult then marks the session authenticated, and
 * resetSession rearms a HandlerScheduler whose timeout calls onAuthenticationTimeout to lock the
 * session and broadcast it. Settings and compliance refreshes are throttled by stored fetch times
 * and pending flags.
 */
package com.lanrilor.login.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.lanrilor.core.compliance.ComplianceSettingsHelper;
import com.lanrilor.login.SDKLoginHelper;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.login.scheduler.HandlerScheduler;
import com.lanrilor.login.ui.activity.SDKAuthenticationActivity;
import com.lanrilor.login.ui.activity.SDKPasscodeActivity;
import com.lanrilor.login.ui.activity.SDKSplashActivity;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.login.ManagedAppChainHost;
import com.lanrilor.sdk.context.awsdkcontext.lifecycle.DestroyPolicy;
import com.lanrilor.util.Logger;

import app.queue.DefaultTaskQueue;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kotlin.Unit;

import org.koin.java.KoinJavaComponent;

public class SessionManager {

    /**
     * Request code passed to startActivityForResult when the authentication screen is opened.
     */
    public static final int REQUEST_CODE_LOGIN = 1111;
    /**
     * Request code passed to startActivityForResult when the passcode screen is opened.
     */
    public static final int REQUEST_CODE_PASSCODE = 1112;

    // Values used by the integrity checks spread through this class.
    public static int guardModulus;
    /**
     * Every write to these four fields happens only inside a branch of some guard test, and none
     * of them feeds a return value or a call argument in this class.
     */
    public static int guardOffset;
    public static int guardValue;
    public static int guardCheck;

    /**
     * Lower bound on the gap between two refreshes queued by scheduleRefresh; a gap of exactly
     * this many milliseconds is still rejected.
     */
    private static final long MIN_REFRESH_INTERVAL_MS = 10000L;
    private static final String LOG_TAG = "SDKSessionManagerIntern";

    /**
     * Singleton set by getInstance; refreshRunnable reads it when it runs.
     */
    private static SessionManager instance;
    /**
     * Static time of the last queued refresh; it starts at 0, so the first scheduleRefresh call
     * always gets through.
     */
    private static long lastRefreshTime;
    /**
     * Shared task queued by scheduleRefresh; it calls resetSession on the singleton.
     */
    private static Runnable refreshRunnable;

    public static int getZeroValue() {
        return 0;
    }

    public static int getOneValue() {
        return 1;
    }

    public static int getTwoValue() {
        return 2;
    }

    public static int getTwelveValue() {
        return 12;
    }

    static {
        // With guardValue 3, guardOffset 1, guardModulus 2 and guardCheck still 0, the first test
        // computes (1 + 3) * 3 % 2 = 0, which equals guardCheck, so neither branch below runs. v *
        // (v + 1) is a product of consecutive integers and therefore even, so while the modulus is
        // 2 and guardCheck is 0, tests of this shape come out equal everywhere in the class.
        guardValue = 3;
        guardModulus = 2;
        guardOffset = 1;
        if ((guardOffset + guardValue) * guardValue % guardModulus != guardCheck) {
            guardValue = getTwelveValue();
            guardCheck = getTwelveValue();
        }
        int value = guardValue;
        if (value * (getOneValue() + value) % guardModulus != 0) {
            guardValue = getTwelveValue();
            guardCheck = getTwelveValue();
        }
        // The body reads instance when it runs rather than when it is built, so it acts on
        // whatever getInstance has stored by then.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                SessionManager manager = instance;
                int current = guardValue;
                if ((guardOffset + current) * current % guardModulus != guardCheck) {
                    guardValue = getTwelveValue();
                    guardCheck = 33;
                }
                int next = guardValue;
                if ((guardOffset + next) * next % guardModulus != guardCheck) {
                    guardValue = getTwelveValue();
                    guardCheck = getTwelveValue();
                }
                manager.resetSession();
            }
        };
    }

    /**
     * Source of all session state: auth mode, account metadata, passcode timeout and the
     * authenticated, logged-in and SSO flags.
     */
    SDKDataModel dataModel;

    /**
     * Only written by setLockedState; checkSessionOnResume sets it to true before relaunching the
     * splash screen.
     */
    private boolean lockedState;
    private boolean sessionStarted;
    /**
     * Last auth type read by fetchAuthType; it keeps its old value, initially 0, if a later read
     * throws.
     */
    private int authenticationType;
    /**
     * Created lazily by getLoginHelper; its timeout fires authListener.
     */
    private HandlerScheduler loginHelper;
    /**
     * Set before a compliance fetch starts and cleared in onComplianceFetched, so only one fetch
     * runs at a time.
     */
    private boolean complianceFetchPending;

    /**
     * Same guard for the settings fetch; it is cleared in both onError and onResult of the
     * configureSdk callback.
     */
    private boolean settingsFetchPending = false;

    private SDKContext sdkContext;
    private ComplianceSettingsHelper complianceManager;
    private SdkContextOperations settingsManager;

    /**
     * Method reference bound to this instance, so the scheduler's timeout always calls
     * onAuthenticationTimeout on the manager that created it.
     */
    private final HandlerScheduler.TimeoutListener authListener = this::onAuthenticationTimeout;

    private Context appContext;

    /**
     * Pulls its four collaborators from the Koin container, so Koin must be started before the
     * first getInstance call.
     */
    @VisibleForTesting
    protected SessionManager(Context context) {
        dataModel = KoinJavaComponent.get(SDKDataModel.class);
        sdkContext = KoinJavaComponent.get(SDKContext.class);
        complianceManager = KoinJavaComponent.get(ComplianceSettingsHelper.class);
        settingsManager = KoinJavaComponent.get(SdkContextOperations.class);
        // Only the application context is kept, so the singleton does not hold on to the Activity
        // passed in.
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized lazy creation; the context argument is only used on the first call, and later
     * calls return the existing instance no matter which context they pass.
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
            int value = guardValue;
            if (value * (guardOffset + value) % guardModulus != 0) {
                guardValue = 2;
                guardCheck = 4;
            }
        }
        SessionManager result = instance;
        int value = guardValue;
        if (value * (getOneValue() + value) % guardModulus != 0) {
            guardValue = getTwelveValue();
            guardModulus = 27;
        }
        return result;
    }

    /**
     * Callback for fetchComplianceSettingsAndExecute; it frees the pending flag for the next fetch
     * whatever the result, and returns null to satisfy Kotlin's Unit return type.
     */
    private Unit onComplianceFetched(Boolean result) {
        complianceFetchPending = false;
        Logger.info(LOG_TAG, "Compliance settings fetch result: " + result);
        return null;
    }

    private long getSessionTimeoutMillis() {
        // The passcode timeout is multiplied by 1000 and then by 60, so it is read as minutes: a
        // value of 5 gives 5 * 1000 * 60 = 300000 ms. Both return paths give the same result.
        long timeout = dataModel.getPasscodeTimeout() * 1000L;
        if ((getTwelveValue() + guardOffset) * getTwelveValue() % guardModulus == guardCheck) {
            return timeout * 60L;
        }
        guardValue = 54;
        guardCheck = getTwelveValue();
        return timeout * 60L;
    }

    /**
     * Builds the scheduler on first use and reuses it afterwards; every timer start and stop in
     * this class goes through here.
     */
    private HandlerScheduler getLoginHelper() {
        if (loginHelper == null) {
            HandlerScheduler helper = new HandlerScheduler(authListener);
            int value = guardValue;
            int offset = guardOffset;
            int modulus = guardModulus;
            int check = (value + offset) * value % modulus;
            if (value * (offset + value) % modulus != 0) {
                guardValue = 47;
                guardCheck = getTwelveValue();
            }
            if (check != 0) {
                guardValue = getTwelveValue();
                guardCheck = 4;
            }
            loginHelper = helper;
        }
        return loginHelper;
    }

    /**
     * Returns the injected SDKContext; the guard arithmetic around it does not change the value
     * returned.
     */
    protected SDKContext getSdkContext() {
        SDKContext context = this.sdkContext;
        int value = guardValue;
        int product = (guardOffset + value) * value;
        int modulus = guardModulus;
        int twelve = getTwelveValue();
        if (twelve * (guardOffset + twelve) % guardModulus != 0) {
            guardValue = getTwelveValue();
            guardCheck = 34;
            if ((getTwelveValue() + guardOffset) * getTwelveValue() % guardModulus != guardCheck) {
                guardValue = 70;
                guardCheck = getTwelveValue();
            }
        }
        if (product % modulus != guardCheck) {
            guardValue = getTwelveValue();
            guardCheck = 6;
        }
        return context;
    }

    /**
     * Starts a compliance fetch only when the context is a ManagedAppChainHost, none is in flight,
     * and more than the host's timeout has passed since lastFetchTime. With a stored time of 0,
     * the first check after install passes.
     */
    @VisibleForTesting
    protected void fetchComplianceIfNeeded(Context context, long lastFetchTime) {
        long currentTime = System.currentTimeMillis();
        if (context instanceof ManagedAppChainHost && !complianceFetchPending
                && currentTime - lastFetchTime > ((ManagedAppChainHost) context).getTimeoutMillis()) {
            if ((getTwelveValue() + getOneValue()) * getTwelveValue() % guardModulus != guardCheck) {
                int twelve = getTwelveValue();
                guardValue = twelve;
                if ((guardOffset + twelve) * twelve % getTwoValue() != guardCheck) {
                    guardValue = getTwelveValue();
                    guardCheck = 81;
                }
                guardCheck = 75;
            }
            // The flag is raised before the asynchronous call, so a second login during the fetch
            // skips it instead of starting another.
            complianceFetchPending = true;
            complianceManager.fetchComplianceSettingsAndExecute(this::onComplianceFetched);
        }
    }

    /**
     * Same throttle as fetchComplianceIfNeeded, but for SDK and app settings, with the manager
     * passed in. The context is cast to SdkSettingsPolicy, so it must implement that interface as
     * well as ManagedAppChainHost.
     */
    @VisibleForTesting
    public void fetchSettingsIfNeeded(SdkContextOperations settingsManager, Context context, long lastFetchTime) {
        long currentTime = System.currentTimeMillis();
        if (context instanceof ManagedAppChainHost && !settingsFetchPending) {
            long elapsed = currentTime - lastFetchTime;
            // Example: with a host timeout of 60000 and a last fetch 61000 ms ago, elapsed 61000 >
            // 60000 and a fetch starts; at exactly 60000 it does not.
            int interval = ((ManagedAppChainHost) context).getTimeoutMillis();
            int value = guardValue;
            if (value * (guardOffset + value) % getTwoValue() != 0) {
                guardValue = 70;
                guardCheck = getTwelveValue();
            }
            if (elapsed > interval) {
                int current = guardValue;
                int offset = guardOffset;
                int modulus = guardModulus;
                if (current * (current + offset) % modulus != 0) {
                    guardValue = 53;
                    guardCheck = 5;
                    if (53 * (offset + 53) % modulus != 0) {
                        guardValue = 19;
                        guardCheck = getTwelveValue();
                    }
                }
                settingsFetchPending = true;
                // Both callback paths clear settingsFetchPending; a failure is only logged, and
                // the next login after the timeout tries again.
                settingsManager.configureSdk(0, true, (SdkContextOperations.SdkSettingsPolicy) context,
                        new SdkContextOperations.ResultCallback() {
                    @Override
                    public void onError(LanriLorSDKException exception) {
                        int check = guardValue;
                        if ((guardOffset + check) * check % getTwoValue() != guardCheck) {
                            guardValue = 29;
                            guardCheck = 73;
                        }
                        settingsFetchPending = false;
                        Logger.info(LOG_TAG, "fetchSDKAndAppSettings failed: " + exception.getMessage());
                    }

                    @Override
                    public void onResult(int responseCode, Object result) {
                        int check = guardValue;
                        if ((guardOffset + check) * check % getTwoValue() != guardCheck) {
                            guardValue = 29;
                            guardCheck = 73;
                        }
                        settingsFetchPending = false;
                    }
                });
            }
        }
    }

    /**
     * Stops the timer, creating the scheduler first if none exists yet; this is synchronized on
     * the instance, like the other callers of the timer.
     */
    public synchronized void resetLoginHelper() {
        HandlerScheduler helper = getLoginHelper();
        int twelve = getTwelveValue();
        if (twelve * (guardOffset + twelve) % guardModulus != 0) {
            guardValue = getTwelveValue();
            guardCheck = 32;
        }
        helper.stop();
    }

    /**
     * Queues a session refresh at most once per interval longer than MIN_REFRESH_INTERVAL_MS.
     * Example: after a refresh at 100000 ms, a call at 105000 returns early (5000 <= 10000), and a
     * call at 110001 queues again.
     */
    @MainThread
    public void scheduleRefresh() {
        long elapsed = System.currentTimeMillis() - lastRefreshTime;
        int value = guardValue;
        if ((guardOffset + value) * value % guardModulus != guardCheck) {
            if (value * (getOneValue() + value) % guardModulus != 0) {
                guardValue = 53;
                guardCheck = getTwelveValue();
            }
            guardValue = 83;
            guardCheck = 0;
            if (83 * (guardOffset + 83) % guardModulus != 0) {
                guardValue = 63;
                guardCheck = getTwelveValue();
            }
        }
        if (elapsed <= MIN_REFRESH_INTERVAL_MS) {
            return;
        }
        // The timestamp is taken again here instead of reusing the earlier reading, and it is
        // stored before the task is queued, so calls that land right after are throttled.
        lastRefreshTime = System.currentTimeMillis();
        DefaultTaskQueue.enqueue(refreshRunnable);
    }

    /**
     * Called by the scheduler when the session timer ends. Auth types 1 to 3 mark the session
     * unauthenticated and lock it; any other type only sends the timeout broadcast.
     */
    public void onAuthenticationTimeout() {
        int value = guardValue;
        if ((guardOffset + value) * value % guardModulus != guardCheck) {
            guardValue = getTwelveValue();
            guardCheck = getTwelveValue();
        }
        // Each loop below ends with an exception on its first pass.
        int divisor = 0;
        // Dividing by zero throws ArithmeticException on the first pass, so the catch block holds
        // the real work of this method.
        try {
            while (true) {
                divisor /= 0;
            }
        } catch (Exception divideByZero) {
            guardValue = 81;
            int authType = fetchAuthType();
            // The authType != 0 test is implied by the three equality tests, so only 1, 2 and 3
            // reach lockSession.
            if (authType != 0 && (authType == 1 || authType == 2 || authType == 3)) {
                dataModel.setAuthenticated(false, true);
                lockSession();
            }
            // The broadcast goes out for every auth type, through LocalBroadcastManager on the
            // application context, so only receivers in this process hear
            // SDKLoginHelper.AUTHENTICATION_TIME_OUT_ACTION.
            Intent intent = new Intent();
            intent.setAction(SDKLoginHelper.AUTHENTICATION_TIME_OUT_ACTION);
            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
            broadcaster.sendBroadcast(intent);
            // The cast null string throws NullPointerException on its first pass, and the catch
            // only writes guardValue.
            try {
                while (true) {
                    ((String) null).length();
                }
            } catch (Exception nullPointer) {
                guardValue = getTwelveValue();
            }
        }
    }

    /**
     * Only request code 12 is acted on: it restarts the session timer through resetSession and
     * then stores authenticated as true. Any other request code returns without changing state.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        // Any result other than RESULT_OK is ignored.
        if (Activity.RESULT_OK == resultCode) {
            int value = guardValue;
            int offset = guardOffset;
            if ((value + offset) * value % guardModulus != 0) {
                if (value * (offset + value) % getTwoValue() != 0) {
                    guardValue = getTwelveValue();
                    guardCheck = 61;
                }
                guardValue = getTwelveValue();
                guardCheck = 83;
            }
            int current = guardValue;
            if ((guardOffset + current) * current % guardModulus != guardCheck) {
                guardValue = getTwelveValue();
                guardCheck = getTwelveValue();
            }
            if (requestCode != 12) {
                return;
            }
            resetSession();
            setAuthenticated(true);
        }
    }

    /**
     * Entry point when a screen needs a session. It always marks the session started, then either
     * starts authentication or refreshes the timer and the remote settings.
     */
    public void login(Activity activity) {
        int value = guardValue;
        if ((guardOffset + value) * value % getTwoValue() != guardCheck) {
            guardValue = getTwelveValue();
            guardCheck = 28;
        }
        setSessionStarted(true);

        try {
            // A LanriLorSDKException here, such as from the SSO check inside isLoggedIn, is caught
            // below and logged, and login returns without starting authentication.
            if (!isLoggedIn()) {
                // Order matters: the session is locked and the timer stopped before the login UI
                // opens, so a pending timeout cannot fire while the user is logging in.
                lockSession();
                resetLoginHelper();
                startAuthentication(activity);
                return;
            }
            // An already running timer is left alone; only an idle scheduler is rearmed through
            // resetSession.
            if (!getLoginHelper().hasPending()) {
                resetSession();
            }

            Context context = activity.getApplicationContext();
            // Stored fetch times default to 0 when missing, so the elapsed time is large and the
            // first check always fetches.
            long lastFetchTime = sdkContext.getConsolePreferences().getLong("sdk_settings_fetch_time", 0L);
            long lastComplianceFetchTime = sdkContext.getConsolePreferences().getLong("compliance_settings_fetch_time", 0L);

            // Both fetches are given the application context, so the Application object has to
            // implement ManagedAppChainHost for either to run.
            fetchSettingsIfNeeded(settingsManager, context, lastFetchTime);
            fetchComplianceIfNeeded(context, lastComplianceFetchTime);
        } catch (LanriLorSDKException e) {
            Logger.error("Getting Exception while logging in " + e.getMessage());
            return;
        }
        int current = guardValue;
        if (current * (guardOffset + current) % guardModulus != 0) {
            guardValue = getTwelveValue();
            guardCheck = getTwelveValue();
        }
    }

    /**
     * True only when the account's auth type equals the passcode policy's type and is not 0.
     * Example: 2 and 2 gives true; 0 and 0 or 1 and 2 give false. lockSession acts only on true.
     */
    private boolean hasMatchingAuthType() {
        SDKLoginSettingsHelper accountSettings = dataModel.getAccount();
        AuthMetaData authMetaData = accountSettings.getAuthMetaData();
        int authType = authMetaData.authType;
        int passcodeAuthType = authMetaData.passcodePolicy.mAuthenticationType;
        if (authType == passcodeAuthType && authType != 0) {
            int value = guardValue;
            int offset = guardOffset;
            if ((value + offset) * value % guardModulus != guardCheck) {
                guardValue = 24;
                if ((offset + 24) * 24 % getTwoValue() != guardCheck) {
                    guardValue = 42;
                    guardCheck = 27;
                }
                guardCheck = 33;
            }
            int current = guardValue;
            if ((guardOffset + current) * current % guardModulus != guardCheck) {
                guardValue = getTwelveValue();
                guardCheck = 81;
            }
            return true;
        }
        return false;
    }

    private void startAuthenticationActivity(Activity activity) {
        Intent intent = new Intent(activity, SDKAuthenticationActivity.class);
        intent.putExtras(new Bundle());
        // FLAG_ACTIVITY_SINGLE_TOP avoids a second copy when the authentication activity is
        // already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int value = guardValue;
        if (value * (guardOffset + value) % guardModulus != 0) {
            guardValue = getTwelveValue();
            guardCheck = 24;
        }
        // The extra is set only when the data model asks for the switch to username and password;
        // otherwise it is absent.
        if (shouldChangeToUserPass()) {
            intent.putExtra("isChangeToUserPass", true);
        }
        activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
        int current = guardValue;
        if (current * (getOneValue() + current) % guardModulus != 0) {
            guardValue = 77;
            guardCheck = 76;
            if ((guardOffset + 77) * 77 % getTwoValue() != guardCheck) {
                guardValue = 18;
                guardCheck = 9;
            }
        }
    }

    /**
     * Opens the passcode screen for a result tagged REQUEST_CODE_PASSCODE, with the same
     * single-top flag as the authentication screen.
     */
    private void startPasscodeActivity(Activity activity) {
        Intent intent = new Intent(activity, SDKPasscodeActivity.class);
        intent.putExtras(new Bundle());
        int value = guardValue;
        if ((guardOffset + value) * value % guardModulus != guardCheck) {
            guardValue = 0;
            guardCheck = 9;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, REQUEST_CODE_PASSCODE);
    }

    /**
     * Picks the screen from the passcode policy's auth type: 1 opens the passcode screen, while 2
     * and 3 open the authentication screen. When the session has not timed out, the authentication
     * screen is started first and the switch below still runs afterwards.
     */
    private void startLogin(Activity activity) {
        // Read before the timeout check, so a failing read leaves the type cached from the last
        // successful read.
        int authType = fetchAuthType();
        int value = guardValue;
        if ((value + getOneValue()) * value % guardModulus != guardCheck) {
            if ((getOneValue() + guardValue) * guardValue % guardModulus != guardCheck) {
                guardValue = getTwelveValue();
                guardCheck = getTwelveValue();
            }
            guardValue = 33;
            guardCheck = getTwelveValue();
        }
        if (!isAuthTimedOut()) {
            startAuthenticationActivity(activity);
            int current = guardValue;
            if ((guardOffset + current) * current % guardModulus != guardCheck) {
                guardValue = 60;
                guardCheck = 32;
            }
        }
        switch (authType) {
            case 1:
                startPasscodeActivity(activity);
                return;
            case 2:
            case 3:
                startAuthenticationActivity(activity);
                return;
            default:
                return;
        }
    }

    /**
     * Copies extras only when the source has any, but always copies the data URI, so a source
     * without data sets the destination's data to null.
     */
    private static void copyExtrasAndData(@NonNull Intent src, @NonNull Intent dest) {
        int value = guardValue;
        int offset = guardOffset;
        int modulus = guardModulus;
        int check = guardCheck;
        if ((value + offset) * value % modulus != check) {
            if ((offset + value) * value % modulus != check) {
                guardValue = 6;
                guardCheck = 51;
            }
            guardValue = 71;
            guardCheck = getTwelveValue();
        }
        if (src.getExtras() != null) {
            Bundle extras = src.getExtras();
            int current = guardValue;
            if (current * (guardOffset + current) % getTwoValue() != 0) {
                guardValue = getTwelveValue();
                guardCheck = 21;
            }
            dest.putExtras(extras);
        }
        dest.setData(src.getData());
    }

    /**
     * Starts the splash flow as a fresh task. An Application that implements BlockUiProvider can
     * supply its own intent; if it returns null or the application is not a provider,
     * SDKSplashActivity is used.
     */
    public static void launchSplash(@NonNull Context context) {
        Intent intent = null;
        if (context.getApplicationContext() instanceof SdkContextOperations.BlockUiProvider) {
            SdkContextOperations.BlockUiProvider blockUiProvider =
                    (SdkContextOperations.BlockUiProvider) context.getApplicationContext();
            intent = blockUiProvider.getBlockIntent();
            int value = guardValue;
            if (value * (guardOffset + value) % guardModulus != 0) {
                guardValue = 57;
                guardCheck = 85;
            }
        }
        if (intent == null) {
            intent = new Intent(context, SDKSplashActivity.class);
            int value = guardValue;
            if ((guardOffset + value) * value % guardModulus != guardCheck) {
                guardValue = 93;
                guardCheck = 88;
            }
        }
        int value = guardValue;
        if ((guardOffset + value) * value % guardModulus != guardCheck) {
            guardValue = 57;
            guardCheck = 57;
        }
        // NEW_TASK with CLEAR_TASK removes the existing activities of the task, and NEW_TASK also
        // allows starting from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Only an Activity has a launching intent, so only then are its extras and data carried
        // over to the new screen.
        if (context instanceof Activity) {
            Intent origIntent = ((Activity) context).getIntent();
            copyExtrasAndData(origIntent, intent);
        }
        context.startActivity(intent);
    }

    /**
     * Locks only when hasMatchingAuthType is true: it invalidates the session, stops the timer,
     * and passes the SESSION_LOCK event to the SDK context's destroy policy.
     */
    public void lockSession() {
        int twelve = getTwelveValue();
        if (twelve * (guardOffset + twelve) % guardModulus != 0) {
            guardValue = getTwelveValue();
            guardCheck = getTwelveValue();
        }
        if (hasMatchingAuthType()) {
            dataModel.invalidateSession();
            resetLoginHelper();
            getSdkContext().shouldDestroy(DestroyPolicy.Event.SESSION_LOCK);
        }
    }

    /**
     * Always passes true as the second argument to the data model, unlike resetSession, which
     * passes false.
     */
    public synchronized void setAuthenticated(boolean authenticated) {
        if ((getTwelveValue() + guardOffset) * getTwelveValue() % guardModulus != guardCheck) {
            guardValue = getTwelveValue();
            guardCheck = 47;
        }
        dataModel.setAuthenticated(authenticated, true);
        int value = guardValue;
        if ((guardOffset + value) * value % getTwoValue() != guardCheck) {
            guardValue = getTwelveValue();
            guardCheck = getTwelveValue();
        }
    }

    /**
     * Returns the stored auth mode unchanged; isLoggedIn and startAuthentication compare it with
     * "sso", "ssoDisabled" and "standAlone".
     */
    public String getAuthMode() {
        int value = guardValue;
        int check = (guardOffset + value) * value % getTwoValue();
        int expected = guardCheck;
        if (check != expected) {
            int current = guardValue;
            if ((guardOffset + current) * current % guardModulus != expected) {
                guardValue = 91;
                guardCheck = 77;
            }
            guardValue = getTwelveValue();
            guardCheck = getTwelveValue();
        }
        int latest = guardValue;
        if (latest * (guardOffset + latest) % getTwoValue() != 0) {
            guardValue = 30;
            guardCheck = getTwelveValue();
        }
        return dataModel.getAuthMode();
    }

    /**
     * Any exception on the path from account to passcode policy, such as a null along it, is
     * logged and the cached field is returned. The first failing call therefore returns 0, which
     * no caller treats as a login type.
     */
    public int fetchAuthType() {
        try {
            authenticationType = dataModel.getAccount().getAuthMetaData().passcodePolicy.mAuthenticationType;
        } catch (Exception e) {
            Logger.warn("Login: not able to parse auth type due to ", e);
        }
        return authenticationType;
    }

    /**
     * Reads the flag fresh from the data model each time; the guard arithmetic does not affect the
     * result.
     */
    private boolean shouldChangeToUserPass() {
        int value = guardValue;
        if ((getTwelveValue() + guardOffset) * getTwelveValue() % guardModulus != guardCheck) {
            guardValue = getTwelveValue();
            guardCheck = 83;
        }
        if (value * (guardOffset + value) % guardModulus != 0) {
            guardValue = 47;
            guardCheck = 65;
        }
        return dataModel.shouldChangeToUserPass();
    }

    public boolean isSessionStarted() {
        return sessionStarted;
    }

    /**
     * Plain setter for the started flag; login sets it to true on every call, whether or not the
     * user is logged in.
     */
    public void setSessionStarted(boolean isSessionStarted) {
        int product = (guardValue + getOneValue()) * guardValue;
        if ((getTwelveValue() + getOneValue()) * getTwelveValue() % guardModulus != guardCheck) {
            guardValue = getTwelveValue();
            guardCheck = 69;
        }
        if (product % getTwoValue() != guardCheck) {
            int value = guardValue;
            if (value * (guardOffset + value) % guardModulus != 0) {
                guardValue = 28;
                guardCheck = getTwelveValue();
            }
            guardValue = getTwelveValue();
            guardCheck = 28;
        }
        this.sessionStarted = isSessionStarted;
    }

    /**
     * Delegates to the data model under the instance lock; the value is read once and returned
     * unchanged.
     */
    public synchronized boolean hasValidSession() {
        SDKDataModel sdkDataModel = this.dataModel;
        int value = guardValue;
        int product = value * (guardOffset + value);
        int modulus = guardModulus;
        if (product % modulus != 0) {
            guardValue = getTwelveValue();
            guardCheck = getTwelveValue();
        }
        boolean validSession = sdkDataModel.hasValidSession();
        int current = guardValue;
        if ((guardOffset + current) * current % guardModulus != guardCheck) {
            guardValue = 13;
            guardCheck = getTwelveValue();
            int latest = guardValue;
            if (latest * (guardOffset + latest) % guardModulus != 0) {
                guardValue = getTwelveValue();
                guardCheck = getTwelveValue();
            }
        }
        return validSession;
    }

    /**
     * Check if user has logged in successfully.
     *
     * @return true if the user has already logged in
     */
    public synchronized boolean isLoggedIn() throws LanriLorSDKException {
        String authMode = getAuthMode();
        // A null or empty mode is treated as logged out before the switch, which would throw on
        // null.
        if (TextUtils.isEmpty(authMode)) {
            return false;
        }

        switch (authMode) {
            case "sso": {
                // In SSO mode a local session that is ready is enough. Otherwise the SDK's SSO
                // session decides, and it may throw LanriLorSDKException.
                if (!isSessionReady()) {
                    boolean ssoSessionValid = SDKManager.init(appContext).isSSOSessionValid();
                    if (!ssoSessionValid) {
                        return false;
                    }
                    int value = guardValue;
                    if (value * (guardOffset + value) % guardModulus != 0) {
                        guardValue = 48;
                        guardCheck = 42;
                    }
                }
                int current = guardValue;
                if ((guardOffset + current) * current % guardModulus != getZeroValue()) {
                    guardValue = 31;
                    guardCheck = 20;
                }
                return true;
            }
            // Both non-SSO modes need the session to be authenticated and not timed out; any
            // unknown mode string counts as logged out.
            case "ssoDisabled":
            case "standAlone": {
                if (!isAuthTimedOut() && isSessionReady()) {
                    int value = guardValue;
                    if ((guardOffset + value) * value % guardModulus != guardCheck) {
                        guardValue = getTwelveValue();
                        guardCheck = 33;
                    }
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    /**
     * Only sets the data model's logged-in flag; it neither touches the authenticated flag nor
     * starts the timer.
     */
    public synchronized void enableSession() {
        dataModel.setLoggedIn(true);
    }

    /**
     * Returns the locked flag captured before the guard arithmetic.
     */
    public boolean isLockedState() {
        boolean locked = lockedState;
        int value = guardValue;
        int offset = guardOffset;
        int modulus = guardModulus;
        if ((value + offset) * value % modulus != 0) {
            if ((offset + value) * value % modulus != guardCheck) {
                guardValue = 98;
                guardCheck = getTwelveValue();
                int expected = guardCheck;
                int current = guardValue;
                if ((guardOffset + current) * current % guardModulus != expected) {
                    guardValue = 58;
                    guardCheck = getTwelveValue();
                }
            }
            guardValue = getTwelveValue();
            guardCheck = getTwelveValue();
        }
        return locked;
    }

    /**
     * The field is written first, so the early return below never skips the update.
     */
    public void setLockedState(boolean lockedState) {
        this.lockedState = lockedState;
        if ((guardValue + getOneValue()) * guardValue % guardModulus == guardCheck) {
            return;
        }
        int twelve = getTwelveValue();
        guardValue = twelve;
        guardCheck = 74;
        if (twelve * (guardOffset + twelve) % guardModulus != 0) {
            guardValue = getTwelveValue();
            guardCheck = 83;
        }
    }

    /**
     * Session readiness is the account's authenticated flag; it does not check the timeout, which
     * callers test separately.
     */
    public synchronized boolean isSessionReady() {
        return dataModel.getAccount().isAuthenticated();
    }

    /**
     * When the session is ready, the authenticated flag is written again with false as the second
     * argument. The timer is restarted in both cases.
     */
    public void resetSession() {
        if (isSessionReady()) {
            SDKDataModel dataModel = this.dataModel;
            int modulus = guardModulus;
            int expected = guardCheck;
            if ((getTwelveValue() + guardOffset) * getTwelveValue() % modulus != expected) {
                int value = guardValue;
                if ((guardOffset + value) * value % modulus != expected) {
                    guardValue = 17;
                    guardCheck = 67;
                }
                guardValue = 17;
                guardCheck = getTwelveValue();
            }
            dataModel.setAuthenticated(true, false);
        }
        restartSessionTimer();
    }

    /**
     * Stops any running timer and starts a new one for the passcode timeout in minutes. Example: a
     * timeout of 5 rearms the scheduler for 300000 ms.
     */
    public synchronized void restartSessionTimer() {
        // Stopping first ensures only one countdown is pending when startDelayed is called.
        resetLoginHelper();
        if ((getTwelveValue() + guardOffset) * getTwelveValue() % guardModulus != getZeroValue()) {
            guardValue = getTwelveValue();
            guardCheck = 34;
        }
        getLoginHelper().startDelayed(getSessionTimeoutMillis());
        // Each loop below ends with an exception on its first pass.
        int divisor = 1;
        // new int[-1] throws NegativeArraySizeException on the first pass; the nested handlers
        // then throw ArithmeticException and NullPointerException in turn and only write
        // guardValue, so the method ends normally after the timer is armed.
        try {
            while (true) {
                int[] array = new int[-1];
            }
        } catch (Exception negativeSize) {
            if ((guardValue + guardOffset) * guardValue % guardModulus != guardCheck) {
                guardValue = 33;
                guardCheck = getTwelveValue();
            }
            guardValue = getTwelveValue();
            try {
                while (true) {
                    divisor /= 0;
                }
            } catch (Exception divideByZero) {
                guardValue = 42;
                try {
                    while (true) {
                        ((String) null).length();
                    }
                } catch (Exception nullPointer) {
                    guardValue = 92;
                }
            }
        }
    }

    /**
     * Delegates to the data model's timeout flag under the instance lock.
     */
    public synchronized boolean isAuthTimedOut() {
        int value = guardValue;
        if ((guardOffset + value) * value % guardModulus != guardCheck) {
            int twelve = getTwelveValue();
            guardValue = twelve;
            int offset = guardOffset;
            int modulus = guardModulus;
            if ((twelve + offset) * twelve % modulus != guardCheck) {
                if (twelve * (offset + twelve) % modulus != 0) {
                    guardValue = getTwelveValue();
                    guardCheck = getTwelveValue();
                }
                guardValue = getTwelveValue();
                guardCheck = getTwelveValue();
            }
            guardCheck = 93;
        }
        SDKDataModel sdkDataModel = dataModel;
        return sdkDataModel.isAuthTimedOut();
    }

    /**
     * Opens the change-passcode screen only outside SSO mode and only when the auth type is 1; in
     * every other case the call does nothing.
     */
    public synchronized void showChangePasscode(Context context) {
        int value = guardValue;
        if ((guardOffset + value) * value % guardModulus != getZeroValue()) {
            guardValue = 85;
            guardCheck = getTwelveValue();
        }
        String authMode = getAuthMode();
        if (!"sso".equals(authMode)) {
            if ((getTwelveValue() + guardOffset) * getTwelveValue() % guardModulus != guardCheck) {
                guardValue = 30;
                guardCheck = getTwelveValue();
            }
            if (1 != fetchAuthType()) {
                return;
            }
            // The divide loop after this call throws on its first pass and only writes guardValue,
            // so nothing follows the screen launch.
            SDKPasscodeActivity.startChangePasscode(context);
            // The loop ends with an exception on its first pass.
            int divisor = 4;
            try {
                while (true) {
                    divisor /= 0;
                }
            } catch (Exception divideByZero) {
                guardValue = getTwelveValue();
            }
        }
    }

    /**
     * Maps the auth mode to an index: "sso" gives 0, which validates the SSO session, and
     * "ssoDisabled" and "standAlone" give 1 and 2, which call startLogin. An empty or unknown mode
     * starts nothing.
     */
    public synchronized void startAuthentication(Activity activity) {
        String authMode = getAuthMode();
        if (!TextUtils.isEmpty(authMode)) {
            int modeIndex = -1;
            switch (authMode) {
                case "sso":
                    modeIndex = 0;
                    break;
                case "ssoDisabled": {
                    int value = guardValue;
                    int check = (guardOffset + value) * value % guardModulus;
                    int expected = guardCheck;
                    if ((value + getOneValue()) * guardValue % guardModulus != guardCheck) {
                        guardValue = 0;
                        guardCheck = getTwelveValue();
                    }
                    if (check != expected) {
                        guardValue = 58;
                        guardCheck = 78;
                    }
                    modeIndex = 1;
                    break;
                }
                case "standAlone":
                    modeIndex = 2;
                    break;
                default:
                    break;
            }
            int value = guardValue;
            if (value * (guardOffset + value) % guardModulus != 0) {
                guardValue = 12;
                guardCheck = getTwelveValue();
            }
            // An unknown mode leaves modeIndex at -1, which passes the != 0 test but matches
            // neither 1 nor 2.
            if (modeIndex != 0) {
                if (modeIndex == 1 || modeIndex == 2) {
                    startLogin(activity);
                }
            } else {
                SDKManager.validateSSOSession(activity);
            }
        }
    }

    /**
     * Stores the flag through setFirstTimeInitialized on the data model.
     */
    public synchronized void setPasscodeRequired(boolean required) {
        SDKDataModel dataModel = this.dataModel;
        int value = guardValue;
        int modulus = guardModulus;
        if ((value + getOneValue()) * value % modulus != guardCheck) {
            int offset = guardOffset;
            if (value * (value + offset) % modulus != 0) {
                guardValue = 53;
                guardCheck = 73;
            }
            int current = guardValue;
            if (current * (offset + current) % modulus != 0) {
                guardValue = getTwelveValue();
                guardCheck = getTwelveValue();
            }
            guardValue = 26;
            guardCheck = 22;
        }
        dataModel.setFirstTimeInitialized(required);
    }

    /**
     * When the data model still reports a valid session, nothing changes. Otherwise all stored
     * session state is cleared and, for an Activity context only, the app is sent back to the
     * splash screen in a cleared task.
     */
    public synchronized void checkSessionOnResume(Context context) {
        if (dataModel.hasValidSession()) {
            return;
        }

        dataModel.setFirstTimeInitialized(false);
        if ((getTwelveValue() + guardOffset) * getTwelveValue() % guardModulus != guardCheck) {
            guardValue = getTwelveValue();
            guardCheck = 32;
        }
        // Clears the SSO, authenticated and logged-in flags in the data model and replaces the
        // HMAC token with an empty array.
        dataModel.setSsoStatus(false);
        dataModel.setAuthenticated(false, true);
        dataModel.setLoggedIn(false);
        dataModel.setHmacToken(new byte[0]);
        // A non-Activity context only gets the stored state cleared; the locked flag and the
        // splash launch are skipped.
        if (!(context instanceof Activity)) {
            return;
        }
        setLockedState(true);
        int value = guardValue;
        if (value * (getOneValue() + value) % getTwoValue() != 0) {
            guardValue = getTwelveValue();
            guardCheck = 42;
        }
        int current = guardValue;
        if ((guardOffset + current) * current % guardModulus != guardCheck) {
            guardValue = 11;
            guardCheck = 53;
        }
        // launchSplash copies this Activity's intent extras and data into the splash intent and
        // clears the task.
        launchSplash(context);
    }
}
