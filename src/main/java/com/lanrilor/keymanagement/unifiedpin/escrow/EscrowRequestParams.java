/*
 * Carries the server URL, HMAC key, console version, user agent and enrollment id that the escrow
 * messages need, and converts them to and from an Android Bundle so they can be passed between
 * components. toBundle and fromBundle use the same five keys, so a round trip restores each value.
 */
package com.lanrilor.keymanagement.unifiedpin.escrow;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinConfig;

/**
 * POJO, representing all the parameters required for sending and fetching the escrow key from the server
 */
public class EscrowRequestParams implements UnifiedPinConfig {

    private String consoleVersion;

    /**
     * A value of -1 makes both escrow messages use the legacy endpoint, while a value above 0 adds
     * an enrollment user id to the request.
     */
    private long enrollmentId;

    private byte[] hmac;

    private String serverUrl;

    private String userAgent;

    private static final String KEY_SERVER_URL = "serverURL";
    private static final String KEY_HMAC = "hmac";
    private static final String KEY_CONSOLE_VERSION = "consoleVersion";
    private static final String KEY_USER_AGENT = "userAgent";
    private static final String KEY_ENROLLMENT_ID = "enrollmentID";

    public EscrowRequestParams() {
    }

    /**
     * Goes through the setters, so every field ends up set exactly as with the no-argument
     * constructor followed by setter calls.
     */
    public EscrowRequestParams(String serverUrl, byte[] hmac, String consoleVersion, String userAgent, long enrollmentID) {
        setServerUrl(serverUrl);
        setHmac(hmac);
        setConsoleVersion(consoleVersion);
        setUserAgent(userAgent);
        setEnrollmentId(enrollmentID);
    }

    public static Bundle toBundle(EscrowRequestParams params) {
        if (params == null) {
            return null;
        }
        // The bundle is sized for the five entries below; a null params gives a null bundle rather
        // than an empty one.
        Bundle bundle = new Bundle(5);
        bundle.putString(KEY_SERVER_URL, params.getServerUrl());
        bundle.putByteArray(KEY_HMAC, params.getHmac());
        bundle.putString(KEY_CONSOLE_VERSION, params.getConsoleVersion());
        bundle.putString(KEY_USER_AGENT, params.getUserAgent());
        bundle.putLong(KEY_ENROLLMENT_ID, params.getEnrollmentId());
        return bundle;
    }

    @Nullable
    public static EscrowRequestParams fromBundle(@Nullable Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // The HMAC bytes read back pass through SecureBuffers.registerBytes before use. Missing
        // keys yield null strings and an enrollment id of 0, which are the Bundle defaults.
        byte[] hmac = SecureBuffers.registerBytes(bundle.getByteArray(KEY_HMAC), 100);
        return new EscrowRequestParams(bundle.getString(KEY_SERVER_URL), hmac, bundle.getString(KEY_CONSOLE_VERSION), bundle.getString(KEY_USER_AGENT), bundle.getLong(KEY_ENROLLMENT_ID));
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public void setConsoleVersion(String consoleVersion) {
        this.consoleVersion = consoleVersion;
    }

    @Override
    public String getConsoleVersion() {
        return consoleVersion;
    }

    @Override
    public long getEnrollmentId() {
        return enrollmentId;
    }

    @Override
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public String getServerUrl() {
        return serverUrl;
    }

    @Override
    public void setHmac(byte[] hmac) {
        this.hmac = hmac;
    }

    @Override
    public void setEnrollmentId(long enrollmentId) {
        this.enrollmentId = enrollmentId;
    }

    @Override
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public byte[] getHmac() {
        return hmac;
    }
}
