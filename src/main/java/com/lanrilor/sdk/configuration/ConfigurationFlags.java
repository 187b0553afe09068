package com.lanrilor.sdk.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration flags that can be associated with {@link ConfigurationProvider}s.
 */
public class ConfigurationFlags {
    public static final String KEY_ESCROW_DISABLED = "isEscrowDisabled";
    public static final String KEY_ALLOW_COPE_PERSONAL_ENROLLMENT = "allowCopePersonalSideEnrollment";
    public static final String KEY_ENABLE_INACTIVE_COMPLIANCE = "enableInactiveCompliance";
    public static final String KEY_ALLOW_SECURE_CHANNEL_V3 = "allowSecureChannelVersionV3";
    public static final String KEY_ENABLE_P2P_IA_CERT_SHARE = "enableP2PIACertShare";
    public static final String KEY_ALLOW_DCD_COMPROMISED_DETECTION = "allowDcdForCompromisedDetection";
    public static final String KEY_OPERATIONAL_DATA = "operationalData";
    public static final String KEY_STORE_SSL_PINNING_FAILURE = "storeSSLPinningFailure";
    public static final String KEY_VIDM_CONDITIONAL_ACCESS = "vidmIxraRia";
    public static final String KEY_FEATURED_MODULE_ENABLED = "isFeaturedModuleEnabled";
    public static final String KEY_WORK_HOUR_ACCESS_ENABLED = "workHourAccessEnabled";

    /**
     * Never holds null values, because put() removes the key instead.
     */
    private Map<String, Object> values;

    public ConfigurationFlags() {
        values = new HashMap<>();
    }

    /**
     * Removes all configuration flags.
     */
    public void clear() {
        values.clear();
    }

    /**
     * Gets the configuration value associated with the specified key.
     *
     * @param key the key of the configuration flag to get.
     * @return the configuration value if found, <code>null</code> if not found.
     */
    @Nullable
    public Object get(String key) {
        return values.get(key);
    }

    /**
     * Gets this object as a Map.
     *
     * @return the this object as a Map.
     */
    @NonNull
    public Map<String, Object> toMap() {
        // A copy, so changes to the returned map do not affect these flags.
        return new HashMap<>(values);
    }

    /**
     * Returns the boolean value associated with the specified key
     *
     * @param key the key of the boolean value to get.
     * @return the boolean value associated with the specified key, or false if not found or if the
     * value is not boolean
     */
    public boolean getBoolean(String key) {
        return getBooleanOrDefault(key, false);
    }

    /**
     * Returns the boolean value associated with the specified key
     * or the specified default value if not found or not boolean.
     *
     * @param key the key of the boolean value to get.
     * @return the boolean value associated with the specified key, or the default value if not found
     * or if the value is not boolean
     */
    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        final Object value = values.get(key);
        // Only a real Boolean counts; the string "true" gives the default.
        return value instanceof Boolean ? (boolean) value : defaultValue;
    }

    /**
     * Sets the specified value for the specified key.
     *
     * @param key the key of the value.
     * @param value the value associated with the key.
     * @return <b>this</b> reference.
     */
    public ConfigurationFlags put(String key, @Nullable Object value) {
        // Passing null removes the flag, so get() gives null either way.
        if (value != null) {
            values.put(key, value);
        } else {
            values.remove(key);
        }
        return this;
    }
}
