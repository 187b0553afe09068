/*
 * Keeps the app's enrollment flag, Bluetooth login flag, PIN values, signing alias, per-alias
 * slots and signed-document folders behind one shared object. PIN handling ties three methods
 * together: hasKeystorePin() decides whether hashPin() uses a plain digest or a salted derivation,
 * and getStoredPin() reads the key that matches that branch, so hashPin(input) and getStoredPin()
 * can be compared as strings. The salt is created the first time a salted hash is needed and
 * reused afterwards. reset() disconnects Bluetooth when enrolled, deletes the signed documents,
 * blanks both PIN entries and writes enrollment 0.
 */
package com.bradaria.pivd;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.RandomGenerator;
import com.lanrilor.util.CharArrayUtils;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothServiceInterface;
import com.bradaria.pivd.activity.PIVDSplashActivity;
import com.bradaria.pivd.auth.BluetoothServiceHelper;

import java.io.File;
import java.lang.ref.WeakReference;

import org.koin.java.KoinJavaComponent;
import org.koin.core.qualifier.QualifierKt;

/**
 * Single process-wide instance. Enrollment and Bluetooth flags live in the default preferences,
 * while PIN, salt and sign alias live in the preferences from SDKContextHolder.getInstance().getAppPreferences().
 */
public class AppUtil {
    private static final String TAG = "AppUtil";
    /**
     * Created once by getInstance and never replaced, so the context of the first caller decides
     * which application context is kept.
     */
    private static AppUtil instance;
    public static final String PROVIDER_ENROLLED_KEY = "providerEnrolled";
    public static final String ENTRUST_BLUETOOTH_LOGIN_KEY = "entrustBluetoothLogin";
    public static final String KEYSTORE_PIN_KEY = "keystorePin";
    public static final String BETA_FLAG = "beta";
    public static final String KEYSTORE_PIN_HASH256_KEY = "keystorePinHash256";
    public static final String KEYSTORE_PIN_HASH_SALT_KEY = "keystorePinHashSalt";
    /**
     * Passed to deriveKey in the salted branch of hashPin; hashes already stored were made with
     * whatever count was in force when they were written.
     */
    public static final int PBKDF2_ITERATIONS = 310000;

    /**
     * Only the application context is stored, never the caller's activity, so the singleton does
     * not hold an activity alive.
     */
    private WeakReference<Context> appContextRef;

    private AppUtil(Context context) {
        appContextRef = new WeakReference<>(context.getApplicationContext());
    }

    /**
     * Synchronized so two threads arriving first at once cannot build two instances; later calls
     * ignore their context argument.
     */
    public static synchronized AppUtil getInstance(Context context) {
        if (instance == null) {
            instance = new AppUtil(context);
        }
        return instance;
    }

    @NonNull
    private String getKeystorePinHashSalt() {
        SharedPreferences prefs = SDKContextHolder.getInstance().getAppPreferences();
        String salt = prefs.getString(KEYSTORE_PIN_HASH_SALT_KEY, "");
        if (TextUtils.isEmpty(salt)) {
            byte[] pinSaltBytes = RandomGenerator.generateRandomBytes(
                    (byte) 32);
            salt = Base64.encodeToString(pinSaltBytes, Base64.NO_WRAP);
            // commit() writes synchronously, so the salt is persisted before any hash built on it
            // leaves hashPin().
            prefs.edit().putString(KEYSTORE_PIN_HASH_SALT_KEY, salt).commit();
        }
        return salt;
    }

    /**
     * Bluetooth is torn down only while the enrolled value is 1. Blanking both PIN keys makes
     * hasKeystorePin() false, so the next hashPin() takes the salted branch; the salt, sign alias
     * and slot entries are kept.
     */
    public void reset() {
        if (getProviderEnrolled() == 1) {
            disconnectBluetooth();
        }
        deleteSignedDocuments();
        setKeystorePin("");
        setKeystorePinHash256("");
        setProviderEnrolled(0);
    }

    /**
     * disconnects bluetooth
     */
    public void disconnectBluetooth() {
        // When no service is bound the service teardown is skipped, but the preference values
        // below are still cleared.
        BluetoothServiceInterface bservice = BluetoothServiceHelper.getInstance(appContextRef.get()).getBluetoothService();
        if (bservice != null) {
            bservice.unBind();
            bservice.removeAllListeners();
            bservice.clearBTDeviceStore();
            BluetoothServiceHelper.getInstance(appContextRef.get()).disconnect();
        }

        // Turns off the login flag and blanks autoConnectDevice so neither is used again after the
        // disconnect.
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(appContextRef.get()).edit();
        sp.putBoolean(ENTRUST_BLUETOOTH_LOGIN_KEY, false);
        sp.putString("autoConnectDevice", "");
        sp.commit();
    }

