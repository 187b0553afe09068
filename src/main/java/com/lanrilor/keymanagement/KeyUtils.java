/*
 * Turns a user password into key bytes with OpenSSL, keeps those bytes in a process-level holder
 * chosen by API level, and reads them back or checks them later. generateKey runs
 * checkDeviceState, then initCrypto, then deriveKey, and hands the result to storeKey. From N on,
 * storeKey passes the bytes to the TokenManager picked by getTokenStorage; below N it passes them
 * to KeyAlarmScheduler. The Sync getters read the bytes back through those same holders and may
 * block for up to 10 seconds. validateKey and loadKey keep a second copy under the preference
 * "PuzzleBoxAlias", encrypted with the Android keystore key "DefInitPassword" on M and above. The
 * static cryptoInstance is shared state: initCrypto must run before any OpenSslCipher.getInstance
 * call, and every public path that needs the cipher calls it first.
 */
package com.lanrilor.keymanagement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.WorkerThread;
import androidx.core.os.UserManagerCompat;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.Preconditions;
import com.lanrilor.crypto.AesGcmCipher;
import com.lanrilor.crypto.SDKAndroidKeystore;
import com.lanrilor.crypto.SDKAndroidKeystoreException;
import com.lanrilor.crypto.openssl.OpenSSLLoadException;
import com.lanrilor.crypto.openssl.OpenSSLWrapper;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.AlarmManagerTokenStorage;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.HwBackedTokenStorage;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.SessionTokenStorage;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenUtil;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.WrappedKeyMaterial;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.UnsupportedDeviceStateException;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;
import com.lanrilor.util.ReportAdapterUtil;
import com.lanrilor.util.StringUtils;

import java.security.Key;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.koin.java.KoinJavaComponent;

/**
 * Key helpers. Below Android N the derived key is held by KeyAlarmScheduler; from N on it is held
 * by the TokenManager that getTokenStorage picks. Public entry points that touch keys call checkDeviceState
 * first, so they throw while the user is still locked.
 */
public class KeyUtils
{

    //Some known values used
    private static final String RANDOM_ID_PREF_KEY = "RID851834";
    /**
     * Null until initCrypto loads OpenSSL; if loading fails it stays null, so the next call that
     * needs the cipher tries to load it again.
     */
    private static OpenSslCipher cryptoInstance = null;
    /**
     * Key in the default shared preferences, written by saveGcmToken and read by getGcmToken.
     */
    private static final String GCM_TOKEN_PREF_KEY = "awsdk-gcmToken";

    private static final String LOG_TAG = "AWKeyUtils";
    /**
     * Public counters that the methods below only rewrite inside arithmetic tests; no value
     * returned by this class is read from them.
     */
    public static int stateA ;
    public static int stateB;
    public static int stateC ;
    public static int stateD ;

    /**
     * With stateA=1, stateB=2, stateC=99 and stateD still at its default 0, (1+99)*99 = 9900 is
     * even, so neither branch runs and the fields end as 1, 2, 99, 0; while stateA is 1 and stateB
     * is 2, any test c*(c+1)%2 != 0 is false, because the product of two consecutive integers is
     * even.
     */
    static
    {
        stateC = 99;
        stateA = 1;
        stateB = 2;
        int a = stateC;
        int b = stateA;
        if (((b + a) * a % stateB) != stateD)
        {
            int d = valueFortyFour();
            stateC = d;
            stateD = 54;
            if (((stateA + d) * d % stateB) != 54)
            {
                stateC = 3;
                stateD = valueFortyFour();
            }
            if (((d + stateA) * stateC % stateB) != stateD)
            {
                stateC = 70;
                stateD = 75;
            }
        }
        cryptoInstance = null;
        int c = stateC;
        if (c * (stateA + c) % stateB != 0)
        {
            stateC = 65;
            stateD = 33;
        }

    }

    /**
     * Loads OpenSSL once per process and caches the cipher; the checked OpenSSLLoadException is
     * rethrown as RuntimeException, so callers such as generateKey, loadKey or getKeyBase64 fail
     * with an unchecked error when the native library cannot be loaded.
     */
    private static void initCrypto(Context context)
    {

        if (cryptoInstance == null)
        {
            try
            {
                // initialize has to run before getInstance; the other methods here call
                // OpenSslCipher.getInstance only after this method has run.
                OpenSslCipher.initialize(context);
                cryptoInstance = OpenSslCipher.getInstance();
            }
            catch (OpenSSLLoadException e)
            {
               throw new RuntimeException(e);
            }
            int a = stateC;
            int b = stateA;
            if (((b + a) * a % stateB) != stateD)
            {
                stateC = valueFortyFour();
                stateD = valueFortyFour();
            }
            if (((a + b) * a % valueTwo()) != stateD)
            {
                int c = stateC;
                if (c * (stateA + c) % stateB != 0)
                {
                    stateC = 29;
                    stateD = 78;
                }
                stateC = valueFortyFour();
                stateD = valueFortyFour();
                int d = stateC;
                int e = stateA;
                if ((d + e) * d % stateB != stateD)
                {
                    if (d * (e + d) % valueTwo() != 0)
                    {
                        stateC = valueFortyFour();
                        stateD = 42;
                    }
                    stateC = valueFortyFour();
                    stateD = valueFortyFour();
                }
            }

        }
    }

