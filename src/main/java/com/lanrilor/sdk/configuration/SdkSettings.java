/*
 * Holds SDK settings parsed from a JSON string kept in SharedPreferences under SDK_SETTINGS_KEY,
 * and copies chosen values into separate preference keys that other code reads. The factory
 * methods read the stored JSON and call load, which parses it through the base class, converts and
 * stores the passcode authentication type, may reapply login settings, and then parses the
 * custom-settings JSON map. persist goes the other way: it writes new JSON, then writes the
 * derived biometric values and stops the work-hours manager when that flag is on. Typed lookups go
 * through getOrDefault against the custom map, and geofence areas are rebuilt from numbered keys.
 */
package com.lanrilor.sdk.configuration;

import org.koin.java.KoinJavaComponent;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import app.workhours.access.WorkHoursManager;

import com.lanrilor.gateway.ConsoleVersion;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

public class SdkSettings extends BaseSettings implements SettingKeys, TypedSettings {

    /**
     * Set only by the two-argument constructor; when it is null, getPreferences falls back to the
     * console preferences from the SDK context holder for every read and write.
     */
    protected SharedPreferences preferences;
    private final String logTag = SdkSettings.class.getSimpleName();
    private static final com.google.gson.Gson gson = new com.google.gson.Gson();
    /**
     * Rebuilt on each load; it stays null when there is no custom JSON or the JSON fails to parse,
     * and then getOrDefault returns every default.
     */
    private Map<String, ?> customSettings;
    /**
     * Gson needs the full generic type through a TypeToken so that the JSON object is read as a
     * Map.
     */
    private Type mapType = new com.google.gson.reflect.TypeToken<Map<String, ?>>() {
    }.getType();

    @Deprecated
    public static TypedSettings createFromAppPreferences(final Context context) {
        // The object is built without injected preferences, so its later writes also go to the
        // console preferences; a null JSON is passed to load when nothing has been stored yet.
        final SharedPreferences preferences = SDKContextHolder.getInstance().getConsolePreferences();
        String json = preferences.getString(SDK_SETTINGS_KEY, null);
        SdkSettings settings = new SdkSettings(context);
        settings.load(json);
        return settings;
    }

    public static TypedSettings createFromPreferences(final Context context, final SharedPreferences preferences) {
        String json = preferences.getString(SDK_SETTINGS_KEY, null);
        // Unlike the deprecated variant, the returned object keeps using the given preferences for
        // all later reads and writes.
        SdkSettings settings = new SdkSettings(context, preferences);
        settings.load(json);
        return settings;
    }

    /**
     * Only for use if you need to update with special preferences
     *
     * @hide
     */
    @VisibleForTesting
    public SdkSettings(Context appContext, SharedPreferences preferences) {
        super(appContext);
        this.preferences = preferences;
    }

    @VisibleForTesting
    protected SdkSettings() {
    }

    public SdkSettings(Context context) {
        super(context);
    }

    private SharedPreferences getPreferences() {
        return preferences != null ? preferences : SDKContextHolder.getInstance().getConsolePreferences();
    }

    private void saveSettings(String json) {
        // commit writes synchronously, so the JSON is stored before persist goes on to
        // applyDerivedSettings.
        getPreferences().edit().putString(SDK_SETTINGS_KEY, json).commit();
    }

    private void applyDerivedSettings() {
        final SharedPreferences.Editor editor = getPreferences().edit();

        // Gson reads untyped JSON numbers as Double, so the default is 0.0 to pass the class check
        // in getOrDefault; the value is truncated to a long, so 90.7 is stored as 90.
        double biometricTimeout = getOrDefault("biometricExpiryTime", 0.0).doubleValue();
        String logText = "biometricExpiryTime is " + biometricTimeout;
        editor.putLong("biometricExpiryTime", (long) biometricTimeout).apply();
        editor.putInt("biometric_mode", getInt(PASSCODE_POLICIES_V2, BIOMETRIC_MODE));
        editor.apply();
        // The flags come from the Application resolved through Koin; when they are null, the
        // work-hours step is skipped.
        final ConfigurationFlags configurationFlags = ((ConfigurationProvider) KoinJavaComponent.get(Application.class)).getFlags();
        boolean isWorkHourAccessEnabled = false;
        if (configurationFlags != null) {
            isWorkHourAccessEnabled = configurationFlags.getBooleanOrDefault("workHourAccessEnabled", false);
        }
        if (isWorkHourAccessEnabled) {
            WorkHoursManager workHoursManager = KoinJavaComponent.get(WorkHoursManager.class);
            workHoursManager.stop();
        }
        LanriLorLog.info(logTag, "refreshing work hour access profile");
    }

