/*
 * Binds to the agent's SDK service once for the whole process. init picks the serving package,
 * binds with a static connection and blocks until the connection callback counts down the latch.
 * From then on the volatile service field backs every call. Instance methods read enrolment values
 * through getEnrollmentValue and request actions through performAction, both under this app's
 * package name, and turn failures into LanriLorSDKException. A disconnect clears the service and
 * installs a new latch, so the next init binds again. The static SSO helpers also need an earlier
 * init, but they return a code instead of throwing.
 */
package com.lanrilor.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanrilor.sdk.profile.ProfileStateFlags;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.util.LanriLorLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Client of the SDK service served by the device agent (anchor app): binds to it once per process
 * and answers the app's questions about its enrolment through it.
 */
public class SDKManager {
    private static final String TAG = "SDKManager";
    /**
     * Longest time init waits for the connection before reporting the service as unavailable.
     */
    private static final long BIND_TIMEOUT_SECONDS = 10;
    /**
     * Agent packages, most preferred first, when several apps serve the SDK service.
     */
    private static final List<String> ANCHOR_PACKAGES = Arrays.asList(
            LanriLorSDKConstants.AGENT_PACKAGE, LanriLorSDKConstants.WORKSPACE_PACKAGE, LanriLorSDKConstants.VMWORKSPACE_PACKAGE);

    /**
     * Volatile, so a thread waiting in init or calling later sees the binder set by the connection
     * callback.
     */
    private static volatile LanriLorSDKService service;
    /**
     * Counted down once per connection. A disconnect replaces it because a CountDownLatch cannot
     * be reset.
     */
    private static volatile CountDownLatch connected = new CountDownLatch(1);
    /**
     * Read and written only inside the class-locked init; created once and kept across reconnects.
     */
    private static SDKManager instance;

    private final Context context;

