/*
 * Declares the state an SDK context carries through setup and login: server details, user
 * identity, passcode and auth-type settings, EULA and SSO flags, step progress and a
 * SharedPreferences handle. It extends SessionStore and redeclares two of its getters so the same
 * values serve both contracts. Its only logic is the default shouldChangeToUserPass, which
 * compares two of its own getters. The setters and the separate commit method leave open whether a
 * setter persists alone, so callers should follow the implementation's rule for commit.
 */
package com.lanrilor.sdk.context.awsdkcontext;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.lanrilor.gateway.enums.ProxySetupType;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestParams;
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
 * Kotlin's Deprecated annotation, not java.lang.Deprecated, so Kotlin callers see the warning
 * while javac does not treat the interface as deprecated.
 */
@kotlin.Deprecated(message = "Marked as Deprecated, since because in next releases this interface will be marked as internal.")
public interface SDKDataModel extends SessionStore {

    void reset();

    void setUserId(long userId);

    boolean isPasscodeSet();

    void setSkipChecks(boolean skipChecks);

    SharedPreferences getStorage();

    boolean isFirstTimeInitialized();

    /**
     * Declared to return Object, so callers must cast. Nothing here fixes the runtime type.
     */
    Object putPending(String key, CharSequence defaultValue);

    void setNetworkDisconnectTime(long timestamp);

    long getPasscodeTimeout();

    void setUnifiedPinRotateKey(boolean state);

    boolean isLocked();

    boolean hasServerDetails();

    String getTunnelSettingsEndpoint();

    void setEmail(String email);

    boolean clearServerDetailsIfUnregistered();

    void setAuthMode(String authMode);

    void markEulaChecked();

    /**
     * Takes the passcode as a char array, as setPassword and getPassword do, so a caller can
     * overwrite the characters after use instead of holding an immutable String.
     */
    AuthMetaData decryptAuthMetaData(char[] passcode, int authType);

    void clearSettings();

    Pair<String, String> getServerDetails();

    void setOfflineAttempts(int attempts);

    String getAuthMode();

    void setServerUrl(String serverUrl);

    int getFrameworkVersion();

    /**
     * Takes its own Context although getContext is also declared. Which Context an implementation
     * uses is not fixed by this signature, and the same holds for the other Context-taking checks
     * below.
     */
    boolean isCommonIdentityEnabled(Context context);

    MDMStatusV1Message.Response.ManagedBy getManagedBy();

    ServerSource getServerSource();

    /**
     * Overrides SessionStore's getGroupId, so the group id set through setGroupId or
     * setServerDetails is what session-store callers read, if the implementation keeps them in
     * step.
     */
    @Override
    String getGroupId();

    String getUsername();

    String getCommonId();

    boolean isDeviceUdidInitialized(Context context);

    void setSsoStatus(boolean active);

    String getAnchorUrl();

    boolean commit();

    boolean isEulaRequired();

    void setGroupId(String groupId);

    boolean isEulaCheckDue();

    void setLocked(boolean locked);

    void setFirstTimeInitialized(boolean initialized);

    boolean isDeviceCompromised();

    void setAnchorUrl(String anchorUrl);

    void setFipsEnabledRotation(boolean enabled);

    boolean isLoggedIn();

    void setFrameworkVersion(int version);

    boolean shouldSkipChecks();

    void setAuthenticated(boolean first, boolean second);

    /**
     * Redeclared from SessionStore, so the master HMAC read here is the same value session-store
     * callers receive.
     */
    @Override
    byte[] getMasterHmac();

    boolean isSsoEnabled();

    UnifiedPinToken getPinPolicy();

    boolean isFipsEnabledRotation();

    void setAuthTypeDisabled(boolean disabled);

    int getAuthType();

    boolean isSetupPending();

    boolean isBiometricAuthType();

    void setRefreshTimeStamp(String settingKey);

    SDKBaseHandler.StepListener getStepListener();

    ServerIdentity getServerIdentity();

    String getConsoleVersion();

    void setCommonId(String commonId);

    void setEnrolled(boolean enrolled);

    boolean isUnifiedPinDisabled(Context context);

    ProxySetupType getProxySetupType();

    boolean isAuthTypeDisabled();

    long getUserId();

    char[] getEncryptedKey(int keyType);

    void setUsername(String username);

    void setLoggedIn(boolean loggedIn);

    int getStoredAuthType();

    boolean isPasscodeAuthType();

    void setEulaState(FetchEulaMessage.EulaContent eulaState);

    boolean hasSdkSettings();

    long getNetworkDisconnectTime();

    void setRememberMe(boolean rememberMe);

    int getStepCount();

    void invalidateSession();

    int getOfflineAttempts();

    void setMagCertData(String passcodeHint);

    SDKLoginSettingsHelper getAccount();

    boolean isDataWiped(Context context);

    boolean hasPasscodeOrBiometricAuth();

    FetchEulaMessage.EulaContent getEulaState();

    int getBiometricMode();

    void setOpDataUuid(String uuid);

    boolean isCompromisedProtectionEnabled();

    void setStepIndex(int stepIndex);

    /**
     * expectedDiff is read in diffUnit, so 24 with TimeUnit.HOURS and 1 with TimeUnit.DAYS
     * describe the same span. The key names which stored timestamp is compared, presumably one
     * written by setRefreshTimeStamp.
     */
    boolean isRefreshDue(String timeLimitKey, long expectedDiff, TimeUnit diffUnit);

    void setManagedBy(MDMStatusV1Message.Response.ManagedBy managedBy);

    boolean isDeviceRegistered();

    boolean isEnrolled();

    boolean isRememberMe();

    String getServerUrl();

    void clearSession(ClearReasonCode code);

    int getStepIndex();

    int getMaxFailedAttempts();

    boolean hasHmacToken();

    void setHmacToken(byte[] value);

    void setPinPolicy(UnifiedPinToken policy);

    String getMagCertData();

    boolean isUnifiedPinRotationDue();

    void setServerSource(ServerSource serverSource);

    void setAppSettings(String settings);

    /**
     * Sets both halves of the server details in one call, while setServerUrl and setGroupId remain
     * for setting either one alone.
     */
    void setServerDetails(String serverUrl, String groupId);

    char[] getPassword();

    void setPassword(char[] passcode);

    void setEulaRequired(boolean eulaRequired);

    void setStepListener(SDKBaseHandler.StepListener listener);

    boolean isSsoSettingEnabled();

    void setServerIdentity(ServerIdentity serverIdentity);

    boolean hasValidSession();

    Context getContext();

    String getEmail();

    EscrowRequestParams getEscrowRequestParams();

    String getOpDataUuid();

    boolean isAnchorSsoAvailable();

    boolean isAppTunnelEnabled();

    boolean isAuthTimedOut();

    boolean isUnifiedPinEnabled();

    void setPasscodeSet(boolean passcodeSet);

    void setSdkSettings(String sdkSettings);

    void setStepCount(int stepCount);

    /**
     * UNKNOWN is a real constant, so an unknown origin can be stored and compared without using
     * null.
     */
    enum ServerSource {
        CHANNEL, USER_INPUT, ANCHOR, UNKNOWN
    }

    /**
     * The console moved the app from passcode to username and password: the auth type stored at the
     * last login is the passcode's (1), the one the policy asks for now is 2.
     */
    default boolean shouldChangeToUserPass() {
        // Traced: stored 1 and current 2 gives true. Stored 2 and current 2 gives false, and
        // stored 1 and current 1 also gives false, so only that one transition counts.
        return getStoredAuthType() == 1 && getAuthType() == 2;
    }
}
