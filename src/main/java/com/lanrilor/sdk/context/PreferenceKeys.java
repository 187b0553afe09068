/*
 * Holds one process-wide set of preference key names. initKeys fills it, containsKey and getKeys
 * query it, and clearKeys empties it. Every accessor is static synchronized, so they all lock the
 * PreferenceKeys class, and a lookup never runs while the set is being rebuilt or cleared.
 * initKeys must run before containsKey or clearKeys, because the field holds no set until then; in
 * that state getKeys returns null.
 */
package com.lanrilor.sdk.context;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

/**
 * Class to hold the Preferences Keys that are to be encrypted in the SharedPreferences.
 */
public final class PreferenceKeys
{
    /**
     * Shared by all callers through the static methods. initKeys reassigns it rather than
     * refilling it, so a set obtained earlier from getKeys keeps the old keys.
     */
    private static Set<String> preferenceKeys;
    /**
     * Private so the class is never instantiated; all access goes through its static methods.
     */
    private PreferenceKeys()
    {
    }

    /**
     * Returns the held set itself rather than a copy, so a later clearKeys also empties what the
     * caller holds. Returns null before the first initKeys.
     */
    @Nullable
    static synchronized Set<String> getKeys()
    {
        return preferenceKeys;
    }

    /**
     * Checks whether the given key is one of the secured preference keys
     * @param key preference
     * @return true if the key is in the set
     */
    static synchronized boolean containsKey(@NonNull String key)
    {
        // The lookup is an exact, case-sensitive String match. With the keys below, "username"
        // matches but "Username" or "username " does not, and "Analytics Common Identity" matches
        // only with its spaces.
        return preferenceKeys.contains(key);
    }

    /**
     * release the memory held by the preference keys
     */
    public static synchronized void clearKeys()
    {
        // Empties the set but keeps the field assigned. Afterwards containsKey returns false for
        // every key, and getKeys returns an empty set rather than null, until initKeys rebuilds
        // it.
        preferenceKeys.clear();
    }

    /**
     * Creates the set of secured preference keys.
     */
    @SuppressLint("NewApi")
    public static synchronized void initKeys()
    {
        // A new set is built on each call, so calling initKeys twice leaves one copy of each key
        // and drops anything a caller added to the old set. The add calls below put 70 keys into
        // it.
        preferenceKeys = new HashSet<>(67);
        preferenceKeys.add("username");
        preferenceKeys.add("userId");
        preferenceKeys.add("remember_me");
        preferenceKeys.add("IsUserAuthenticated");
        preferenceKeys.add("last_authentication_time");
        preferenceKeys.add("PasscodeStatus");
        preferenceKeys.add("Current_passcode_details");
        preferenceKeys.add("host");
        preferenceKeys.add("groupId");
        preferenceKeys.add("email");
        preferenceKeys.add("IsUserLoggedIn");
        preferenceKeys.add("current_offline_login_attempts");
        preferenceKeys.add("max_passcode_fail_attempts");
        preferenceKeys.add("awsd_key_1");
        preferenceKeys.add("authentication_mode");
        preferenceKeys.add("FirstTimeInitialized");
        preferenceKeys.add("console_version");
        preferenceKeys.add("PasscodeHistoryDetails");
        preferenceKeys.add("last_check_eula_time");
        preferenceKeys.add("isEulaRequired");
        preferenceKeys.add("sdk_settings_fetch_time");
        preferenceKeys.add("current_sso_status");
        preferenceKeys.add("upgrade_passcode_validation_required");
        preferenceKeys.add("delta_between_realtime_elapsedtime");
        preferenceKeys.add("asdk_app_primary_color");
        preferenceKeys.add("asdk_branding_enabled");
        preferenceKeys.add("srv_details_input_source");
        preferenceKeys.add("unifiedPinRotateKey");
        preferenceKeys.add("certPinningFailed");
        preferenceKeys.add("certificate_pinning_etag");
        preferenceKeys.add("Analytics Common Identity");
        preferenceKeys.add("biometric_mode");
        preferenceKeys.add("authTypeDisabled");
        preferenceKeys.add("is_apteligent_token_fetched");
        preferenceKeys.add("C2dmToken");
        //Certificate Revocation Constants
        preferenceKeys.add("tls_ocsp_enabled");
        preferenceKeys.add("tls_revocation_check_type");
        preferenceKeys.add("tls_revocation_check_url");
        preferenceKeys.add("tls_revocation_status_ttl");
        preferenceKeys.add("tls_revocation_check_use_aia");
        preferenceKeys.add("tls_revocation_check_enforce_nonce");
        preferenceKeys.add("tls_revocation_check_preferred_trust_store");
        preferenceKeys.add("tls_revocation_check_strictness_setting");

        // This group repeats the eight tls_ names above under an smime_ prefix, and each is stored
        // as its own separate key.
        preferenceKeys.add("smime_ocsp_enabled");
        preferenceKeys.add("smime_revocation_check_type");
        preferenceKeys.add("smime_revocation_check_url");
        preferenceKeys.add("smime_revocation_status_ttl");
        preferenceKeys.add("smime_revocation_check_use_aia");
        preferenceKeys.add("smime_revocation_check_enforce_nonce");
        preferenceKeys.add("smime_revocation_check_preferred_trust_store");
        preferenceKeys.add("smime_revocation_check_strictness_setting");
        preferenceKeys.add("BootTime");
        preferenceKeys.add("EncryptedRS1");
        preferenceKeys.add("MDMEnrollmentInternalServerError");
        preferenceKeys.add("last_app_interaction_time");
        preferenceKeys.add("complianceSettings_Unsecured");
        preferenceKeys.add("PuzzleBoxAlias");
        preferenceKeys.add("DynamicCDDPayload");
        preferenceKeys.add("DynamicCDDPayloadSignature");
        preferenceKeys.add("opdata_uuid");
        preferenceKeys.add("pendingEvents");

        preferenceKeys.add("lastCredEntryTimeCurrentApp");   // Stores the lastCredEntryTime
        preferenceKeys.add("biometricExpiryTime");
        preferenceKeys.add("biometricKeyCreationException");
        preferenceKeys.add("refreshTime");

        preferenceKeys.add("workHourAccessProfile");
        preferenceKeys.add("features_config_fetch_time");
        preferenceKeys.add("features_config_payload");
        preferenceKeys.add("features_app_config_payload");
        preferenceKeys.add("playservices_version_check_required");
    }
}