    private void applyPasscodeSettings() {
        // A missing or unparsable console version leaves the V8_0 default in place.
        final String consoleVersionString = getPreferences().getString("console_version", "");
        ConsoleVersion consoleVersion = ConsoleVersion.V8_0;
        if (!TextUtils.isEmpty(consoleVersionString)) {
            try {
                consoleVersion = ConsoleVersion.parse(consoleVersionString);
            } catch (Exception cannotParseConsoleVersion) {
                LanriLorLog.error("Cannot create console version from: " + consoleVersionString + ". Setting to " + ConsoleVersion.V8_0, cannotParseConsoleVersion);
            }
        }
        String authenticationType = getString(PASSCODE_POLICIES_V2, AUTHENTICATION_TYPE);
        if (!TextUtils.isEmpty(authenticationType)) {

            // For consoles at or below V7_2_2_0, the type is derived from the older passcode mode
            // and written back into the settings before it is copied to preferences.
            if (consoleVersion.isAtMost(ConsoleVersion.V7_2_2_0)) {
                authenticationType = convertPasscodeMode(authenticationType, getFirstBundle(PASSCODE_POLICIES_V2));
                setValue(PASSCODE_POLICIES_V2, AUTHENTICATION_TYPE, authenticationType);
            }

            final SharedPreferences.Editor preferencesEditor = getPreferences().edit();

            // The type is stored as an int; any value other than 1 also resets PasscodeStatus to
            // false.
            preferencesEditor.putInt("awsd_key_1", Integer.parseInt(authenticationType));
            if (Integer.parseInt(authenticationType) != 1) {
                preferencesEditor.putBoolean("PasscodeStatus", false);
            }
            preferencesEditor.commit();
        }
    }

    private String convertPasscodeMode(String authenticationType, Bundle passCodePolicy) {
        // Mode 0 gives "2", and modes 1 and 2 give "1"; any other mode keeps the incoming type, so
        // mode 5 with type "3" returns "3". A missing PASSCODE_MODE makes parseInt throw
        // NumberFormatException.
        final int passcodeMode = Integer.parseInt(passCodePolicy.getString(PASSCODE_MODE));

        switch (passcodeMode) {
            case 0:
                authenticationType = "2";
                break;
            case 1:
            case 2:
                authenticationType = "1";
                break;
            default:
        }
        return authenticationType;
    }

    private void refreshStaleCredentials() {
        final long fetchTime = getPreferences().getLong("sdk_settings_fetch_time", 0);
        // This runs only when the application context provides the unified PIN token store and the
        // SDK is not idle; a fetch time that was never recorded counts as 0.
        if (appContext instanceof UnifiedPinComponent && SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
            final UnifiedPinToken unifiedPinToken = ((UnifiedPinComponent) appContext).getTokenStore().getToken();
            // Login settings are reapplied when there is no token or no auth metadata, or when the
            // token's userId is not greater than the stored fetch time.
            if (unifiedPinToken == null || unifiedPinToken.getAuthMetaData() == null || unifiedPinToken.userId <= fetchTime) {
                SDKLoginSettingsHelper.getInstance(unifiedPinToken, this, appContext).applySettings(this);
            }
        }
    }

