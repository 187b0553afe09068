/*
 * Keeps a key in memory until it is posted to the server for escrow, and records in default shared
 * preferences whether the server has accepted it. storeEscrowKey holds a new key and clears the
 * escrowed flag. sendEscrowKey posts the key through PostEscrowKeyMessage and, only on HTTP 200,
 * sets the flag and zeroes the key. fetchEscrowKey reads a stored key back through
 * FetchEscrowedKeyMessage. isEscrowAllowed consults configuration flags and, when escrow is
 * disabled, replaces the server copy with a zeroed key and clears the local state.
 */
package com.lanrilor.keymanagement.unifiedpin.escrow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinConfig;
import com.lanrilor.sdk.configuration.ConfigurationFlags;
import com.lanrilor.sdk.configuration.ConfigurationProvider;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;

import java.net.HttpURLConnection;
import java.util.Arrays;

/**
 * Default implementation of the {@link com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager}
 */
public class DefaultEscrowKeyManager implements EscrowKeyManager {

    protected static final String KEY_BASE64 = "Base64EncodedKey";
    protected static final String KEY_DEVICE_KEY_USAGE = "DeviceKeyUsage";
    protected static final String KEY_ALGORITHM = "Algorithm";
    protected static final String KEY_SIZE = "KeySize";
    protected static final String KEY_UID = "Uid";
    protected static final String KEY_DEVICE_TYPE = "DeviceType";
    protected static final String KEY_ENROLLMENT_USER_ID = "EnrollmentUserId";

    private final Context context;

    /**
     * Preference flag that becomes true only after the server answers HTTP 200 to a key post;
     * storeEscrowKey and reset set it back to false.
     */
    public static final String PREF_PASSCODE_ESCROWED = "passcode_escrowed";

    private final SharedPreferences preferences;

    /**
     * Key waiting to be escrowed, null until storeEscrowKey runs; getEscrowKey hands out this same
     * array, so sendEscrowKey zeroes the field's own bytes after a successful post.
     */
    private byte[] escrowKey = null;

    public enum Result {
        NO_ESCROW, SUCCESS, INCORRECT_HMAC, FAILURE
    }

