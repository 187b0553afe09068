package com.lanrilor.keymanagement.unifiedpin.hwbacked;

import com.lanrilor.login.PasscodePolicy;

import java.util.concurrent.TimeUnit;

/**
 * Keeps the unified PIN token of this app: held in memory, persisted by the implementation
 * (alarm intent, session service or hardware-backed preferences) and handed to listeners.
 * storeToken stores a token; refresh drops the stored one.
 */
public interface TokenManager {

    interface Listener {
        void onTokenChanged(TokenManager tokenManager, UnifiedPinToken token);
    }

    void refresh();

    boolean isLocked();

    void start();

    boolean isRunning();

    UnifiedPinToken getToken();

    UnifiedPinToken waitForToken(int timeout, TimeUnit timeUnit) throws InterruptedException;

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setToken(UnifiedPinToken token);

    boolean storeToken(UnifiedPinToken token);

    boolean hasToken();

    UnifiedPinToken getLatestToken();

    void stop();

    /**
     * Biometric unlock is on when the current token's metadata records the biometric auth type.
     */
    default boolean isBiometricEnabled() {
        UnifiedPinToken token = getToken();
        return token != null && token.getAuthMetaData() != null
                && token.getAuthMetaData().authType == PasscodePolicy.AUTH_TYPE_BIOMETRIC;
    }
}