    @Override
    public <T> T getOrDefault(String key, T defaultValue) {
        // The stored value is returned only when its runtime class matches the default's class. A
        // mismatch, such as an Integer default against a stored Double, is logged and returns the
        // default.
        if (customSettings != null && customSettings.containsKey(key)) {
            try {
                return (T) defaultValue.getClass().cast(customSettings.get(key));
            } catch (ClassCastException e) {
                LanriLorLog.error(logTag, "default value type does not match the custom settings type");
            }
        }
        return defaultValue;
    }

    private void loadCustomSettings() {
        try {
            // It is cleared first so that an empty or failed parse never leaves the previous
            // load's map in place.
            customSettings = null;
            Bundle customSettingsBundle = getFirstBundle(CUSTOM_SETTINGS_V2);
            String customSettingsJsonValue = (String) customSettingsBundle.get(CUSTOM_SETTINGS);
            if (!TextUtils.isEmpty(customSettingsJsonValue)) {
                customSettings = gson.fromJson(customSettingsJsonValue, mapType);
            }
        } catch (JsonSyntaxException e) {
            customSettings = null;
            LanriLorLog.error(logTag, "Failed to parse SDK custom setting");
        }
    }

    @Override
    public ArrayList<GeofenceArea> getEntries() {
        ArrayList<GeofenceArea> geofenceAreas = new ArrayList<>();

        try {
            // Areas are numbered from 1 up to the count. A non-numeric count or field, including
            // the empty string that getExactValue returns for a missing key, stops parsing and
            // returns the areas added so far.
            int geofenceAreaCount = Integer.parseInt(getString(GEOFENCING_SETTINGS_V2, GEOFENCE_AREA_COUNT));
            for (int i = 1; i <= geofenceAreaCount; i++) {
                GeofenceArea currentGeofenceArea = new GeofenceArea();
                // Each field is read by its exact key, so Name1 never collects Name10 and above.
                currentGeofenceArea.setName(getExactValue(GEOFENCING_SETTINGS_V2, NAME + i));
                currentGeofenceArea.setRadius(Integer.parseInt
                        (getExactValue(GEOFENCING_SETTINGS_V2, RADIUS + i)));
                currentGeofenceArea.setUniqueId(getExactValue(GEOFENCING_SETTINGS_V2, UNIQUE_ID + i));
                currentGeofenceArea.setCenterX(Float.parseFloat
                        (getExactValue(GEOFENCING_SETTINGS_V2, CENTER_X + i)));
                currentGeofenceArea.setCenterY(Float.parseFloat
                        (getExactValue(GEOFENCING_SETTINGS_V2, CENTER_Y + i)));
                geofenceAreas.add(currentGeofenceArea);
            }
        } catch (NumberFormatException e) {
            LanriLorLog.error("NumberFormatException: geofencing not implemented in console", e);
        }
        return geofenceAreas;
    }

    // Value of exactly the given key, or an empty string when it is absent
    private String getExactValue(String settingName, String key) {
        Object value = getFirstBundle(settingName).get(key);
        return value != null ? String.valueOf(value) : "";
    }

    /**
     * @hide
     */
    @Override
    public void load(final String json) {
        // The base parse must run first so that the passcode, credential and custom-settings steps
        // read the new values; refreshStaleCredentials passes this object to the login helper.
        super.load(json);
        applyPasscodeSettings();
        refreshStaleCredentials();
        loadCustomSettings();
    }

    /**
     * @hide
     */
    @Override
    @SuppressLint("ApplySharedPref")
    public void persist(final String json) {
        // The JSON is committed before the derived biometric and work-hours steps run.
        saveSettings(json);
        applyDerivedSettings();
    }

    // Joins the values of all keys starting with the given prefix, comma separated
    @Override
    public String getRawValue(String settingName, String key) {
        // Bundle key order is not sorted, so for keys "Name1" and "Name10" the prefix "Name1"
        // returns both values, such as "a,b" in either order. The trailing comma is removed, and
        // no match returns an empty string.
        Bundle bundle = getFirstBundle(settingName);
        StringBuilder sb = new StringBuilder();
        for (String i : bundle.keySet()) {
            if (i.startsWith(key)) {
                sb.append(bundle.get(i));
                sb.append(",");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
}