    public DefaultEscrowKeyManager(Context context) {
        // Only the application context is kept, so isEscrowAllowed and rotateEscrowKey test and
        // cast this stored context, not the one the caller passed in.
        this.context = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    // Overwrites the escrowed key on the server with a zeroed key and clears the local state on success.
    private void rotateEscrowKey() {
        if (isPasscodeEscrowed()) {
            // A missing or empty key is replaced by a 32-byte array so there is a buffer to zero
            // and send; an existing buffer keeps its length.
            if (escrowKey == null || ArrayUtils.isEmptyBytes(escrowKey)) {
                escrowKey = new byte[32];
            }
            Arrays.fill(escrowKey, (byte) 0);
            SDKDataModelImpl sdkDataModel = new SDKDataModelImpl(context);
            // Request values come from SDKDataModelImpl rather than from a caller config, with an
            // empty user agent and the user id as enrollment id; because this goes through
            // sendEscrowKey, a 200 reply first sets the escrowed flag, which reset then clears.
            Result result = this.sendEscrowKey(context, new EscrowRequestParams(sdkDataModel.getServerUrl(), sdkDataModel.getHmacToken(), sdkDataModel.getConsoleVersion(), "", sdkDataModel.getUserId()));
            if (result == Result.SUCCESS) {
                // The flag and the stored salt are cleared only on SUCCESS; on any other result
                // the flag stays set, so the next call that finds escrow disabled tries the
                // rotation again.
                this.reset();
                ((UnifiedPinComponent) context).getKeyManager().getStorage().setSaltString("");
            }
        }
    }

    private byte[] getEscrowKey() {
        return escrowKey;
    }

    @Override
    public String fetchEscrowKey(Context context, UnifiedPinConfig options) {
        // Any exception during construction or send is logged and swallowed, leaving null;
        // getEscrowedKey also maps an empty key to null, so callers see null for every failure.
        String escrowedKey = null;
        try {
            FetchEscrowedKeyMessage fetchEscrowedKeyMessage = new FetchEscrowedKeyMessage(context,
                    options.getEnrollmentId(), options.getUserAgent(), options.getHmac(),
                    options.getServerUrl(), options.getConsoleVersion());
            fetchEscrowedKeyMessage.send();
            escrowedKey = fetchEscrowedKeyMessage.getEscrowedKey();
        } catch (Exception ex) {
            LanriLorLog.error("PBEChannelToken", "Unable to fetch the escrowed key");
        }
        String logMessage = "fetchEscrowKey fetch escrow got key " + !TextUtils.isEmpty(escrowedKey);
        return escrowedKey;
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public Result sendEscrowKey(Context context, UnifiedPinConfig options) {
        byte[] keyBytes = getEscrowKey();
        // A null or empty key returns NO_ESCROW before any request is built.
        if (ArrayUtils.isEmptyBytes(keyBytes)) {
            return Result.NO_ESCROW;
        }
        PostEscrowKeyMessage postEscrowKeyMessage = new PostEscrowKeyMessage(context,
                options.getEnrollmentId(), options.getUserAgent(), keyBytes, options.getHmac(),
                options.getServerUrl(), options.getConsoleVersion());
        postEscrowKeyMessage.send();
        Result result;
        int response = postEscrowKeyMessage.getResponseStatusCode();
        switch (response) {
            // On HTTP 200 the flag is committed synchronously so isPasscodeEscrowed sees it at
            // once, and then the key bytes are zeroed in place.
            case HttpURLConnection.HTTP_OK:
                result = Result.SUCCESS;
                preferences.edit().putBoolean(PREF_PASSCODE_ESCROWED, true).commit();
                Arrays.fill(keyBytes, (byte) 0);
                break;
            // HTTP 403 is reported as INCORRECT_HMAC so callers can tell a rejected HMAC from
            // other failures; the escrowed flag is left unchanged.
            case HttpURLConnection.HTTP_FORBIDDEN:
                result = Result.INCORRECT_HMAC;
                break;
            default:
                result = Result.FAILURE;
                break;

        }
        String logMessage = "SITH sendEscrowKey return server response " + response;
        return result;
    }


    @Override
    public boolean isPasscodeEscrowed() {
        return preferences.getBoolean(PREF_PASSCODE_ESCROWED, false);
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void storeEscrowKey(@NonNull byte[] key) {
        // The flag is cleared before the new key is held because that key has not reached the
        // server yet; only a later successful sendEscrowKey sets it again.
        preferences.edit().putBoolean(PREF_PASSCODE_ESCROWED, false).commit();
        escrowKey = SecureBuffers.registerBytes(key, 100);
    }

    /**
     * This will check with the configuration flags to establish if the escrow key may be sent or
     * not. If escrow is disabled, the escrowed key is rotated.
     * @return true if the escrow key may be sent, false otherwise.
     */
    @Override
    public boolean isEscrowAllowed() {
        // Escrow is allowed by default. Only a Boolean isEscrowDisabled flag from an application
        // context that is a ConfigurationProvider can turn it off, so a missing flag or a value of
        // another type leaves escrow allowed.
        boolean isEscrowAllowed = true;
        if (context instanceof ConfigurationProvider) {
            ConfigurationFlags flags = ((ConfigurationProvider) context).getFlags();
            if (flags != null) {
                final Object escrowDisabled = flags.get("isEscrowDisabled");
                if (escrowDisabled != null && escrowDisabled instanceof Boolean) {
                    isEscrowAllowed = !((Boolean) escrowDisabled);
                }
            }
        }
        // Every call that finds escrow disabled triggers a rotation, which does network work only
        // while the escrowed flag is set.
        if (!isEscrowAllowed) {
            rotateEscrowKey();
        }
        return isEscrowAllowed;
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void reset() {
        preferences.edit().putBoolean(PREF_PASSCODE_ESCROWED, false).commit();
    }
}
