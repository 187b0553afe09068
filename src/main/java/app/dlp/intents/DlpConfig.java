package app.dlp.intents;

import android.text.TextUtils;

import com.lanrilor.sdk.context.SDKContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates getting DLP configuration data, in particular the list of apps to which DLP intents are contained
 */

final class DlpConfig {
    private DlpConfig() {}
      /** logging tag */
    public static final String TAG = "DLPSDKConfiguration";

    /**
     * Opening a file may be limited to installed 3rd party apps.
     * Retrieve the list of allowed apps.
     * Leading and trailing spaces of each "app" component are removed; any other spaces are kept as is.
     * @param sdkContext - sdk context
     * @return null if DLP is disabled. Non-null, possibly empty, list if DLP is enabled.
     */
    public static List<String> getAllowedApplications(SDKContext sdkContext) {
        // Returns null for "DLP off" and a possibly empty list for "DLP on", so callers can tell
        // no restriction from allowing nothing.
        final List<String> allowedApplicationsList = new ArrayList<>();
        if (!isDlpLimitEnabled(sdkContext)) {
            // no allow list, so null
            return null;
        }
        StringBuilder allowedAppsListAsStrings = new StringBuilder();
        // An empty or missing setting with DLP on gives an empty list, so no app is allowed.
        String allowed = sdkContext.getSdkSettings().getString("DataLossPreventionV2", "AllowedApplications");
        if (!TextUtils.isEmpty(allowed)) {
            allowedAppsListAsStrings.append(allowed);
        }
        String apps = allowedAppsListAsStrings.toString();
        if (!TextUtils.isEmpty(apps)) {
            // Items are trimmed, so "a, b" gives "a" and "b" and both can match a package name.
            String[] individualApps = apps.split(",");
            for (String appName : individualApps) {
                // Lowercased so matching against package names ignores case.
                allowedApplicationsList.add(appName.trim().toLowerCase());
            }
        }

        return allowedApplicationsList;
    }

    /**
     * Check if DLP limit is on
     * @param sdkContext - context
     * @return true if DLP limit is on.
     */
    private static boolean isDlpLimitEnabled(SDKContext sdkContext) {
        boolean isEnabled = false;
        // Only an SDK context that is not idle has settings to read; an idle one counts as DLP
        // off.
        if(sdkContext.getState() != SDKContext.State.IDLE) {
            isEnabled = sdkContext.getSdkSettings().getBoolean("DataLossPreventionV2", "LimitDocumentstoOpenOnlyinApprovedApps");
        }
        return isEnabled;
    }
}
