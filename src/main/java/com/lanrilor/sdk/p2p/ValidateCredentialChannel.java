/*
 * Shares the stored username and a key version with other applications and stores what they send.
 * fetchLocalData reads both through a lazily created SDKCredentialStore. saveMergedData writes the
 * username back, and it writes the key version as the password only once the SDK has left the idle
 * state. The channel id comes from the stored host, so it is empty while no host is saved.
 */
package com.lanrilor.sdk.p2p;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.ArrayUtils;

import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Channel which shares the username and key version with other applications.
 * </p>
 */


public class ValidateCredentialChannel extends AbstractP2PChannel {
    public static final String CHANNEL_NAME = "ValidateCredentialP2PChannel";
    public static final String KEY_VERSION_KEY = "awsdk_key_version";
    private static final String PREFIX = "validate_credential_channel";
    /**
     * Static, so it is shared by all instances; every getChannelId call overwrites it, even with
     * an empty id.
     */
    private static String lastChannelId = "";

    /**
     * Helper interface that should be implemented by client to define how credentials will be stored on specific platform.
     */
    public interface CredentialStore {
        /**
         * @param pass the user passcode that was given by the other applications
         */
        void setPassword(char[] pass);

        /**
         * @return the stored user passcode
         */
        char[] getPassword();

        /**
         * @return the stored user name
         */
        String getUsername();

        /**
         * @param userName the user name that was given by the other applications.
         */
        void setUsername(String userName);
    }

    private CredentialStore credentialStore;

    public static final String getChannelId(Context context) {
        String channelId = "";
        final SharedPreferences prefs = AbstractP2PChannel.getSharedPrefs(context);
        String host = prefs.getString("host", "");
        if (!TextUtils.isEmpty(host)) {
            // Joined with no separator: a stored host "h" gives "validate_credential_channel"
            // followed directly by "h".
            channelId = PREFIX + host;
        }

        lastChannelId = channelId;
        return channelId;
    }

    public ValidateCredentialChannel(Context context) {
        super(context, Looper.getMainLooper());
    }

    private CredentialStore getCredentialStore() {
        if (this.credentialStore == null) {
            // Built on first use, so no data model exists until credentials are first read or
            // written.
            this.credentialStore = new SDKCredentialStore(context);
        }
        return this.credentialStore;
    }

    @Override
    protected boolean shouldAcceptMerge(Bundle localData, Bundle change) {
        return true;
    }

    @Override
    public String getId() {
        return getChannelId(context);
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    @Override
    public Bundle fetchLocalData(int task, TimeUnit timeUnit) throws InterruptedException {
        CredentialStore credentialStore = getCredentialStore();
        String username = credentialStore.getUsername();
        char[] keyversion = credentialStore.getPassword();
        // Null only when both values are empty; if just one is present, the bundle carries it and
        // a null for the other.
        if (TextUtils.isEmpty(username) && (ArrayUtils.isEmptyChars(keyversion))) {
            return null;
        }

        Bundle returnedBundle = new Bundle(2);
        returnedBundle.putString("username", username);
        // The char array is copied into a String for the bundle.
        returnedBundle.putString(KEY_VERSION_KEY, (!ArrayUtils.isEmptyChars(keyversion) ? new String(keyversion) : null));
        return returnedBundle;
    }

    @Override
    public boolean saveMergedData(Bundle bundle) {
        String userName = bundle.getString("username");
        // A bundle without a username is rejected, so a key version alone is never saved.
        if (TextUtils.isEmpty(userName)) {
            return false;
        }
        getCredentialStore().setUsername(userName);

        // While the SDK is idle only the username is stored, and true is still returned.
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
            String keyVersion = bundle.getString(KEY_VERSION_KEY);
            if (!TextUtils.isEmpty(keyVersion)) {
                final char[] keyVersionChars = SecureBuffers.registerChars(keyVersion.toCharArray(), 101);
                getCredentialStore().setPassword(keyVersionChars);
            }
        }
        return true;
    }

    @Override
    public boolean requiresSdkInit() {
        // With true here, DefaultP2PTimeoutPolicy gives this channel 3000 ms instead of 500 ms on
        // platforms before M.
        return true;
    }
}
