package com.lanrilor.sdk.context.awsdkcontext;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.lanrilor.gateway.enums.ProxySetupType;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinConfig;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.login.net.FetchEulaMessage;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.net.MDMStatusV1Message;
import com.lanrilor.sdk.context.SessionStore;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.identity.ServerIdentity;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;

import java.util.concurrent.TimeUnit;

/**
 * Deprecated through Kotlin's annotation so that Kotlin callers see the warning; the interface
 * itself is still a SessionStore, so any implementation must satisfy both contracts.
 */
@kotlin.Deprecated(message = "Marked as Deprecated, since because in next releases this interface will be marked as internal.")
public interface SDKDataModel extends SessionStore {

    void reset();

    void setExpiryTime(long expiryTime);

    boolean isInitialized();

    void setDebugMode(boolean mode);

    SharedPreferences getStorage();

    boolean isCertificatePinned();

    Object getEncryptedValue(String key, CharSequence defaultValue);

    void setLastLoginTime(long timestamp);

    long getLastUpdateTime();

    void setProxyEnabled(boolean state);

    boolean isTokenExpired();

    boolean isUpgradeRequired();

    String getHostName();

    void setRefreshToken(String refreshToken);

    boolean isSslPinned();

    void setSharedSecret(String sharedSecret);

    void clearSessionToken();

    AuthMetaData decryptAuthMetaData(char[] aesKey, int version);

    void clearPasscode();

    Pair<String, String> getCredentialPair();

    void setRetryCount(int retryCount);

    String getAuthToken();

    void setEnrollmentToken(String enrollmentToken);

    int getMaxPinAttempts();

    boolean isNetworkAvailable(Context context);

    MDMStatusV1Message.Response.ManagedBy getManagedBy();

    UnifiedPinConfig getUnifiedPinConfig();

    ServerSource getServerSource();

    /**
     * Redeclared from SessionStore; implementations serve both this interface and session-store
     * callers through one method.
     */
    @Override
    String getGroupId();

    String getAppVersion();

    String getRefreshToken();

    boolean isAppCompliant(Context context);

    void setActive(boolean active);

    String getDeviceToken();

    boolean isScreenLocked();

    boolean isSessionValid();

    void setCertificateAlias(String certificateAlias);

    boolean isMdmEnrolled();

    void setCompliant(boolean compliant);

    void setPinRequired(boolean pinRequired);

    boolean isDeviceCompromised();

    void setAnchorUrl(String anchorUrl);

    void setVerified(boolean verified);

    boolean isLoggedIn();

    void setPinAttempts(int pinAttempts);

    boolean isRooted();

    /**
     * The meaning of each flag is fixed only by the implementation; callers must pass them in the
     * order it expects.
     */
    void setFlags(boolean first, boolean second);

    /**
     * Redeclared from SessionStore, so the session token read here is the same value session-store
     * callers receive.
     */
    @Override
    String getSessionToken();

    boolean isConfigured();

    UnifiedPinToken getPinPolicy();

    boolean isOfflineAccessAllowed();

    void setAutoLogin(boolean autoLogin);

    int getFailedAttempts();

    boolean isSetupComplete();

    boolean isAutoLoginEnabled();

    void setGroupName(String name);

    SDKBaseHandler.StepListener getStepListener();

    ServerIdentity getKeyStore();

    String getUsername();

    boolean isLocked();

    void setUserEmail(String userEmail);

    void setRooted(boolean rooted);

    boolean isAppInstalled(Context context);

    ProxySetupType getProxySetupType();

    boolean isCompliant();

    long getLastCheckInTime();

    /**
     * Returns a char array rather than a String so a caller can overwrite the key material once
     * done with it.
     */
    char[] getEncryptedKey(int keyType);

    void setAuthToken(String authToken);

    void setTouchIdEnabled(boolean touchIdEnabled);

    int getPasscodeLength();

    boolean isBiometricEnabled();

    void setEulaState(FetchEulaMessage.EulaContent eulaState);

    boolean isPasscodeEnabled();

    long getSessionTimeout();

    void setLocked(boolean locked);

    int getPinState();

    void resetPasscode();

    int getPinLength();

    void setPasscodeHint(String passcodeHint);

    SDKLoginSettingsHelper getAccount();

    boolean isDataWiped(Context context);

    boolean isPinSet();

    FetchEulaMessage.EulaContent getEulaState();

    int getRetryCount();

    void setUpgradeRequired(boolean upgradeRequired);

    void setServerUrl(String serverName);

    boolean isAuthenticated();

    void setLoginAttempts(int loginAttempts);

    /**
     * The difference is measured in diffUnit, so the same expectedDiff means very different
     * windows, for example 5 with MINUTES versus 5 with SECONDS.
     */
    boolean isWithinTimeWindow(String timeLimitKey, long expectedDiff, TimeUnit diffUnit);

    void setManagedBy(MDMStatusV1Message.Response.ManagedBy state);

    boolean isDeviceRegistered();

    boolean isEnrolled();

    boolean isPasscodeSet();

    String getSharedSecret();

    String getDeviceId();

    /**
     * The reason code passed in lets the implementation tell apart why the session was dropped.
     */
    void clearSession(ClearReasonCode code);

    int getSdkVersion();

    int getPinRetryCount();

    boolean isSessionExpired();

    void setPinPolicy(UnifiedPinToken policy);

    String getServerName();

    boolean isProxyEnabled();

    void setServerSource(ServerSource serverSource);

    void setDeviceId(String id);

    void setCredentials(String username, String password);

    void setAccessToken(String accessToken);

    char[] getEncryptionKey();

    /**
     * Takes a char array, as the key getters return, so the passcode need not live in an immutable
     * String.
     */
    void setPasscode(char[] passcode);

    void setPinRetryCount(int count);

    void setSecureChannel(boolean secureChannel);

    void setStateListener(SDKBaseHandler.StepListener listener);

    boolean isActive();

    void setSessionListener(ServerIdentity sessionListener);

    boolean isEulaAccepted();

    /**
     * Records where the server address came from; UNKNOWN covers a source that none of the other
     * three values describes.
     */
    enum ServerSource {
        CHANNEL, USER_INPUT, ANCHOR, UNKNOWN
    }
}