    public void deleteSignedDocuments() {
        // Getting the folder creates it when absent; a null result (storage unmounted or creation
        // failed) skips this part.
        File fileList = getSignedDocsDir();
        if (fileList != null && fileList.listFiles() != null) {
            // Only direct children are deleted; File.delete() returns false for a non-empty
            // subfolder, which is logged and then leaves the folder delete below failing too.
            for (File file : fileList.listFiles()) {
                if (!file.delete()) {
                    LanriLorLog.error(TAG, "Failed to delete pdf signed file.");
                }
            }
            if (!fileList.delete()) {
                LanriLorLog.error(TAG, "Failed to delete pdf signed files folder.");
            }
        }

        // Same steps for the copy kept under the external cache directory.
        File cacheList = getSignedDocsCacheDir();
        if (cacheList != null && cacheList.listFiles() != null) {
            for (File file : cacheList.listFiles()) {
                if (!file.delete()) {
                    LanriLorLog.error(TAG, "Failed to delete pdf signed cache file.");
                }
            }
            if (!cacheList.delete()) {
                LanriLorLog.error(TAG, "Failed to delete pdf signed files cache folder.");
            }
        }
    }

    public boolean isBluetoothLoginEnabled() {
        Context context = appContextRef.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Enrollment is checked first, so a stored true flag still reads as disabled unless the
        // enrolled value is exactly 1.
        return getProviderEnrolled() == 1 && prefs.getBoolean(ENTRUST_BLUETOOTH_LOGIN_KEY, false);
    }

    @SuppressLint("ApplySharedPref")
    public void setBluetoothLoginEnabled(boolean isEnabled) {
        Context context = appContextRef.get();
        // The flag is committed before any disconnect, so it is already false in storage even if
        // the teardown below throws.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ENTRUST_BLUETOOTH_LOGIN_KEY, isEnabled).commit();
        if (!isEnabled) {
            BluetoothServiceInterface bservice = BluetoothServiceHelper.getInstance(context).getBluetoothService();
            // closeConnection runs only when a device is connected; the helper's disconnect() runs
            // either way.
            if (bservice != null && bservice.getConnectedDevice() != null) {
                bservice.closeConnection(bservice.getConnectedDevice());
            }
            BluetoothServiceHelper.getInstance(context).disconnect();
        }
    }

    /**
     * With a keystore PIN entry present, the UTF-8 PIN bytes go through OpenSslCipher.digest;
     * without one, they go to deriveKey with the decoded stored salt and PBKDF2_ITERATIONS. Either
     * result is returned Base64 encoded without line breaks, the same form the stored values are
     * compared in.
     */
    public String hashPin(@NonNull char[] pinChars) {
        byte[] pinBytes = CharArrayUtils.toUtf8Bytes(pinChars);
        byte[] encryptedPinBytes;
        if (hasKeystorePin()) {
            encryptedPinBytes = OpenSslCipher.digest(SecureBuffers.registerBytes(pinBytes, 100));
        } else {
            // Getting the salt may create and persist it, so the first salted hash also fixes the
            // salt for every later one.
            byte[] pinSaltBytes = Base64.decode(getKeystorePinHashSalt(), Base64.NO_WRAP);
            encryptedPinBytes = OpenSslCipher.getInstance().deriveKey(SecureBuffers.registerBytes(pinBytes, 100), SecureBuffers.registerBytes(pinSaltBytes, 100), PBKDF2_ITERATIONS);
        }

        return Base64.encodeToString(SecureBuffers.registerBytes(encryptedPinBytes, 100), Base64.NO_WRAP);
    }

    public String getStoredPin() {
        SharedPreferences prefs = SDKContextHolder.getInstance().getAppPreferences();

        // Mirrors the branch in hashPin(). Returns "" when nothing is stored.
        if (hasKeystorePin()) {
            return prefs.getString(KEYSTORE_PIN_KEY, "");
        } else {
            return prefs.getString(KEYSTORE_PIN_HASH256_KEY, "");
        }
    }

    /**
     * Writing an empty string makes hasKeystorePin() false, which switches hashPin() and
     * getStoredPin() to the salted branch.
     */
    public void setKeystorePin(@NonNull String pin) {
        SDKContextHolder.getInstance().getAppPreferences().edit().putString(KEYSTORE_PIN_KEY, pin).commit();
    }

    /**
     * Holds the salted hash that getStoredPin() returns while no keystore PIN entry exists.
     */
    public void setKeystorePinHash256(@NonNull String pinHash256String) {
        SDKContextHolder.getInstance().getAppPreferences().edit().putString(KEYSTORE_PIN_HASH256_KEY, pinHash256String).commit();
    }

