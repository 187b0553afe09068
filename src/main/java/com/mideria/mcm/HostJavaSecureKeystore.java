package com.mideria.mcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The soft keystore's user PIN: kept as a salted PBKDF2 hash, with a limited number of wrong
 * attempts before the PIN locks. Also holds the provisioner the next provisioning uses and the
 * device identifier that replaces the Android id.
 */
public final class HostJavaSecureKeystore {
    static final int MAX_ATTEMPTS = 5;
    private static final String PREFS = "mideria_secure_keystore";
    private static final String KEY_PIN_HASH = "pin_hash";
    private static final String KEY_SALT = "pin_salt";
    private static final String KEY_ATTEMPTS = "attempts_remaining";
    private static final String KEY_BIOMETRIC = "biometric_enabled";
    private static final String KEY_BIOMETRIC_ALLOWED = "biometric_allowed";
    private static final String KEY_PROVISIONER = "provisioner_name";
    private static final String KEY_DEVICE_ID = "non_android_id_device_identifier";

    private HostJavaSecureKeystore() {
    }

    private static SharedPreferences prefs() {
        return HostThreadWrapper.getInstance().getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String hash(String pin, byte[] salt) {
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2 not available", e);
        }
    }

    /** Sets the user PIN of a newly provisioned identity and resets the attempts. */
    public static synchronized void setUserPin(String pin) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        prefs().edit()
                .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(KEY_PIN_HASH, hash(pin, salt))
                .putInt(KEY_ATTEMPTS, MAX_ATTEMPTS)
                .commit();
    }

    /** Checks the PIN; a wrong one uses up an attempt, and none is accepted once locked. */
    static synchronized boolean verifyUserPin(String pin) {
        SharedPreferences prefs = prefs();
        String stored = prefs.getString(KEY_PIN_HASH, null);
        if (stored == null || isPinLocked()) {
            return false;
        }
        byte[] salt = Base64.decode(prefs.getString(KEY_SALT, ""), Base64.NO_WRAP);
        boolean match = MessageDigest.isEqual(stored.getBytes(), hash(pin, salt).getBytes());
        int attempts = match ? MAX_ATTEMPTS : prefs.getInt(KEY_ATTEMPTS, MAX_ATTEMPTS) - 1;
        prefs.edit().putInt(KEY_ATTEMPTS, Math.max(attempts, 0)).commit();
        return match;
    }

    public static synchronized boolean forUserChangePIN(String currentPin, String newPin) {
        if (!verifyUserPin(currentPin)) {
            return false;
        }
        setUserPin(newPin);
        return true;
    }

    public static synchronized boolean isPinLocked() {
        return prefs().getInt(KEY_ATTEMPTS, MAX_ATTEMPTS) <= 0;
    }

    public static synchronized String remainingAttempts() {
        return Integer.toString(prefs().getInt(KEY_ATTEMPTS, MAX_ATTEMPTS));
    }

    /**
     * @return 0 when biometric unlock is enabled, 1 when the policy forbids it, 2 for a wrong PIN
     */
    public static synchronized int verifyUserPinAndEnableBiometric(String pin) {
        if (!prefs().getBoolean(KEY_BIOMETRIC_ALLOWED, true)) {
            return 1;
        }
        if (!verifyUserPin(pin)) {
            return 2;
        }
        prefs().edit().putBoolean(KEY_BIOMETRIC, true).commit();
        return 0;
    }

    public static void setProvisionerName(String provisionerName) {
        prefs().edit().putString(KEY_PROVISIONER, provisionerName).apply();
    }

    public static String getProvisionerName() {
        return prefs().getString(KEY_PROVISIONER, null);
    }

    public static boolean setNonAndroidIdDeviceIdentifier(String identifier) {
        return identifier != null && !identifier.isEmpty()
                && prefs().edit().putString(KEY_DEVICE_ID, identifier).commit();
    }
}