    private static final ServiceConnection CONNECTION = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is set before countDown, so init finds it set as soon as await returns.
            service = LanriLorSDKService.Stub.asInterface(binder);
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            connected = new CountDownLatch(1);
        }
    };

    private SDKManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Binds to the agent's SDK service if not yet bound and waits for the connection; must not be
     * called on the main thread, which delivers the connection.
     */
    public static synchronized SDKManager init(Context context) throws LanriLorSDKException {
        Context appContext = context.getApplicationContext();
        // Binding happens only while no service is connected; once connected, init just returns
        // the shared instance.
        if (service == null) {
            String bindingPackage = getBindingPackageName(appContext);
            if (bindingPackage == null) {
                throw new LanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            }
            // Checked after the package lookup, so an absent agent is reported as unavailable even
            // on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new LanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
            }
            Intent intent = new Intent(LanriLorSDKConstants.SDK_SERVICE_ACTION).setPackage(bindingPackage);
            // False means nothing matched the intent or the binding was refused; both are reported
            // as service not available.
            if (!appContext.bindService(intent, CONNECTION, Context.BIND_AUTO_CREATE)) {
                throw new LanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            }
            try {
                // Waits at most BIND_TIMEOUT_SECONDS; a timeout is reported the same way as a
                // missing agent.
                if (!connected.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
                }
            } catch (InterruptedException e) {
                // Restores the thread's interrupt flag before reporting the service as
                // unavailable.
                Thread.currentThread().interrupt();
                throw new LanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            }
        }
        if (instance == null) {
            instance = new SDKManager(appContext);
        }
        return instance;
    }

    public static LanriLorSDKService getLanriLorSDKServiceInstance() {
        return service;
    }

    public static boolean isServiceConnected() {
        return service != null;
    }

    public static void throwAptLanriLorSDKException(SDKStatusCode code) throws LanriLorSDKException {
        throw new LanriLorSDKException(code);
    }

    /**
     * An SDK exception passes through unchanged; any other failure is reported with the given code.
     */
    public static void throwAptLanriLorSDKException(Exception e, SDKStatusCode code) throws LanriLorSDKException {
        // Every failure is logged, including SDK exceptions that are then rethrown unchanged.
        LanriLorLog.error(TAG, "SDK service call failed", e);
        if (e instanceof LanriLorSDKException) {
            throw (LanriLorSDKException) e;
        }
        throw new LanriLorSDKException(code);
    }

    /**
     * The installed package that serves the SDK service, preferring the known agent apps.
     */
    public static String getBindingPackageName(Context context) {
        // Lists every installed service that answers the SDK action, from any package.
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(LanriLorSDKConstants.SDK_SERVICE_ACTION), 0);
        List<String> packages = new ArrayList<>();
        for (ResolveInfo info : services) {
            if (info.serviceInfo != null) {
                packages.add(info.serviceInfo.packageName);
            }
        }
        // Known agents win in the list's order, whatever order the query returns. For example,
        // with both the workspace app and the agent installed, the agent is chosen. Another
        // package is used only when none of the known ones serves the action, and null means none
        // at all.
        for (String anchor : ANCHOR_PACKAGES) {
            if (packages.contains(anchor)) {
                return anchor;
            }
        }
        return packages.isEmpty() ? null : packages.get(0);
    }

    /**
     * The anchor app this app enrolled through, remembered once the agent reported it.
     */
    public static String getCurrentEnrolledAnchorAppPackage(Context context) {
        // Returns the empty default until getAnchorAppEnrollmentStatus records a package.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString(LanriLorSDKConstants.ENROLLED_ANCHOR_APP_PKG_NAME_KEY, "");
    }

    public static boolean isEnrolledAnchorAppPackage(Context context, String packageName) {
        // A null or empty name never matches, whatever has been recorded.
        return !TextUtils.isEmpty(packageName) && packageName.equals(getCurrentEnrolledAnchorAppPackage(context));
    }

    public static SsoSessionReturnCode validateSSOSession(Context context) {
        return ssoAction(context, "validateSSOSession");
    }

    public static SsoSessionReturnCode endSSOSessionAndPromptPasscode(Context context) {
        return ssoAction(context, "endSSOSessionAndPromptPasscode");
    }

    private static SsoSessionReturnCode ssoAction(Context context, String action) {
        // Reads the volatile field once, so a disconnect between the null check and the call
        // cannot clear it in between.
        LanriLorSDKService agent = service;
        if (agent == null) {
            return SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE;
        }
        try {
            // A true reply counts as authentication in progress and false as failure; the action
            // is sent without arguments.
            return agent.performAction(context.getPackageName(), action, null)
                    ? SsoSessionReturnCode.AUTH_IN_PROGRESS : SsoSessionReturnCode.FAIL;
        } catch (Exception e) {
            LanriLorLog.error(TAG, "SSO call failed: " + action, e);
            // Any failure, remote or local, comes back as the broker being unavailable instead of
            // being thrown.
            return SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE;
        }
    }

    /**
     * Every getter below reads one string through this and parses it itself; a null reply is
     * passed on unchanged.
     */
    private String value(String key) throws LanriLorSDKException {
        LanriLorSDKService agent = service;
        if (agent == null) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        try {
            return agent.getEnrollmentValue(context.getPackageName(), key);
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            // Never reached, since the call above always throws; it is there only because the
            // method must return a value.
            return null;
        }
    }

    private boolean action(String action, Bundle arguments) throws LanriLorSDKException {
        LanriLorSDKService agent = service;
        if (agent == null) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        try {
            return agent.performAction(context.getPackageName(), action, arguments);
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            return false;
        }
    }

    public String getSDKProfileJSONString() throws LanriLorSDKException {
        return value("sdkProfile");
    }

    public boolean registerSDKProfileUpdateListener() throws LanriLorSDKException {
        return action("registerSDKProfileUpdateListener", null);
    }

    public ServiceClient getSecureAppInfo() {
        return ServiceClient.getInstance();
    }

    public String getServerName() throws LanriLorSDKException {
        return value("serverName");
    }

    public int getServerPort() throws LanriLorSDKException {
        String port = value("serverPort");
        // An empty or missing port becomes 443. A non-numeric value throws NumberFormatException
        // rather than an SDK exception.
        return TextUtils.isEmpty(port) ? 443 : Integer.parseInt(port);
    }

    public String getGroupId() throws LanriLorSDKException {
        return value("groupId");
    }

    public String getDeviceUid() throws LanriLorSDKException {
        return value("deviceUid");
    }

    public boolean isEnrolled() throws LanriLorSDKException {
        // Only the text true, in any case, reads as enrolled; null or any other text reads as
        // false.
        return Boolean.parseBoolean(value("enrolled"));
    }

    public SsoSessionReturnCode getSSOStatus() throws LanriLorSDKException {
        String status = value("ssoStatus");
        // An empty status becomes FAIL. Any other text must exactly match a constant name, or
        // valueOf throws IllegalArgumentException.
        return TextUtils.isEmpty(status) ? SsoSessionReturnCode.FAIL : SsoSessionReturnCode.valueOf(status);
    }

    public boolean isSSOSessionValid() throws LanriLorSDKException {
        return Boolean.parseBoolean(value("ssoSessionValid"));
    }

    /**
     * Also remembers the reporting agent as this app's enrolled anchor app.
     */
    public AnchorAppEnrollmentState getAnchorAppEnrollmentStatus() throws LanriLorSDKException {
        String state = value("enrollmentState");
        AnchorAppEnrollmentState enrollmentState = TextUtils.isEmpty(state)
                ? AnchorAppEnrollmentState.UNKNOWN : AnchorAppEnrollmentState.valueOf(state);
        // Only an enrolled state records the agent; UNKNOWN and UNENROLLED leave any earlier
        // record in place.
        if (enrollmentState != AnchorAppEnrollmentState.UNKNOWN && enrollmentState != AnchorAppEnrollmentState.UNENROLLED) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(LanriLorSDKConstants.ENROLLED_ANCHOR_APP_PKG_NAME_KEY, getBindingPackageName(context)).apply();
        }
        return enrollmentState;
    }

    /**
     * The log level the console set for this app: 0 leaves logging off.
     */
    public ProfileStateFlags getLoggingSettings() throws LanriLorSDKException {
        String level = value("loggingLevel");
        ProfileStateFlags flags = new ProfileStateFlags();
        // For example, "3" gives mode 3 with logging enabled, while an empty value or "0" gives
        // mode 0 with logging disabled.
        int mode = TextUtils.isEmpty(level) ? 0 : Integer.parseInt(level);
        flags.setEnabled(mode > 0);
        flags.setMode(mode);
        return flags;
    }

    public boolean uploadApplicationLogs() throws LanriLorSDKException {
        // Sends only the app's default log file, or an empty list when that file does not exist
        // yet.
        File log = new File(context.getFilesDir(), LanriLorSDKConstants.LOG_FILE_NAME);
        List<File> files = new ArrayList<>();
        if (log.exists()) {
            files.add(log);
        }
        return uploadApplicationLogs(files);
    }

    public boolean uploadApplicationLogs(List<File> files) throws LanriLorSDKException {
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            // Files travel as absolute path strings under the key files; their contents are not
            // put in the bundle.
            paths.add(file.getAbsolutePath());
        }
        Bundle arguments = new Bundle();
        arguments.putStringArrayList("files", paths);
        return action("uploadApplicationLogs", arguments);
    }

    public boolean requestAnchorWipe(ClearReasonCode reason) throws LanriLorSDKException {
        Bundle arguments = new Bundle();
        // The reason goes as its enum name under the same clear-request key the intent service
        // reads.
        arguments.putString(LanriLorSDKConstants.EXTRA_CLEAR_APP_REQUEST_CODE, reason.name());
        return action("requestAnchorWipe", arguments);
    }
}
