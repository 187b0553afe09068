/*
 * Reads this app's managed settings from the SDK's per-package configuration bundles and applies
 * defaults where a value is missing. Every getter calls getPivdBundle and falls back to false, 0
 * or a default string or number when there is no bundle or no key. Values are read fresh on each
 * call, and the bluetooth-login getter also writes stored app state when the policy turns the
 * feature off.
 */
package com.bradaria.pivd.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.R;
import com.bradaria.pivd.enums.PIVDConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PivdManagedConfig {

    /**
     * Lookup key into the map returned by getAllBundles; a bundle stored under any other key is
     * never seen here.
     */
    private static final String PIVD_PACKAGE_NAME = "com.bradaria.pivd";

    private static final String KEY_POLICY_CRASH_REPORTING = "PolicyAllowCrashReporting";
    private static final String KEY_PROVIDER = "PIVDProvider";
    private static final String KEY_INSTRUCTIONS = "PIVDInstructions";
    private static final String KEY_BIOMETRIC_AUTHENTICATION = "EnableBiometricAuthentication";
    private static final String KEY_CERTIFICATE_EXPIRY_WARNING = "CertificateExpiryWarning";
    private static final String KEY_CERTIFICATE_EXPIRY_PERIOD = "CertificateExpiryWarningPeriod";
    private static final String KEY_MANUAL_CERTIFICATE_IMPORT = "EnableManualCertificateImport";
    private static final String KEY_ENTRUST_BLUETOOTH_LOGIN = "EnableEntrustBluetoothLogin";
    private static final String KEY_PDF_SIGNING = "EnablePDFSigning";
    private static final String KEY_CONFIG = "PIVDConfig";

    /**
     * Returns null both when the SDK has no bundle map and when the map has no entry for the
     * package name; every getter treats the two cases the same way.
     */
    public static Bundle getPivdBundle() {
        Map<String, Bundle> appConfigMap = SDKContextHolder.getInstance().getSdkSettings().getAllBundles();
        if(appConfigMap != null) {
            return appConfigMap.get(PIVD_PACKAGE_NAME);
        }
        return null;
    }

    public static int getCertificateExpiryWarningPeriod() {
        int certNotificationPeriod = -1;
        Bundle pivdBundle = getPivdBundle();
        if(pivdBundle != null) {
            // An absent key reads as -1, so it falls through to the default of 30.
            certNotificationPeriod = pivdBundle.getInt(KEY_CERTIFICATE_EXPIRY_PERIOD, -1);
        }
        // Set a default value.
        if(certNotificationPeriod < 0) {
            // A negative configured value, an absent key, or no bundle at all gives the 30 default.
            certNotificationPeriod = 30;
        }
        // For example, a configured 14 is returned as 14, a configured 0 as 0, and a configured -5
        // as 30.
        return certNotificationPeriod;
    }

    /**
     * A missing bundle, a missing key and an empty string all fall back to the localized expiry
     * dialog text, read through the SDK's own context rather than a caller's.
     */
    public static String getCertificateExpiryWarningMessage() {
        String message = null;
        Bundle pivdBundle = getPivdBundle();
        if(pivdBundle != null) {
            message = pivdBundle.getString(KEY_CERTIFICATE_EXPIRY_WARNING);
        }
        // Set a default value.
        if(TextUtils.isEmpty(message)) {
            message = SDKContextHolder.getInstance().getContext().getString(R.string.cert_expired_dialog_desc);
        }
        return message;
    }

    /**
     * Bundle.getInt returns 0 for an absent key, so no bundle and no key both give provider 0.
     */
    public static int getPivdProvider() {
        int providerEnrolled = 0;
        Bundle pivdBundle = getPivdBundle();
        if(pivdBundle != null) {
            providerEnrolled = pivdBundle.getInt(KEY_PROVIDER);
        }
        return providerEnrolled;
    }

    /**
     * Same fallback rule as the expiry message, but the server-info default is resolved with the
     * caller's context.
     */
    public static String getPivdInstructions(Context context) {
        String instructions = "";
        Bundle pivdBundle = getPivdBundle();
        if(pivdBundle != null) {
            instructions = pivdBundle.getString(KEY_INSTRUCTIONS);
        }
        // Set a default value.
        if(TextUtils.isEmpty(instructions)) {
            instructions = context.getString(R.string.piv_server_info);
        }
        return instructions;
    }

    /**
     * Bundle.getBoolean returns false for an absent key, so this switch is off unless the key is
     * present and set to true.
     */
    public static boolean isBiometricAuthenticationEnabled() {
        boolean biometricEnabled = false;
        Bundle pivdBundle = getPivdBundle();
        if(pivdBundle != null) {
            biometricEnabled = pivdBundle.getBoolean(KEY_BIOMETRIC_AUTHENTICATION);
        }
        return biometricEnabled;
    }

    /**
     * Crash reporting stays disallowed unless the policy key is present and true.
     */
    public static boolean isCrashReportingAllowed() {
        boolean crashReportingEnabled = false;
        Bundle pivdBundle = getPivdBundle();
        if(pivdBundle != null) {
            crashReportingEnabled = pivdBundle.getBoolean(KEY_POLICY_CRASH_REPORTING);
        }
        return crashReportingEnabled;
    }

    /**
     * Off by default, like every other boolean switch in this class.
     */
    public static boolean isManualCertificateImportEnabled() {
        boolean manualImportEnabled = false;
        Bundle pivdBundle = getPivdBundle();
        if(pivdBundle != null) {
            manualImportEnabled = pivdBundle.getBoolean(KEY_MANUAL_CERTIFICATE_IMPORT);
        }
        return manualImportEnabled;
    }

    /**
     * Unlike the other getters this one has a side effect: when the policy is off but the stored
     * setting is on, the stored setting is cleared, so the two agree after the call.
     */
    public static boolean isEntrustBluetoothLoginEnabled(Context context) {
        boolean bleAuthEnabled = false;
        Bundle pivdBundle = getPivdBundle();
        if(pivdBundle != null) {
            bleAuthEnabled = pivdBundle.getBoolean(KEY_ENTRUST_BLUETOOTH_LOGIN);
        }
        if (!bleAuthEnabled && AppUtil.getInstance(context).isBluetoothLoginEnabled()) {
            // Turn off bluetooth login once the policy no longer allows it.
            AppUtil.getInstance(context).setBluetoothLoginEnabled(false);
        }
        return bleAuthEnabled;
    }

    /**
     * PDF signing is off unless the bundle carries this key set to true.
     */
    public static boolean isPdfSigningEnabled() {
        boolean pdfSignEnabled = false;
        Bundle pivdBundle = getPivdBundle();
        if(pivdBundle != null) {
            pdfSignEnabled = pivdBundle.getBoolean(KEY_PDF_SIGNING);
        }
        return pdfSignEnabled;
    }

    /**
     * OTP counts as configured only when the config array exists, does not hold the NO_ACTION
     * value, and does hold the USE_OTP value; for example, an array holding both values gives
     * false.
     */
    public static boolean isOtpConfigured() {
        boolean otpConfigured = false;
        Bundle pivdBundle = getPivdBundle();
        if(pivdBundle != null) {
            String[] pivdConfig = pivdBundle.getStringArray(KEY_CONFIG);
            if (pivdConfig != null) {
                List<String> configValues = Arrays.asList(pivdConfig);
                if (!configValues.contains(PIVDConfig.NO_ACTION.getValue())) {
                    otpConfigured = configValues.contains(PIVDConfig.USE_OTP.getValue());
                }
            }
        }
        return otpConfigured;
    }
}