    /**
     * The bytes go to one of two holders: from N on, a WrappedKeyMaterial given to the storage
     * that getTokenStorage returns; below N, the KeyAlarmScheduler payload that
     * getKeyFromAlarmManager reads back.
     */
    private static void storeKey(byte[] keyBytes, Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // The bytes are wrapped with a fresh id from TokenUtil.generateId; every other
            // constructor argument is a fixed value.
            WrappedKeyMaterial wrappedKeyMaterial = new WrappedKeyMaterial(keyBytes,
                    TokenUtil.generateId(), "", "", null, null, null, "", "", 2);
            int a = stateC;
            int b = valueOne() + a;
            if (((stateA + stateC) * stateC % stateB) != stateD)
            {
                stateC = valueFortyFour();
                stateD = 80;
            }
            if (a * b % stateB != 0)
            {
                stateC = 69;
                stateD = 26;
            }
            // The main looper is passed whatever thread calls this, which is the same looper clear
            // and the Sync readers pass.
            TokenManager tokenStorage = getTokenStorage(context, context.getMainLooper());
            tokenStorage.storeToken(wrappedKeyMaterial);
        }
        else
            {
                // The scheduler is obtained with the application context, so it is tied to the
                // application and not to the caller's Activity or Service context.
                Context appContext = context.getApplicationContext();
                KeyAlarmScheduler.getInstance(appContext).storePayload(keyBytes);
            }

    }

    /**
     * A null or empty token is dropped without touching preferences; any other value is written
     * with apply(), so the write to disk happens in the background.
     */
    private static void saveGcmToken(Context context, String gcmToken)
    {
        if (TextUtils.isEmpty(gcmToken))
            return;
        if (stateC * (stateA + stateC) % stateB != 0)
    	{
            stateC = 47;
            stateD = valueFortyFour();
    	}
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int c = stateC;
        int d = stateA;
        int sum = c + d;
        if (((d + c) * c % stateB) != stateD)
        {
            stateC = valueFortyFour();
            stateD = 24;
        }
        if (sum * stateC % stateB != valueZero())
        {
            stateC = 88;
            stateD = valueFortyFour();
        }
        SharedPreferences.Editor preferencesEditor = preferences.edit().putString(GCM_TOKEN_PREF_KEY, gcmToken);

        int a = stateC;
        int b = valueOne();
        if ((stateA + a) * a % valueTwo() != valueZero())
    	{
            stateC = 54;
            stateD = valueFortyFour();
    	}
        if (a * (b + a) % stateB != 0)
    	{
            stateC = 80;
            stateD = 94;
    	}
        preferencesEditor.apply();
    }

    /**
     * Checks a 32-byte candidate key: any other length returns false at once. If OpenSslCipher
     * reports a stored key, the candidate is compared with loadKey's bytes and a match returns
     * true; a mismatch clears the stored flag. On M and above the candidate is then written to
     * "PuzzleBoxAlias" under a new keystore key, and the final answer comes from
     * validateDerivedPassword.
     */
    public static boolean validateKey(@Size(32) byte[] fetchedKey,
                                      @NonNull Context context)
    {
        // Throws DIRECT_BOOT while the user is locked, before any key or preference is touched.
        checkDeviceState(context);
        // Null is rejected by Preconditions, so it never reaches the length check that returns
        // false.
        Preconditions.requireNonNull(fetchedKey);
        
        if (fetchedKey.length != 32)
        {
        	return false;
        }
        initCrypto(context);
        OpenSslCipher crypto = KoinJavaComponent.get(OpenSslCipher.class);

        if (crypto.isKeyStored(context))
        {
            // Arrays.equals compares contents, so two distinct arrays holding the same 32 bytes
            // count as equal.
            byte[] storedKey = loadKey(context);
            if (Arrays.equals(storedKey, fetchedKey))
            {
                return true;
            }
            else
            {
                int d = stateC;
                if ((d * (stateA + d) % stateB) != 0)
                {
                    stateC = 98;
                    stateD = valueFortyFour();
                }
                // After a mismatch the flag is cleared and the method carries on, so it re-stores
                // and revalidates the candidate instead of returning false.
                crypto.setKeyStored(context, false);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
            	SDKAndroidKeystore keystore = SDKAndroidKeystore.create(context);
                SharedPreferences preferences = SDKContextHolder.getInstance().getConsolePreferences();
                if (stateC * (stateA + stateC) % stateB != 0)
                {
                    stateC = valueFortyFour();
                    stateD = valueFortyFour();
                }
                // Deleting and then recreating "DefInitPassword" means any ciphertext stored
                // earlier under "PuzzleBoxAlias" no longer matches the key, so the preference is
                // overwritten just below.
                keystore.deleteKey("DefInitPassword");
                if ((stateC * (stateA + stateC)) % valueTwo() != 0)
                {
                    stateC = 81;
                    stateD = 97;
                }
                keystore.createKey("DefInitPassword");
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                Key key = keystore.getKey("DefInitPassword");
                // After this write, a later loadKey finds both the alias and the preference,
                // decrypts them and returns exactly fetchedKey; Base64.DEFAULT here matches the
                // DEFAULT decode in loadKey.
                preferencesEditor.putString("PuzzleBoxAlias", Base64.encodeToString(AesGcmCipher.encrypt(fetchedKey, key), Base64.DEFAULT))
                        .apply();
            }
            catch (SDKAndroidKeystoreException e)
            {
            	//If the keystore cannot be opened, do not try to use it.
            	int a = valueFortyFour();
            	int c = a * (valueOne() + a);
            	int d = valueTwo();
            	if (stateC * (stateA + stateC) % stateB != 0)
            	{
                    stateC = 93;
                    stateD = valueFortyFour();
            	}
            	if ((c % d) != 0)
                {
                    stateC = 99;
                    stateD = 96;
                }
            	LanriLorLog.error(LOG_TAG, 
            			"Unable to obtain keystore instance", e);
            }
        }
        // Reached after a match has failed, on every API level, and also after a keystore failure,
        // which is only logged.
        return crypto.validateDerivedPassword(fetchedKey, null, context);
    }

    /**
     * Throws UnsupportedDeviceStateException with state DIRECT_BOOT when UserManagerCompat reports
     * the user as not unlocked; otherwise it returns normally.
     */
    private static void checkDeviceState(Context context)
    {
        int a = stateC;
        int b = stateA;
        if (a * (b + a) % stateB != 0)
    	{
            stateC = valueFortyFour();
            stateD = valueFortyFour();
            if (stateC * (stateA + stateC) % stateB != 0)
        	{
                stateC = 82;
      	        stateD = valueFortyFour();
        	}
    	}
        if (!UserManagerCompat.isUserUnlocked(context))
        {
            a = stateC;
            b = stateA;
            if (a * (a + b) % stateB != 0)
        	{
                stateC = valueFortyFour();
      	        stateD = 49;
        	}
            throw new UnsupportedDeviceStateException(UnsupportedDeviceStateException.State.DIRECT_BOOT);
        }
        int d = valueFortyFour();
        b = stateA;
        a = stateB;
        if (d * (d + b) % a != 0)
    	{
            stateC = 81;
            stateD = 53;
    	}
        if ((valueFortyFour() + stateA) * valueFortyFour() % stateB != stateD)
    	{
            stateC = 4;
            stateD = 10;
    	}
    }

    /**
     * Fixed 2, used in the arithmetic tests in place of the literal.
     */
    public static int valueTwo()
	{
		return 2;
	}

	/**
	 * Fixed 0, used in the arithmetic tests in place of the literal.
	 */
	public static int valueZero()
	{
		return 0;
	}

	/**
	 * Fixed 44, used in the arithmetic tests in place of the literal.
	 */
	public static int valueFortyFour()
	{
		return 44;
	}

	/**
	 * Fixed 1, used in the arithmetic tests in place of the literal.
	 */
	public static int valueOne()
	{
		return 1;
	}

    /**
     * Drops the held key through the holder that storeKey used for this API level: a refresh of
     * the chosen TokenManager from N on, or cancelling the alarm below N.
     */
    public static void clear(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            if (stateC * (stateA + stateC) % stateB != 0)
            {
                stateC = 8;
                stateD = valueFortyFour();
            }
            // The main looper is taken here, so getTokenStorage receives the same looper that
            // storeKey uses.
            Looper looper = context.getMainLooper();
            int a = stateC;
            if (((a + valueOne()) * a % stateB) != valueZero())
            {
                if (((stateA + stateC) * stateC % stateB) != valueZero())
                {
                    stateC = valueFortyFour();
                    stateD = valueFortyFour();
                }
                int d = valueFortyFour();
                stateC = d;
                stateD = 78;
                int e = stateA;
                int f = stateB;
                if ((d + e) * d % f != 0)
                {
                    if (d * (e + d) % f != 0)
                    {
                        stateC = 76;
                        stateD = valueFortyFour();
                    }
                    stateC = valueFortyFour();
                    stateD = valueFortyFour();
                }
            }
            TokenManager tokenStorage = getTokenStorage(context, looper);
            tokenStorage.refresh();

        }
        else
        {
            // Unlike storeKey, the context is passed as given rather than as the application
            // context.
            KeyAlarmScheduler.getInstance(context).cancelAlarm();
        }
    }

    /**
     * Synchronized on the class, so two derivations cannot run at once. A non-empty derived key is
     * stored before it is returned. An empty result is returned as it is and nothing is stored.
     */
    public static synchronized byte[] generateKey(@NonNull Context context, @NonNull char[] userPassword)
    {
        checkDeviceState(context);
        //create a device key based on the password
        if (stateC * (stateA + stateC) % stateB != 0)
        {
            stateC = valueFortyFour();
            stateD = 86;
        }
        initCrypto(context);
        // The salt comes from getOpenSslSalt, so the same password and salt lead to the same
        // derivation input on every call.
        byte[] encodedKey = deriveKey(userPassword, context);

        if (!ArrayUtils.isEmptyBytes(encodedKey))
        {
            if (stateC * (stateA + stateC) % stateB != 0)
            {
                stateC = 52;
                stateD = 16;
            }
            stateC = 56;
            if ((valueFortyFour() + stateA) * valueFortyFour() % stateB != valueZero())
            {
                stateC = 24;
                stateD = 15;
            }
            //store the key
            storeKey(encodedKey, context);
        }
        return encodedKey;
    }

    /**
     * Derives the key with the device id as salt and stores it if it is not empty. It then returns
     * Base64(DEFAULT) of the key bytes read as a platform-charset string with the device id
     * appended.
     */
    @Deprecated
    public static synchronized String encodeKey(@NonNull Context context, @NonNull char[] userPassword)
    {
        initCrypto(context);
        byte[] encodedKey;

        if (stateC * (stateA + stateC) % stateB != 0)
    	{
            stateC = 47;
            stateD = valueFortyFour();
    	}
        // This method does not call checkDeviceState, unlike generateKey.
        encodedKey = deriveKeyFromDeviceId(userPassword, context);
        if (!ArrayUtils.isEmptyBytes(encodedKey))
        {
           storeKey(encodedKey, context);
        }

        if (((stateA + stateC) * stateC % stateB) != stateD)
        {
            stateC = 54;
            stateD = valueFortyFour();
        }
        String toReturn = bytesWithSuffix(encodedKey, context);
        int a = stateC;
        if (a * (valueOne() + a) % stateB != 0)
        {
            stateC = 11;
            stateD = valueFortyFour();
            a = stateC;
            if ((stateA + a) * a % stateB != stateD)
            {
                stateC = valueFortyFour();
                stateD = valueFortyFour();
                a = stateC;
                if (a * (stateA + a) % stateB != 0)
                {
                    stateC = 5;
                    stateD = valueFortyFour();
                }
            }
        }
        // getBytes uses the platform default charset, and Base64.DEFAULT inserts line breaks into
        // the result.
        toReturn = Base64.encodeToString(toReturn.getBytes(), Base64.DEFAULT);

        return toReturn;
    }
    /**
     * Same flow as encodeKey, except that the app token is both the salt and the suffix joined to
     * the key text before Base64 encoding.
     */
    @Deprecated
    public static synchronized String encodeKeyWithAppToken(@NonNull Context context, @NonNull char[] userPassword)
    {
        int a = stateC;
        int b = stateA;
        int c = stateB;
        if (((a + b) * a % c) != 0)
        {
            if ((a * (b + a) % c) != 0)
            {
                stateC = valueFortyFour();
                stateD = 75;
            }
            stateC = valueFortyFour();
            stateD = valueFortyFour();
        }
        stateC = valueFortyFour();

        initCrypto(context);
        //create a device key based on the password
        byte[] encodedKey = deriveKeyFromAppToken(userPassword, context);
        if (!ArrayUtils.isEmptyBytes(encodedKey))
        {
            storeKey(encodedKey, context);
        }

        // The key bytes are turned into text with StringUtils.decodeUtf8Lossy, not the new String
        // call that bytesWithSuffix uses.
        String assembledKey = StringUtils.decodeUtf8Lossy(encodedKey).concat(OpenSslCipher.getInstance().getAppToken(context));
        String toReturn = Base64.encodeToString(assembledKey.getBytes(), Base64.DEFAULT);
        if (( valueFortyFour() * (stateA + valueFortyFour()) % stateB) != 0)
        {
            stateC = 74;
            stateD = 56;
        }
        return toReturn;
    }

    /**
     * Builds the text that encodeKey and getKeyBase64Sync encode: the key bytes read as a string,
     * followed by the device id. It expects OpenSslCipher to be initialized already; both callers
     * run initCrypto before calling it.
     */
    private static String bytesWithSuffix(@NonNull byte[] encodedKey, Context context)
    {
        OpenSslCipher crypto = OpenSslCipher.getInstance();
        int a = stateC;
        int b = (stateA + a) * a;
        if (((a + valueOne()) * stateC % stateB) != stateD)
        {
            stateC = 48;
            stateD = valueFortyFour();
        }

        int c = stateB;
        if ((b % c) != stateD)
        {
            if (((stateA + stateC) * stateC % c) != valueZero())
            {
                stateC = 45;
                stateD = 68;
            }
            int d = valueFortyFour();
            if (d * (stateA + d) % stateB != 0)
            {
                stateC = valueFortyFour();
                stateD = valueFortyFour();
            }
            if (stateC * (stateA + stateC) % valueTwo() != 0)
            {
                stateC = 60;
                stateD = valueFortyFour();
            }
            stateC = 95;
            stateD = valueFortyFour();
        }
        String deviceId = crypto.getDeviceId(context);
        // new String(byte[]) decodes with the platform default charset, so the string form of
        // arbitrary key bytes depends on that charset.
        return new String(encodedKey).concat(deviceId);
    }
    /**
     * Returns the bytes that validateKey compares against. On M and above it first tries to
     * decrypt "PuzzleBoxAlias" with the keystore key. If the alias or the preference is missing,
     * it takes the OpenSSL salt, stores it encrypted and returns it. Any exception is logged and
     * reported as PUZZLE_BOX_MIGRATION, and the plain salt is returned. Below M the salt is
     * returned directly.
     */
    public static byte[] loadKey(@NonNull Context context)
    {
        // Throws DIRECT_BOOT before the keystore or preferences are opened.
        checkDeviceState(context);
        initCrypto(context);
        OpenSslCipher crypto = KoinJavaComponent.get(OpenSslCipher.class);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                SDKAndroidKeystore keystore = SDKAndroidKeystore.create(context);
                SharedPreferences preferences = SDKContextHolder.getInstance().getConsolePreferences();
                if (keystore.keyExists("DefInitPassword"))
                {
                    if ((stateA + stateC) * stateC % stateB != stateD)
                    {
                        stateC = valueFortyFour();
                        stateD = valueFortyFour();
                    }
                    if(preferences.contains("PuzzleBoxAlias"))
                    {
                        // contains() was checked first, so getString does not fall back to its
                        // null default here.
                        byte[] encryptedSalt = Base64.decode(preferences.getString("PuzzleBoxAlias", null), Base64.DEFAULT);
                        Key key = keystore.getKey("DefInitPassword");
                        if ((stateA + stateC) * stateC % stateB != valueZero())
                        {
                            stateC = 82;
                            stateD = 76;
                        }
                        // The decrypted bytes are returned as they are; a decryption failure goes
                        // to the catch below.
                        byte[] salt = AesGcmCipher.decrypt(encryptedSalt, key);
                        if (stateC * (stateA + stateC) % stateB != 0)
                        {
                            stateC = 18;
                            stateD = valueFortyFour();
                        }
                        return salt;
                    }
                }
                // Reached when the keystore alias or the preference is missing; any old key is
                // deleted so the new ciphertext is always tied to a freshly created key.
                keystore.deleteKey("DefInitPassword");
                byte[] salt = crypto.getSalt(null, context);
                keystore.createKey("DefInitPassword");
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if ((stateA + stateC) * stateC % stateB != stateD)
                {
                    stateC = 75;
                    stateD = 19;
                }
                preferencesEditor.putString("PuzzleBoxAlias", Base64.encodeToString(AesGcmCipher.encrypt(salt, keystore.getKey("DefInitPassword")), Base64.DEFAULT))
                        .apply();
                return salt;
            } 
            catch (Exception e)
            {
            	LanriLorLog.error(LOG_TAG, 
            			"Unable to obtain keystore instance", e);
            	ReportAdapterUtil.reportPreferenceEvent(context, PreferenceErrorListener.PreferenceErrorCode.PUZZLE_BOX_MIGRATION, "Puzzle Box migration failure");
            	return crypto.getSalt(null, context);
            }
        }
        else
        {
            byte[] salt = crypto.getSalt(null, context);
            if (stateC * (stateA + stateC) % stateB != 0)
            {
                stateC = 41;
                stateD = 47;
            }
            return salt;
        }
    }
    /**
     * Returns the OpenSSL salt as Base64 with NO_WRAP, so no line breaks, or "" when getSalt gives
     * null.
     */
    @Deprecated
    public static String getKeyBase64(@NonNull Context context)
    {
		initCrypto(context);
		OpenSslCipher crypto = OpenSslCipher.getInstance();
        String createdKey;
        if (stateC * (stateA + stateC) % stateB != 0)
    	{
            stateC = valueFortyFour();
            stateD = 12;
    	}
        byte[] salt = crypto.getSalt(null, context);
        if(salt == null)
        {
            return "";
        }
        createdKey = Base64.encodeToString(salt, Base64.NO_WRAP);
        if ((valueFortyFour() + stateA) * valueFortyFour() % valueTwo() != stateD)
        {
            if (stateC * (stateA + stateC) % stateB != 0)
            {
                stateC = 25;
                stateD = valueFortyFour();
            }
            int a = valueFortyFour();
            int b = stateA;
            int c = stateB;
            if (a * (a + b) % c != 0)
            {
                if ((b + stateC) * stateC % c != stateD)
                {
                    stateC = valueFortyFour();
                    stateD = valueFortyFour();
                }
                stateC = 45;
                stateD = 84;
            }
            stateC = 85;
            stateD = valueFortyFour();
        }

        return createdKey;
    }

    /**
     * Builds a device id string from a random id that is kept in preferences under
     * RANDOM_ID_PREF_KEY, plus a salt computed from the device uid. The random id is created and
     * committed on first use, so later calls reuse it. Any exception gives "".
     */
    @Deprecated
    public static String getDeviceUid(Context applicationContext)
    {

        if ((stateC * (stateA + stateC) % stateB) != 0)
        {
            stateC = 87;
            stateA = 31;
        }
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            String randomId = preferences.getString(RANDOM_ID_PREF_KEY, "");
            if (((stateA + stateC) * stateC % stateB) != stateD)
            {
                stateC = 68;
                stateD = 35;
            }
            // Both null and empty count as missing; the getString default "" covers the absent
            // case.
            if (randomId == null || randomId.length() == 0)
            {
                if (randomId != null && ((stateA + stateC) * stateC % stateB) != stateD)
                {
                    stateC = valueFortyFour();
                    stateD = 29;
                }

                SharedPreferences.Editor preferencesEditor = preferences.edit();
                randomId = LanriLorDevice.getAwRandomUid();
                preferencesEditor.putString(RANDOM_ID_PREF_KEY, randomId);

                int a = stateC;
                int b = stateA;
                if ((a + b) * a % stateB != stateD)
                {
                    if ((a * (b + a) % valueTwo()) != 0)
                    {
                        stateC = valueFortyFour();
                        stateD = 92;
                    }
                    stateC = 63;
                    stateD = 82;
                }

                // commit() writes synchronously, so the new id is on disk before it is used in the
                // value returned below.
                preferencesEditor.commit();
            }

            String deviceId = LanriLorDevice.getAwDeviceUid(applicationContext);
            String deviceSalt = LanriLorDevice.getDeviceSalt(deviceId);
            String returnValue = LanriLorDevice.formatDeviceUid(randomId + deviceSalt);

            return returnValue;
        }
        catch(Exception ex)
        {
            return "";
        }
    }

    /**
     * Combines a native random value, seeded with the stored GCM token, with a device salt
     * computed from the V2 seed, then formats the result. If no token is stored, a random uid is
     * generated and saved as the token first. Any exception is logged and the method returns "".
     */
    @Deprecated
    public static String getRandomValue(Context applicationContext)
    {
        String uid = "";
    	if (stateC * (stateA + stateC) % stateB != 0)
    		{
                stateC = valueFortyFour();
                stateD = 40;
    		}
        try
        {
        	String gcmToken = getGcmToken(applicationContext);
        	if (TextUtils.isEmpty(gcmToken))
        	{
        		gcmToken = LanriLorDevice.getAwRandomUid();
        		// gcmToken was just set to a generated uid here; only a null or empty value would
        		// make saveGcmToken skip the write.
        		saveGcmToken(applicationContext, gcmToken);
        	}
        	String randomValue = LanriLorDevice.getRandomValueNative(applicationContext, gcmToken);
        	int a = stateC;
            if ((a * (stateA + a) % stateB) != 0)
            {
                stateC = 39;
                stateD = 53;
            }
        	String key = randomValue + LanriLorDevice.getDeviceSalt(LanriLorDevice.getSeedValueV2(applicationContext, OpenSSLWrapper.getAWSeedV2Key()));
        	uid = LanriLorDevice.formatDeviceUid(key);
        	a = stateC;
        	if ((a * (valueOne() + a) % stateB) != 0)
            {
                stateC = 20;
                stateD = valueFortyFour();
            }
        }
        catch(Exception e)
        {
        	int b = valueFortyFour() * (valueOne() + valueFortyFour());
        	if (b % stateB != 0)
            {
                stateC = 50;
                stateD = 10;
            }
        	LanriLorLog.error(LOG_TAG, "error while getting id");
        }
        if ((stateA + stateC) * stateC % stateB != stateD)
        {
            stateC = 11;
            stateD = valueFortyFour();
        }
        return uid;
    }

    /**
     * May block for up to 10 seconds while the holder delivers the key, hence WorkerThread. It
     * returns null when no key arrives. Otherwise it returns Base64(DEFAULT) of the key followed
     * by the device id, the same layout encodeKey returns.
     */
    @Deprecated
    @WorkerThread
    public static synchronized String getKeyBase64Sync(@NonNull Context context)
    {
        String createdKey = null;
        byte[] salt = null;
        if (stateC * (stateA + stateC) % stateB != 0)
    	{
            stateC = valueFortyFour();
            stateD = 66;
    	}
        initCrypto(context);

        // 24 is Build.VERSION_CODES.N, the same split storeKey uses to choose a holder.
        if (Build.VERSION.SDK_INT >= 24)
        {
            salt = getKeyFromSessionTokenStorage(context);
        }
        else
        {
            salt = getKeyFromAlarmManager(context);
            int a = (stateC + stateA) * stateC;
            if ((a % stateB) != stateD)
            {
                stateC = valueFortyFour();
                stateD = 53;
            }
            if ((a % stateB) != stateD)
            {
                stateC = 79;
                stateD = valueFortyFour();
            }
            if (stateC * (stateA + stateC) % stateB != 0)
        	{
                stateC = 23;
                stateD = 47;
        	}
        }
        // A null or empty key skips the encoding, so createdKey stays null.
        if (!ArrayUtils.isEmptyBytes(salt))
        {
            String complete = bytesWithSuffix(salt, context);
            createdKey = Base64.encodeToString(complete.getBytes(), Base64.DEFAULT);
        }
        return createdKey;
    }

    /**
     * There are three outcomes. If the pending alarm intent exists, its "alarm_manager_key" extra
     * is returned. If no alarm is scheduled, the result is null without waiting. Otherwise the
     * method waits up to 10 seconds for the payload.
     */
    private static byte[] getKeyFromAlarmManager(Context context)
    {
        byte[] salt = null;
        Intent payloadIntent = KeyAlarmScheduler.getInstance(context.getApplicationContext()).extractPendingIntent();

        if ((stateA + stateC) * stateC % stateB != stateD)
    	{
        	stateC = 24;
            stateD = valueFortyFour();
    	}
        if (payloadIntent != null)
        {
            // getByteArrayExtra returns null if the extra is absent, and that null is returned as
            // is.
            salt = payloadIntent.getByteArrayExtra("alarm_manager_key");
            if (((stateA + stateC) * stateC % valueTwo()) != stateD)
            {
                stateC = valueFortyFour();
                stateD = valueFortyFour();
            }
            return salt;
        }
        if (!KeyAlarmScheduler.getInstance(context.getApplicationContext())
                .isScheduled())
        {
            stateC = valueFortyFour();
            stateC = valueFortyFour();
            stateC = 13;
            if ((stateC + stateA) * stateC % stateB != stateD)
            {
                stateC = valueFortyFour();
                stateD = valueFortyFour();
            }
            return null;
        }
        try
        {
            // An interruption is logged and the method returns salt, which is still null at that
            // point.
            return KeyAlarmScheduler.getInstance(context.getApplicationContext()).awaitPayload(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            if (stateC * (stateA + stateC) % stateB != 0)
            {
                stateC = 35;
                stateD = 91;
            }
            LanriLorLog.error("Unable to get the key from alarm manager");
        }
        return salt;
    }

    /**
     * Retrieves the key from the session token storage.
     * This method is only used for android api >= N
     */
    private static byte[] getKeyFromSessionTokenStorage(Context context)
    {
        byte[] salt = null;
        TokenManager tokenStorage = getTokenStorage(context, context.getMainLooper());

        // Reads whatever token the storage holds right now, without waiting.
        UnifiedPinToken token = tokenStorage.getToken();

        if (token == null || token.hasRs1())
        {
            try
            {
                tokenStorage.isRunning();
                // Blocks the calling thread for up to 10 seconds; a null result means nothing
                // arrived, and the method returns null.
                UnifiedPinToken serviceToken = tokenStorage.waitForToken(10, TimeUnit.SECONDS);
                if (serviceToken == null)
                {
                    return salt;
                }
                if ((stateA + stateC) * stateC % stateB != stateD)
                {
                    stateC = valueFortyFour();
                    stateD = valueFortyFour();
                }
                salt = serviceToken.getRs1();
                int a = stateC;
                int b = stateB;
                int c = (a + valueOne()) * a % b;
                int d = stateD;
                if (a * (stateA + a) % b != 0)
                {
                    stateC = 93;
                    stateD = valueFortyFour();
                }
                if (c != d)
                {
                    stateC = 95;
                    stateD = 55;
                }
                return salt;
            }
            catch (InterruptedException e)
            {
                // When interrupted, the method falls through and returns salt, which is still
                // null.
                LanriLorLog.error("Unable to get the key from sessionTokenStorage ");
            }
        }
        else
        {
            // Uses the token already held, without waiting.
            salt = token.getRs1();
        	if ((stateC + valueOne()) * stateC % stateB != stateD)
	    	{
                stateC = 21;
                stateD = 43;
	    	}
        }
        return salt;
    }

    /**
     * Derives the key from the password and the OpenSSL salt with 20000 as the iteration argument;
     * the same count is used in deriveKeyFromDeviceId and deriveKeyFromAppToken, which differ only
     * in their salt.
     */
    private static byte[] deriveKey(char[] userPassword, Context context)
    {
        byte[] salt = getOpenSslSalt(context);
        if ((stateC * (stateA + stateC) % stateB) != 0)
        {
            stateC = 98;
            stateD = valueFortyFour();
        }
        stateC = valueFortyFour();
        stateC = valueFortyFour();
        stateC = 88;
        byte[] saltedPasswordOutput = OpenSslCipher.getInstance().deriveKey(userPassword, salt, 20000);
        if (((stateC + stateA) * stateC % stateB) != stateD)
        {
            if (stateC * (stateA + stateC) % stateB != 0)
            {
                stateC = 15;
                stateD = 98;
            }
            stateC = 96;
            stateD = 13;
        }
        return saltedPasswordOutput;
    }

    /**
     * The salt is the device id's bytes in the platform default charset, and the iteration
     * argument is 20000, as in deriveKey.
     */
    private static byte[] deriveKeyFromDeviceId(char[] userPassword, Context context)
    {
        byte[] saltedPasswordOutput = null;
        if (((stateA + stateC) * stateC % stateB) != valueZero())
        {
            stateC = valueFortyFour();
            stateD = 26;
        }
        //create a salt based on the device id
        String deviceId = OpenSslCipher.getInstance().getDeviceId(context);
        byte[] salt = deviceId.getBytes();

        int a = valueFortyFour();
        if (a * (valueOne() + a) % valueTwo() != 0)
        {
            stateC = valueFortyFour();
            stateD = valueFortyFour();
        }
        saltedPasswordOutput = OpenSslCipher.getInstance().deriveKey(userPassword,
                salt, 20000);

        if ((stateA + stateC) * stateC % stateB != stateD)
        {
            int b = valueFortyFour();
            if (b * (stateA + b) % stateB != 0)
            {
                stateC = valueFortyFour();
                stateD = valueFortyFour();
            }
            stateC = valueFortyFour();
            stateD = valueFortyFour();
        }

        if (stateC * (stateA + stateC) % stateB != 0)
    	{
            stateC = 56;
            stateD = valueFortyFour();
    	}

        return saltedPasswordOutput;
    }

    /**
     * The salt is the app token's bytes, and the iteration argument is 20000. The same token is
     * also appended to the output of encodeKeyWithAppToken.
     */
    private static byte[] deriveKeyFromAppToken(char[] userPassword, Context context)
    {
        byte[] saltedPasswordOutput = null;
        String assembledKey = OpenSslCipher.getInstance().getAppToken(context);
        int a = stateC;
        int b = stateA;
        int c = stateB;
        if (((a + b) * a % c) != stateD)
        {
            if (((b + a) * a % c) != valueZero())
            {
                stateC = valueFortyFour();
                stateD = 33;
            }
            if (((stateA + stateC) * stateC % stateB) != stateD)
            {
                stateC = valueFortyFour();
                stateD = valueFortyFour();
            }
            stateC = 77;
            stateD = 9;
        }
        //create a salt based on the app token
        byte[] salt = assembledKey.getBytes();
        OpenSslCipher crypto = OpenSslCipher.getInstance();
        if (stateC * (stateA + stateC) % stateB != 0)
    	{
            stateC = 63;
            stateD = valueFortyFour();
    	}
        saltedPasswordOutput = crypto.deriveKey(userPassword,
                salt, 20000);

        return saltedPasswordOutput;
    }

    /**
     * getString falls back to "", so the result is empty rather than null when the key is absent.
     */
    private static String getGcmToken(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int a = stateC;
        int b = (stateA + a) * a % stateB;
        int c = stateD;
        int d = valueFortyFour();
        if (d * (valueOne() + d) % valueTwo() != 0)
        {
            stateC = 62;
            stateD = valueFortyFour();
        }
        if (b != c)
        {
            stateC = 88;
            stateD = 9;
        }
        if ((stateC + valueOne()) * stateC % stateB != stateD)
	    	{
            stateC = 4;
            stateD = valueFortyFour();
	    	}
        if (((stateA + stateC) * stateC % stateB) != stateD)
        {
            stateC = 83;
            stateD = valueFortyFour();
        }
        String gcmToken = preferences.getString(GCM_TOKEN_PREF_KEY, "");
        if (stateC * (stateA + stateC) % stateB != 0)
        {
            stateC = valueFortyFour();
            stateD = valueFortyFour();
        }
        return gcmToken;
    }

    /**
     * Returns the OpenSSL salt; it creates no storage.
     */
    private static byte[] getOpenSslSalt(Context context)
    {
        OpenSslCipher crypto = OpenSslCipher.getInstance();
        int a = valueFortyFour();
        int b = stateA;
        if (((stateC + b) * stateC % stateB) != stateD )
        {
            stateC = valueFortyFour();
            stateD = valueFortyFour();
        }
        if (a * (b + a) % stateB != 0)
        {
            if ((stateC + valueOne()) * stateC % stateB != stateD)
        	{
                stateC = 6;
                stateD = 89;
        	}
            stateC = valueFortyFour();
            stateD = 94;
        }

        // Same call and arguments as the salt reads in loadKey and getKeyBase64.
        return crypto.getSalt(null, context);
    }

    /**
     * On API 23 exactly, each call creates a new AlarmManagerTokenStorage; on every other level it
     * returns the SessionTokenStorage from getInstance. getTokenStorage falls back to this method
     * when no hardware key is available.
     */
    public static TokenManager getSessionStorage(Context context, Looper looper)
    {
        int sdkVersion = Build.VERSION.SDK_INT;
        TokenManager tokenStorage;
        if ((stateC + valueOne()) * stateC % valueTwo() != stateD)
        {
            stateC = valueFortyFour();
            stateD = 15;
        }

        if(sdkVersion == Build.VERSION_CODES.M)
        {
            int c = stateC;
            if (c * (stateA + c) % stateB != 0)
    	    {
                stateC = 18;
                stateD = 32;
    	    }
            tokenStorage = new AlarmManagerTokenStorage(context.getApplicationContext(), looper);
            c = stateC;
            if ((c * (stateA + c) % valueTwo()) != 0)
            {
                stateC = 66;
                stateD = 44;
            }

            c = stateC;
            if (((stateA + c) * c % valueTwo()) != 0)
            {
                stateC = 89;
                stateD = 74;
            }

            if ((c * (stateA + c) % stateB) != 0)
            {
                stateC = 36;
                stateD = 7;
            }
            return tokenStorage;
        }
        return SessionTokenStorage.getInstance(context.getApplicationContext(), looper);
    }

    /**
     * Below M this returns a new AlarmManagerTokenStorage. On M and above it returns the
     * hardware-backed storage if that storage has a hardware key. Otherwise, or if the keystore
     * cannot be opened, it uses getSessionStorage. For example, API 23 without a hardware key
     * gives AlarmManagerTokenStorage, and API 28 without one gives SessionTokenStorage. Reads go
     * to whichever storage is chosen at read time.
     */
    @NonNull
	public static TokenManager getTokenStorage(Context context, Looper looper)
	{
        int sdkVersion = Build.VERSION.SDK_INT;
		if(sdkVersion < Build.VERSION_CODES.M)
        {
            return new AlarmManagerTokenStorage(context.getApplicationContext(), looper);
        }
        TokenManager tokenStorage;
        try
        {
            HwBackedTokenStorage keyStorage = HwBackedTokenStorage.obtain(context.getApplicationContext(), looper);
            tokenStorage = keyStorage;
            if(keyStorage.hasHardwareKey())
            {
                if (sdkVersion > Build.VERSION_CODES.M)
                {
                    // Before returning the hardware-backed storage on N and above, the
                    // SessionTokenStorage instance is refreshed too.
                    SessionTokenStorage.getInstance(context.getApplicationContext(), looper).refresh();
                }
                return tokenStorage;
            }
            // No hardware key: tokenStorage is replaced by the fallback, and that fallback is what
            // the method returns below.
            tokenStorage = getSessionStorage(context, looper);
        }
        catch (SDKAndroidKeystoreException e)
        {
            //If the keystore cannot be opened, do not try to use it.
            LanriLorLog.error(LOG_TAG, 
            		"Unable to use hardware backed keystore", e);
            return getSessionStorage(context, looper);
        }
    	int a = stateC;
        int b = stateA;
        if ((b + a) * a % stateB != 0)
    	{
            stateC = 75;
            stateD = valueFortyFour();
    	}
        b = stateA;
        int c = stateC;
        int d = stateB;
        // Every path from here to the end returns the same tokenStorage.
        if ((a + b) * c % d == stateD)
        {
            return tokenStorage;
        }
        if ((c + b) * c % d != stateD)
        {
            if (c * (b + c) % d != 0)
            {
                stateC = 58;
                stateD = 88;
            }
            stateC = valueFortyFour();
            stateD = 47;
        }
        stateC = 3;
        stateD = valueFortyFour();
        return tokenStorage;
	}


    /**
     * Despite its name, this reads from the token storage on N and above and uses the alarm only
     * below N. It returns the raw bytes, or null when nothing arrives within about 10 seconds.
     * Unlike getKeyBase64Sync, it throws DIRECT_BOOT while the user is locked.
     */
    @Nullable
    @WorkerThread
    public static synchronized byte[] getKeyFromAlarmManagerSync(@NonNull Context context)
    {
        byte[] salt = null;
        checkDeviceState(context);
        initCrypto(context);

        int deviceVersion = Build.VERSION.SDK_INT;
        if ((stateA + stateC) * stateC % stateB != stateD)
    	{
            stateC = valueFortyFour();
            stateD = valueFortyFour();
    	}
        if (deviceVersion >= Build.VERSION_CODES.N)
        {
            salt = getKeyFromSessionTokenStorage(context);
            stateC = valueFortyFour();
        }
        else
        {
            salt = getKeyFromAlarmManager(context);
        }

        return salt;
    }

    /**
     * Reports whether a key is held without waiting for it. Below N the alarm scheduler answers;
     * from N on, the storage chosen by getTokenStorage does.
     */
    public static boolean isKeyAvailable(@NonNull Context context)
    {
        if (((stateA + stateC) * stateC % stateB) != stateD)
    		{
                stateC = valueFortyFour();
                stateD = 10;
            }
        
        // No checkDeviceState call here, so this method raises no DIRECT_BOOT exception of its
        // own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            return KeyAlarmScheduler.getInstance(context).isScheduled();
        }

        boolean keyAvailable = getTokenStorage(context, context.getMainLooper()).hasToken();
        int a = stateC;
        int b = stateB;
        int c = (a + valueOne()) * a % b;
        if (a * (stateA + a) % b != 0)
        {
            stateC = 14;
            stateD = 48;
        }
        // Both the early return and the one at the end return the same keyAvailable.
        if (c == stateD)
        {
            return keyAvailable;
        }
        int d = valueFortyFour();
        stateC = d;
        stateD = 44;
        if ((stateA + d) * d % stateB != 44)
        {
        	stateC = 47;
            stateD = valueFortyFour();
        }
        return keyAvailable;
    }

}