    public Intent createShareIntent(@NonNull Uri uri) {
        // The PDF uri is both the stream extra and the data, and the read-grant flag lets the
        // chosen app open it.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setDataAndType(uri, "application/pdf");
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooserIntent = Intent.createChooser(shareIntent, null);
        // EXTRA_EXCLUDE_COMPONENTS is honoured from API 24 (N), so only there is this app's own
        // splash activity removed from the chooser targets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ComponentName shareClassName = new ComponentName(appContextRef.get(), PIVDSplashActivity.class);
            chooserIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[]{shareClassName});
        }
        return chooserIntent;
    }

    @SuppressLint("ApplySharedPref")
    public void setProviderEnrolled(int enrolled) {
        PreferenceManager.getDefaultSharedPreferences(appContextRef.get()).edit().putInt(PROVIDER_ENROLLED_KEY, enrolled).commit();
    }

    /**
     * Use to determine the PIV provider enrollment status.
     *
     * @return enrollment status stored in the default preferences, 0 when not set
     */
    public int getProviderEnrolled() {
        Context context = appContextRef.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(PROVIDER_ENROLLED_KEY, 0);
    }

    /**
     * Fixed to false; no stored setting is read.
     */
    public boolean isLegacyModeEnabled() {
        return false;
    }

    public boolean isRestrictedModeEnabled() {
        return false;
    }

    /**
     * Use this method to get the cache directory to store signed documents.
     *
     * @return File object to signed docs folder
     */
    public File getSignedDocsCacheDir() {
        File signedDocsDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalCacheDir = appContextRef.get().getExternalCacheDir();
            if (externalCacheDir != null) {
                signedDocsDir = new File(externalCacheDir, AppConstants.SIGNED_DOCS_DIR_NAME);
                if (!signedDocsDir.exists() && !signedDocsDir.mkdir()) {
                    LanriLorLog.error(TAG, "Signed documents cache directory creation failed.");
                    signedDocsDir = null;
                }
            } else {
                LanriLorLog.error(TAG, "External storage cache is not available.");
            }
        } else {
            LanriLorLog.error(TAG, "External storage cache is not available.");
        }

        return signedDocsDir;
    }

    /**
     * Use this method to get the directory to store signed documents.
     *
     * @return File object to signed docs folder
     */
    public File getSignedDocsDir() {
        File signedDocsDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalDir = appContextRef.get().getExternalFilesDir(null);
            if (externalDir != null) {
                signedDocsDir = new File(externalDir, AppConstants.SIGNED_DOCS_DIR_NAME);
                if (!signedDocsDir.exists() && !signedDocsDir.mkdir()) {
                    LanriLorLog.error(TAG, "Signed documents directory creation failed.");
                    signedDocsDir = null;
                }
            } else {
                LanriLorLog.error(TAG, "External storage is not available.");
            }
        } else {
            LanriLorLog.error(TAG, "External storage is not available.");
        }

        return signedDocsDir;
    }

    public void setPurebredSignAlias(@NonNull String alias) {
        SDKContextHolder.getInstance().getAppPreferences().edit().putString(AppConstants.PUREBRED_SIGN_ALIAS_KEY, alias).commit();
    }

    public String getPurebredSignAlias() {
        // Returns an empty string when no alias has been set.
        return SDKContextHolder.getInstance().getAppPreferences().getString(AppConstants.PUREBRED_SIGN_ALIAS_KEY, "");
    }

    /**
     * Reads the Koin-provided preferences named applicationSharedPrefs, keyed as YUBIKEY_SLOT_
     * plus the alias; -1 means no slot is stored, e.g. alias "sign" reads key YUBIKEY_SLOT_sign.
     */
    public int getYubikeySlot(String alias) {
        return KoinJavaComponent.get(SharedPreferences.class, QualifierKt.named("applicationSharedPrefs")).getInt("YUBIKEY_SLOT_" + alias, -1);
    }

    public boolean hasKeystorePin() {
        // True only for a non-empty value under keystorePin; this one check picks the branch in
        // both hashPin() and getStoredPin().
        return !TextUtils.isEmpty(SDKContextHolder.getInstance().getAppPreferences().getString(KEYSTORE_PIN_KEY, ""));
    }

    public void setYubikeySlot(int slot, String alias) {
        // A negative slot removes the key, so reading it back yields -1; apply() writes
        // asynchronously, unlike the commit() calls used elsewhere here.
        if (slot < 0) {
            KoinJavaComponent.get(SharedPreferences.class, QualifierKt.named("applicationSharedPrefs")).edit().remove("YUBIKEY_SLOT_" + alias).apply();
        } else {
            KoinJavaComponent.get(SharedPreferences.class, QualifierKt.named("applicationSharedPrefs")).edit().putInt("YUBIKEY_SLOT_" + alias, slot).apply();
        }
    }
}
