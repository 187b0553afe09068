/*
 * Holds the SDK's login, server, passcode, token and settings state, keeping most of it in the
 * console SharedPreferences returned by getStorage and the rest in instance fields. While the
 * SDKContext state is IDLE, several setters queue values in the static pendingWrites map instead
 * of writing storage. Readers such as getEulaState and hasSdkSettings consult that map, and
 * commit() later flushes it to storage. The application and master HMAC tokens are static byte
 * arrays shared by every instance; their setters zero the old buffer before replacing it under
 * tokenLock, and their getters fill the cache from storage through the CipherStore. Account-level
 * values are delegated to SDKLoginSettingsHelper through getAccount, and policy checks read the
 * typed SDK settings from SDKContextHolder.
 */
package com.lanrilor.sdk.context.awsdkcontext;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.crypto.CipherStore;
import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.gateway.enums.ProxySetupType;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestParams;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenUtil;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.login.net.FetchEulaMessage;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.net.MDMStatusV1Message;
import com.lanrilor.sdk.configuration.TypedSettings;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.identity.ServerIdentity;
import com.lanrilor.sdk.AppInfoReader;
import com.lanrilor.sdk.p2p.AbstractP2PChannel;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.util.ArrayUtils;
import com.lanrilor.util.ByteArrayUtils;
import com.lanrilor.util.ByteConverter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKDataModelImpl implements SDKDataModel {
    private Pair<String, String> serverDetails;
    private String anchorUrl;
    private SDKBaseHandler.StepListener stepListener;
    private Context context;

    /**
     * Keys whose queued values commit() runs through encryptChars before storing; the only entry
     * is "groupuserid", the key that setPassword, getPassword and getEncryptedKey use.
     */
    private List<String> encryptedKeys = Arrays.asList(new String[]{"groupuserid"});
    /**
     * Step counters live only in this instance, are not persisted and start at 0; callers move
     * them through setStepCount and setStepIndex.
     */
    private int stepCount;
    private int stepIndex;

    /**
     * Static, so every instance shares one cached token; setHmacToken replaces it and getHmacToken
     * fills it from storage when it is null or all zero.
     */
    private static byte[] applicationHmacToken;
    private static byte[] masterHmacToken;
    /**
     * In-memory only; reset() does not clear it.
     */
    private UnifiedPinToken pinPolicy;
    private static final String LOG_TAG = "SDKDataModelImpl";

    /**
     * In-memory flags that reset() sets back to false, skipChecks through setSkipChecks.
     */
    private boolean enrolled;
    private boolean skipChecks;
    private boolean isLocked;

    /**
     * Static monitor that serializes the zero-then-replace steps in setHmacToken and setMasterHmac
     * across all instances.
     */
    private static final Object tokenLock = new Object();
    /**
     * Static; setMasterHmac sets it to 0 for an empty token, and getMasterHmacTimestamp returns
     * this in-memory value rather than the stored "hmacTokenTimeStamp".
     */
    private static long masterHmacTimeStamp = 0L;
    /**
     * Static and shared by all instances: filled by putPending while the state is IDLE, drained by
     * commit, and emptied by clearServerDetailsIfUnregistered and clearSession. ConcurrentHashMap
     * rejects null keys and values, so queuing a null value throws NullPointerException.
     */
    static Map<String, CharSequence> pendingWrites = new ConcurrentHashMap<>();
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the EULA re-check interval used by isEulaCheckDue.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;

    public SDKDataModelImpl() {
        stepCount = 0;
        stepIndex = 0;

        skipChecks = false;
        serverDetails = null;
        anchorUrl = null;
        isLocked = false;

        // The context is read from the holder once, at construction; if it is null, getAccount
        // skips the unified-PIN token lookup.
        context = SDKContextHolder.getInstance().getContext();
    }

    public SDKDataModelImpl(Context context) {
        stepCount = 0;
        stepIndex = 0;

        skipChecks = false;
        serverDetails = null;
        anchorUrl = null;
        isLocked = false;

        // Keeps the application context instead of the passed one; a null argument throws
        // NullPointerException here.
        this.context = context.getApplicationContext();
    }

    /**
     * Passes the raw bytes through the CipherStore's decryptBytes and stores the resulting string
     * with its own editor and apply(), apart from commit()'s batch editor; commit calls it for the
     * two HMAC keys.
     */
    private void putEncryptedBytes(@NonNull String prefKey, @NonNull byte[] plainBytes) {
        CipherStore crypto = SDKContextHolder.getInstance().getCryptoProvider();
        getStorage().edit().putString(prefKey, crypto.decryptBytes(plainBytes)).apply();
    }

    /**
     * Returns an empty string when there is no CipherStore or the input is empty; otherwise the
     * chars are turned into bytes and passed through decryptBytes. setPassword and commit store
     * the result under "groupuserid".
     */
    private String encryptChars(char[] plainChars) {
        CipherStore cipherStore = SDKContextHolder.getInstance().getCryptoProvider();
        String cipherstring = "";
        if (cipherStore != null && ArrayUtils.isEmptyChars(plainChars) == false) {
            final byte[] keyBytes = ByteConverter.charsToBytes(plainChars);
            cipherstring = cipherStore.decryptBytes(keyBytes);
        }
        return cipherstring;
    }

    @Override
    public long getNetworkDisconnectTime() {
        // Returns 0 until setNetworkDisconnectTime has stored a value.
        return getStorage().getLong("network_disconnect_time", 0);
    }

    @Override
    public void setHmacToken(byte[] value) {
        synchronized (tokenLock) {
            // The previous buffer is zeroed before its reference is dropped, so earlier token
            // bytes do not stay readable in memory; a null or already-zero buffer is skipped.
            if (!ByteArrayUtils.isNullOrAllZero(applicationHmacToken)) {
                Arrays.fill(applicationHmacToken, (byte) 0);
            }
            applicationHmacToken = value;
            // Registered under tag 100, the same tag getHmacToken and setMasterHmac use for token
            // buffers.
            applicationHmacToken = SecureBuffers.registerBytes(applicationHmacToken, 100);
            SDKContext.State coreState = SDKContextHolder.getInstance().getState();
            // Outside IDLE the token is stored at once; apply() writes asynchronously.
            if (coreState != SDKContext.State.IDLE) {
                CipherStore cipherStore = SDKContextHolder.getInstance().getCryptoProvider();
                String sessionKey = cipherStore.decryptBytes(value);
                getStorage().edit().putString("hmacToken", sessionKey).apply();
            } else {
                // In IDLE only the key is queued. commit ignores the queued text and stores the
                // static applicationHmacToken as it is at commit time, so a later setHmacToken
                // before commit wins.
                putPending("hmacToken", "");
            }
        }
    }

    @Override public void setOfflineAttempts(int value) {
        getAccount().setOfflineAttempts(value);
    }

    @Override
    public void markEulaChecked() {
        // Records the time of this check; isEulaCheckDue measures the one-day interval from it.
        getStorage().edit().putLong("last_check_eula_time", TokenUtil.currentUtcMillis()).commit();
    }

    @Override
    public void setServerSource(ServerSource sdkInputServerSource) {
        // Stored as the enum's toString; getServerSource parses it back with valueOf.
        getStorage().edit().putString("srv_details_input_source", sdkInputServerSource.toString()).commit();
    }

    @Override
    public int getStepIndex() {
        return stepIndex;
    }

    @Override
    public void setManagedBy(MDMStatusV1Message.Response.ManagedBy managedByV1) {
        getStorage().edit().putString("managedBy", managedByV1.name()).commit();
    }

    @Override
    public boolean hasValidSession() {
        long lastLogin = getAccount().getLastUserAuthTime();
        long now = TokenUtil.currentUtcMillis();
        long timeDifference = now - lastLogin;
        // The timeout is in minutes: it is converted to seconds here and compared in milliseconds
        // below. For example, 5 minutes gives 300 s and 300,000 ms.
        long timeout = getAccount().getPasscodeTimeout();
        //timeout converted from minutes to seconds
        timeout = timeout * 60;
        //if system time changed then treat as entering pin for the first time
        if (timeDifference < 0) {
            // A clock set backwards makes the difference negative, so it is forced just past the
            // limit and the session counts as expired, unless the timeout or lastLogin is 0.
            timeDifference = (timeout * 1000) + 1;
        }
        // The session is valid when the user is authenticated and either auth time was never
        // recorded, the timeout is 0 (no limit), or the elapsed time is under the limit. With a
        // 5-minute timeout and a login 10 minutes ago, 600,000 is not under 300,000, so the result
        // is false.
        return getAccount().isAuthenticated() &&
                (lastLogin == 0 || 0 == timeout || timeDifference < (timeout * 1000));
    }

    @Override
    public boolean hasPasscodeOrBiometricAuth() {
        return isBiometricAuthType() || isPasscodeAuthType();
    }

    @Override
    public int getOfflineAttempts() {
        return getAccount().getOfflineAttempts();
    }

    @Override
    public boolean isEnrolled() {
        return this.enrolled;
    }

    @Override
    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    @Override
    public char[] getPassword() {
        CipherStore cipherStore = SDKContextHolder.getInstance().getCryptoProvider();
        String cipherString = getStorage().getString("groupuserid", "");
        // Without a CipherStore, null goes on to registerBytes and bytesToChars.
        byte[] plainBytes = cipherStore != null ? cipherStore.decryptString2(cipherString) : null;
        plainBytes = SecureBuffers.registerBytes(plainBytes, 101);
        char[] passcodeChars = ByteConverter.bytesToChars(plainBytes);
        passcodeChars = SecureBuffers.registerChars(passcodeChars, 101);
        return passcodeChars;
    }

    @Override
    public boolean isAuthTypeDisabled() {
        // The stored flag defaults to true, but it only counts after first-time initialization;
        // before that the result is always false.
        return isFirstTimeInitialized() && getStorage().getBoolean("authTypeDisabled", true);
    }

    @Override
    public boolean isCompromisedProtectionEnabled() {
        // Needs both the "standAlone" authentication mode and the CompromisedProtection policy.
        return "standAlone".equals(getAuthMode()) && getPolicies().getBoolean("CompromisedPoliciesV2", "CompromisedProtection");
    }

    @Override
    public void setAppSettings(String settings) {
        SDKContext.State coreState = SDKContextHolder.getInstance().getState();
        // Settings are queued only in IDLE and are never written to storage here outside IDLE, but
        // they are applied to the in-memory configuration in both cases.
        if (coreState == SDKContext.State.IDLE) {
            putPending("appSettings", settings);
        }
        SDKContextHolder.getInstance().getConfiguration().applySettings(settings);
    }

    @Override
    public boolean isDeviceRegistered() {
        // A device counts as registered when an HMAC token is available and the authentication
        // mode is not "standAlone".
        return hasHmacToken() && !"standAlone".equals(getAuthMode());

    }

    @Override
    public void setFrameworkVersion(int version) {
        getStorage().edit().putInt("Current_framework_version", version).commit();
    }

    @Override
    public void setEulaState(FetchEulaMessage.EulaContent eulaResponse) {
        SDKContext.State coreState = SDKContextHolder.getInstance().getState();
        if (coreState == SDKContext.State.IDLE) {
            // Queued in IDLE; getEulaState reads the queued JSON ahead of storage until commit
            // writes it.
            putPending("eulaResponseJson", eulaResponse.toJsonString());
        } else {
            getStorage().edit().putString("eulaResponseJson", eulaResponse.toJsonString()).commit();
        }
    }

    @Override
    public boolean isCommonIdentityEnabled(Context context) {
        // Reads the metadata of the context passed in, not the stored one; the default is false.
        return AppInfoReader.getAppMetaData(context).getBoolean("commonIdentity", false);
    }

    @Override
    public boolean isAppTunnelEnabled() {
        // Needs a proxy type other than NONE and the EnableAppTunnel policy.
        return getProxySetupType() != ProxySetupType.NONE && getPolicies().getBoolean("AppTunnelingPoliciesV2", "EnableAppTunnel");
    }

    @Override
    public boolean clearServerDetailsIfUnregistered() {
        boolean result = false;
        SDKContext context = SDKContextHolder.getInstance();
        // Clears only outside IDLE, before first-time initialization, and when no HMAC token can
        // be found; otherwise it returns false and changes nothing.
        if (context.getState() != SDKContext.State.IDLE && !isFirstTimeInitialized() && !hasHmacToken()) {
            clearSettings();
            setServerUrl("");
            // Dropping queued values keeps a later commit from writing old settings or credentials
            // back after the wipe.
            pendingWrites.clear();
            setGroupId("");
            setEmail("");
            context.getPinningConfig().clear();
            context.getSdkSettings().reset();
            context.getConfiguration().reset();
            setServerSource(ServerSource.UNKNOWN);
            result = true;
        }

        return result;
    }

    @Override
    public long getUserId() {
        // Returns -1 when never stored; reset() stores 0.
        return getStorage().getLong("userId", -1L);
    }

    @Override
    public boolean hasServerDetails() {
        // Both the host and the group id must be non-empty.
        return !TextUtils.isEmpty(getServerUrl()) && !TextUtils.isEmpty(getGroupId());
    }

    @Override
    public void setCommonId(String commonId) {
        getStorage().edit().putString("Analytics Common Identity", commonId).commit();
    }

    @Override
    public void reset() {
        // Both tokens are zeroed and replaced by empty arrays first; an empty master token forces
        // its timestamp to 0. In IDLE these calls only queue markers for commit.
        setMasterHmac(new byte[0], 0);
        setHmacToken(new byte[0]);
        setServerUrl("");
        setGroupId("");
        setEmail("");
        setMagCertData("");
        setUserId(0);
        setSkipChecks(false);
        setLoggedIn(false);
        // In-memory server details, anchor URL and flags are cleared here because they are not in
        // storage.
        serverDetails = null;
        anchorUrl = null;
        enrolled = false;
        isLocked = false;

        // Makes the next getAccount build a new helper instance.
        SDKLoginSettingsHelper.resetInstance();
    }

    @Override
    public void setFirstTimeInitialized(boolean initialized) {
        getStorage()
                .edit()
                .putBoolean("FirstTimeInitialized", initialized)
                .commit();
    }

    @Override
    public void setOpDataUuid(String uuid) {
        getStorage().edit().putString("opdata_uuid", uuid).commit();
    }

    @Override
    public void setPinPolicy(UnifiedPinToken token) {
        pinPolicy = token;
    }

    @Override
    public boolean isPasscodeAuthType() {
        return getAccount().isPasscodeAuthType();
    }

    @Override
    public boolean isEulaRequired() {
        SharedPreferences prefs = getStorage();
        return prefs.getBoolean("isEulaRequired", false);
    }

    @Override
    public boolean isDataWiped(Context context) {
        // The data counts as wiped when the SSO setting is off, the user is not logged in, and
        // there are either no SDK settings, a non-zero auth type or no HMAC token. For example, a
        // logged-out, non-SSO app with settings, auth type 0 and a token present returns false.
        return !isSsoSettingEnabled() && !isLoggedIn() && (!hasSdkSettings() || (getAuthType() != 0 || !hasHmacToken()));
    }

    @Override
    public void setNetworkDisconnectTime(long timestamp) {
        getStorage().edit().putLong("network_disconnect_time", timestamp).commit();
    }

    @Override
    public void setEulaRequired(boolean isEulaRequired) {
        getStorage().edit().putBoolean("isEulaRequired", isEulaRequired).commit();
    }

    @Override
    public String getAuthMode() {
        return getStorage().getString("authentication_mode", "");
    }

    /**
     * Prefers a pending, not yet committed value over the stored one.
     */
    @Override
    public FetchEulaMessage.EulaContent getEulaState() {
        FetchEulaMessage.EulaContent eulaResponse = null;
        CharSequence eulaResponseSerialized;
        if (pendingWrites.containsKey("eulaResponseJson")) {
            eulaResponseSerialized = pendingWrites.get("eulaResponseJson");
        } else {
            eulaResponseSerialized = getStorage().getString("eulaResponseJson", "");
        }

        try {
            if (!TextUtils.isEmpty(eulaResponseSerialized)) {
                // Invalid JSON leaves the result null, the same as when nothing is stored.
                eulaResponse = new FetchEulaMessage.EulaContent(new JSONObject(eulaResponseSerialized.toString()));
            }
        } catch (JSONException ignored) {

        }

        return eulaResponse;
    }

    @Override
    public boolean isUnifiedPinRotationDue() {
        // && binds tighter than ||, so rotation is due when SSO is on but its stored status is
        // inactive, or whenever the rotate-key flag is set.
        return isSsoEnabled() && !getStorage().getBoolean("current_sso_status", false)
                || getStorage().getBoolean("unifiedPinRotateKey", false);
    }

    @Override
    public void setServerDetails(String serverUrl, String groupId) {
        // Held only in memory, unlike setServerUrl and setGroupId, which persist.
        serverDetails = new Pair<>(serverUrl, groupId);
    }

    @Override
    public void setAnchorUrl(String url) {
        anchorUrl = url;
    }

    @Override
    public int getMaxFailedAttempts() {
        return getAccount().getMaxFailedAttempts();
    }

    @Override
    public void setPassword(char[] passcode) {
        SDKContext.State coreState = SDKContextHolder.getInstance().getState();
        if (coreState == SDKContext.State.IDLE) {
            // Queued as a StringBuilder so commit can copy the chars into a registered buffer
            // instead of building a String of the passcode.
            putPending("groupuserid", new StringBuilder().append(passcode));
        } else {
            // Outside IDLE the chars are converted through encryptChars and committed at once.
            final String cipherstring = encryptChars(passcode);
            getStorage().edit().putString("groupuserid", cipherstring).commit();
        }
    }

    @Override
    public int getFrameworkVersion() {
        return getStorage().getInt("Current_framework_version", 0);
    }

    @Override
    public boolean isLocked() {
        return isLocked;
    }

    @Override
    public void setRefreshTimeStamp(@NonNull String settingKey) {
        // The key is the prefix joined with settingKey, for example "awsdk_refresh_time_stamp" +
        // "Policies"; isRefreshDue reads the same key.
        getStorage().edit().putLong("awsdk_refresh_time_stamp" + settingKey, TokenUtil.currentUtcMillis()).apply();
    }

    @Override
    public boolean shouldSkipChecks() {
        return skipChecks;
    }

    @Override
    public void setEnrolled(boolean value) {
        enrolled = value;
    }

    @Override
    public boolean isSsoEnabled() {
        return getPolicies().getBoolean("PasscodePoliciesV2", "EnableSingleSignOn");
    }

    @Override
    public boolean isFirstTimeInitialized() {
        return getStorage().getBoolean("FirstTimeInitialized", false);
    }

    @Override
    public void setSkipChecks(boolean value) {
        skipChecks = value;
    }

    @Override
    public boolean isFipsEnabledRotation() {
        return getStorage().getBoolean("fipsEnabledRotation", false);
    }

    @Override
    public int getStoredAuthType() {
        return SDKLoginSettingsHelper.getStoredAuthType();
    }

    @Override
    public boolean isLoggedIn() {
        return getStorage().getBoolean("IsUserLoggedIn", false);
    }

    @Override
    @Nullable
    public byte[] getHmacToken() {
        // Returns the cached array itself, not a copy, so callers share the buffer that the next
        // setHmacToken zeroes.
        if (!ByteArrayUtils.isNullOrAllZero(applicationHmacToken)) {
            return applicationHmacToken;
        }

        CipherStore cipherStore = SDKContextHolder.getInstance().getCryptoProvider();
        // Without a provider, the cache is returned as it is, which is null or all zero here.
        if (cipherStore == null) {
            Log.w(LOG_TAG, "getApplicationHMACToken: null keyManager");
            return applicationHmacToken;
        }

        String encryptedString = getStorage().getString("hmacToken", "");
        // The cache is replaced with whatever decryptString2 returns for the stored text.
        applicationHmacToken = cipherStore.decryptString2(encryptedString);
        // If decryption yields nothing while ciphertext exists, the stored string's raw bytes are
        // passed back through setHmacToken, which caches and stores them again.
        if (ByteArrayUtils.isNullOrAllZero(applicationHmacToken) && !TextUtils.isEmpty(encryptedString)) {
            setHmacToken(encryptedString.getBytes());
        }
        // Returns the registered cache, or null when nothing was decrypted.
        return SecureBuffers.registerBytes(applicationHmacToken, 100);
    }

    @Override
    public SDKLoginSettingsHelper getAccount() {
        UnifiedPinToken token = null;
        // The token lookup only happens when the context implements UnifiedPinComponent; otherwise
        // a null token goes to the helper.
        if (context != null && context instanceof UnifiedPinComponent) {
            token = ((UnifiedPinComponent) context).getTokenStore().getToken();

            if (token == null) {
                // Falls back to the latest token, which is used only if isValid() holds.
                token = ((UnifiedPinComponent) context).getTokenStore().getLatestToken();
                if (!token.isValid()) {
                    token = null;
                }
            }
        }
        // The helper is fetched on each call with the current policies, so account getters and
        // setters always go through it.
        return SDKLoginSettingsHelper.getInstance(token, getPolicies(), context);
    }

    @Override
    public Pair<String, String> getServerDetails() {
        return serverDetails;
    }

    @Override
    public boolean isBiometricAuthType() {
        return getAccount().isBiometricAuthType();
    }

    @Override
    public String getUsername() {
        return getStorage().getString("username", "");
    }

    @Override
    public void setAuthTypeDisabled(boolean disabled) {
        getStorage().edit().putBoolean("authTypeDisabled", disabled).apply();
    }

    @Override
    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    @Override
    public void setUsername(String username) {
        getStorage().edit().putString("username", username).commit();
    }

    @Override
    public long getMasterHmacTimestamp() {
        // Returns only the in-memory value, which is 0 until setMasterHmac runs in this process.
        return masterHmacTimeStamp;
    }

    @Override
    public boolean commit() {
        // Locks on the class because pendingWrites is static, so commits from different instances
        // cannot interleave.
        synchronized (SDKDataModelImpl.class) {
            // With nothing queued, storage is not touched and the result is false.
            if (!pendingWrites.isEmpty()) {
                SharedPreferences.Editor editor = getStorage().edit();
                for (Map.Entry<String, CharSequence> entry : pendingWrites.entrySet()) {
                    // Entries are written in one editor and committed together, so either every
                    // pending value lands in storage or none does; each entry is removed from the
                    // map only while it still holds the value taken here.
                    String pk = entry.getKey();
                    CharSequence keyValue = entry.getValue();
                    pendingWrites.remove(pk, keyValue);
                    // The two HMAC keys ignore their queued text, store the current static token
                    // through putEncryptedBytes, and skip the batch editor.
                    if ("hmacToken".equals(pk)) {
                        putEncryptedBytes(pk, applicationHmacToken);
                        continue;
                    } else if ("masterHmacToken".equals(pk)) {
                        putEncryptedBytes(pk, masterHmacToken);
                        continue;
                    } else if (encryptedKeys.contains(pk)) {
                        if (keyValue instanceof StringBuilder) {
                            final StringBuilder builder = (StringBuilder) keyValue;
                            // The builder's chars are copied into a new array registered under tag
                            // 101, so the passcode is never turned into a String here.
                            final char[] cBuffer = new char[builder.length()];
                            builder.getChars(0, builder.length(), cBuffer, 0);
                            char[] cRegBuffer = SecureBuffers.registerChars(cBuffer, 101);
                            keyValue = encryptChars(cRegBuffer);
                        } else {
                            // A queued value of any other CharSequence type is converted through
                            // its toString.
                            keyValue = encryptChars(keyValue.toString().toCharArray());
                        }
                    }

                    // Every other key, and each encrypted one after conversion, goes into the
                    // shared editor as a string.
                    editor.putString(pk, keyValue == null ? null : keyValue.toString());
                }
                // Returns the result of the synchronous commit of the batch editor.
                return editor.commit();
            }
        }

        return false;
    }

    @Override
    public int getBiometricMode() {
        return getAccount().getBiometricMode();
    }

    @Override
    public void setLoggedIn(boolean value) {
        getStorage().edit().putBoolean("IsUserLoggedIn", value).commit();
    }

    @Override
    public boolean isRememberMe() {
        return getStorage().getBoolean("remember_me", false);
    }

    @Override
    public String getConsoleVersion() {
        return getStorage().getString("console_version", "");
    }

    @Override
    public String getMagCertData() {
        return getStorage().getString("mag_cert_data", "");
    }

    @Override
    public void setMasterHmac(byte[] hmacTokenData, long timestamp) {
        synchronized (tokenLock) {
            // As in setHmacToken, the old master buffer is zeroed before it is replaced.
            if (!ByteArrayUtils.isNullOrAllZero(masterHmacToken)) {
                Arrays.fill(masterHmacToken, (byte) 0);
            }
            masterHmacToken = hmacTokenData;
            masterHmacToken = SecureBuffers.registerBytes(masterHmacToken, 100);

            // An empty token always gets timestamp 0; a non-empty token with a timestamp of 0 or
            // less gets the current time. For example, setMasterHmac(token, 0) stores now, and
            // setMasterHmac(new byte[0], 500) stores 0.
            if (ByteArrayUtils.isNullOrAllZero(hmacTokenData)) {
                timestamp = 0L;
            } else if (timestamp <= 0) {
                timestamp = TokenUtil.currentUtcMillis();
            }
            masterHmacTimeStamp = timestamp;

            SDKContext.State coreState = SDKContextHolder.getInstance().getState();
            // Outside IDLE the token and timestamp are stored at once in two separate apply()
            // calls.
            if (coreState != SDKContext.State.IDLE) {
                CipherStore cipherStore = SDKContextHolder.getInstance().getCryptoProvider();
                String masterKeyToken = cipherStore.decryptBytes(hmacTokenData);
                getStorage().edit().putString("masterHmacToken", masterKeyToken).apply();
                getStorage().edit().putLong("hmacTokenTimeStamp", masterHmacTimeStamp).apply();
            } else {
                // In IDLE only markers are queued; commit stores the static masterHmacToken and
                // the queued timestamp text.
                putPending("masterHmacToken", "");
                putPending("hmacTokenTimeStamp", String.valueOf(masterHmacTimeStamp));
            }
        }
    }

    @Override
    public int getAuthType() {
        return getAccount().getAuthType();
    }

    @Override
    public String getAnchorUrl() {
        return anchorUrl;
    }

    @Override
    public void clearSettings() {
        // Both keys are removed in separate commits; queued settings in pendingWrites are left in
        // place.
        getStorage().edit().remove("appSettings").commit();
        getStorage().edit().remove("sdkSettings").commit();
    }

    @Override
    public ServerIdentity getServerIdentity() {
        // Missing fields default to empty strings.
        final String supportEmail = getStorage().getString("support_email", "");
        final String supportPhone = getStorage().getString("support_phone", "");
        return new ServerIdentity(supportEmail, supportPhone);
    }

    @Override
    public void setGroupId(String groupId) {
        // The group id is written to both the console preferences and the P2P channel preferences
        // so the two copies match.
        getStorage().edit().putString("groupId", groupId).apply();
        AbstractP2PChannel.getSharedPrefs(SDKContextHolder.getInstance().getContext()).edit().putString("groupId", groupId).apply();
    }

    @Override
    public int getStepCount() {
        return stepCount;
    }

    @Override
    public String getGroupId() {
        return getStorage().getString("groupId", "");
    }

    @Override
    public SharedPreferences getStorage() {
        // Looked up on every call, so this always uses the holder's current preferences.
        return SDKContextHolder.getInstance().getConsolePreferences();
    }

    @Override public boolean isPasscodeSet() {
        return getAccount().isPasscodeSetFlag();
    }

    @Override
    public void setUnifiedPinRotateKey(boolean rotate) {
        getStorage().edit().putBoolean("unifiedPinRotateKey", rotate).commit();
    }



    @Override
    public UnifiedPinToken getPinPolicy() {
        return pinPolicy;
    }

    @Override
    public MDMStatusV1Message.Response.ManagedBy getManagedBy() {
        // The result comes from the authentication mode, not from the value stored by
        // setManagedBy.
        return "standAlone".equals(getAuthMode()) ? MDMStatusV1Message.Response.ManagedBy.AppCatalog : MDMStatusV1Message.Response.ManagedBy.MDM;
    }

    @Override
    public Object putPending(String key, CharSequence currentValue) {
        // Returns the value previously queued under the key, or null.
        return pendingWrites.put(key, currentValue);
    }

    @Override
    public AuthMetaData decryptAuthMetaData(char[] passcode, int authType) {
        return getAccount().newAuthMetaData(passcode, authType);
    }

    @Override
    @Nullable public byte[] getMasterHmac() {
        // Like getHmacToken, this returns the cached array itself when it holds a non-zero token.
        if (!ByteArrayUtils.isNullOrAllZero(masterHmacToken)) {
            return masterHmacToken;
        }

        CipherStore cipherStore = SDKContextHolder.getInstance().getCryptoProvider();
        if (cipherStore == null) {
            Log.w(LOG_TAG, "getMasterHMACToken: null keyManager");
            return masterHmacToken;
        }

        String encryptedVal = getStorage().getString("masterHmacToken", "");
        masterHmacToken = cipherStore.decryptString2(encryptedVal);
        // Same recovery as for the application token: undecryptable non-empty text is re-stored
        // through setMasterHmac with the current timestamp.
        if (ByteArrayUtils.isNullOrAllZero(masterHmacToken) && !TextUtils.isEmpty(encryptedVal)) {
            // Passes the in-memory timestamp; if it is 0, setMasterHmac substitutes the current
            // time because the bytes are non-empty.
            setMasterHmac(encryptedVal.getBytes(), getMasterHmacTimestamp());
        }
        return SecureBuffers.registerBytes(masterHmacToken, 100);
    }

    @Override
    public boolean isEulaCheckDue() {
        long lastCheck = getStorage().getLong("last_check_eula_time", 0);
        // The check is due before first-time initialization, when it has never run, or when more
        // than a day has passed. For example, 25 hours ago is 90,000,000 ms, which is over
        // 86,400,000, so it is due.
        return !isFirstTimeInitialized() || lastCheck == 0 || (TokenUtil.currentUtcMillis() - lastCheck) > ONE_DAY_MILLIS;
    }

    @Override
    public void clearSession(final ClearReasonCode failureCode) {
        SDKLoginSettingsHelper.clearSession(context, failureCode);
        // Queued writes are dropped so a later commit cannot restore session data after it is
        // cleared.
        pendingWrites.clear();
    }

    @Override
    public boolean isDeviceCompromised() {
        // Returns true only when the account's auth type is exactly 1.
        return 1 == getAuthType();
    }

    @Override
    public String getEmail() {
        return getStorage().getString("email", "");
    }

    @Override
    public boolean hasSdkSettings() {
        CharSequence appSettings;
        SDKContext.State coreState = SDKContextHolder.getInstance().getState();
        // Storage is read only outside IDLE and when nothing is queued for "sdkSettings";
        // otherwise the queued value is used, which is null in IDLE when nothing is queued.
        if (coreState != SDKContext.State.IDLE && !pendingWrites.containsKey("sdkSettings")) {
            appSettings = getStorage().getString("sdkSettings", "");
        } else {
            appSettings = pendingWrites.get("sdkSettings");
        }
        // An empty value or the text "Unable to fetch settings", in any letter case, counts as
        // having no settings.
        return !TextUtils.isEmpty(appSettings) && !"Unable to fetch settings".equalsIgnoreCase(appSettings.toString());
    }

    @Override
    public SDKBaseHandler.StepListener getStepListener() {
        return stepListener;
    }

    @Override
    public boolean isUnifiedPinDisabled(Context context) {
        Context appContext = context.getApplicationContext();
        // Unified PIN is disabled when the application context is not a UnifiedPinComponent or its
        // key manager reports isEp1Valid() false.
        return !(appContext instanceof UnifiedPinComponent) || !((UnifiedPinComponent) appContext).getKeyManager().isEp1Valid();
    }

    @Override
    public boolean isDeviceUdidInitialized(Context context) {
        return LanriLorDevice.isDeviceUDIDInitialized(context);
    }

    @Override
    public void setSdkSettings(String settings) {
        SDKContext.State coreState = SDKContextHolder.getInstance().getState();
        if (coreState == SDKContext.State.IDLE) {
            // As in setAppSettings, the settings are queued only in IDLE but always applied to the
            // in-memory SDK settings.
            putPending("sdkSettings", settings);
        }
        SDKContextHolder.getInstance().getSdkSettings().applySettings(settings);
    }

    @Override
    public char[] getEncryptedKey(int type) {
        char[] passcode = null;
        // Type 2 needs a stored name; it decrypts the stored passcode into registered buffers and
        // returns the hash from Credentials. Type 1 returns the stored value only when
        // initialized; other types return null.
        if (type == 2) {
            String username = getUsername();
            if (TextUtils.isEmpty(username)) {
                return null;
            }

            String savedEncryptedPassword = getStorage().getString("groupuserid", "");
            CipherStore cipherStore = SDKContextHolder.getInstance().getCryptoProvider();
            byte[] decryptedPassword = cipherStore.decryptString2(savedEncryptedPassword);

            decryptedPassword = SecureBuffers.registerBytes(decryptedPassword, 101);
            passcode = SecureBuffers.registerChars(ByteConverter.bytesToChars(decryptedPassword), 101);

            Credentials credentials = new Credentials(getUsername(), passcode);
            return credentials.getHashedPassword();
        } else if (type == 1 && isPasscodeSet()) {
            // Type 1 returns the raw stored "PasscodeValue" chars; before a passcode is set, this
            // falls through to null.
            return getStorage().getString("PasscodeValue", "").toCharArray();
        }

        return passcode;
    }

    @Override
    public String getServerUrl() {
        return getStorage().getString("host", "");
    }

    @Override
    public String getTunnelSettingsEndpoint() {
        String hostName = null;
        // The tunnel SDK is on unless the app metadata sets "enableTunnelSDK" to false.
        boolean enabled = AppInfoReader.getAppMetaData(context).getBoolean("enableTunnelSDK", true);
        if (enabled) {
            Bundle bundle = getPolicies().getFirstBundle("TunnelSdkUrls");
            if (bundle != null && !bundle.isEmpty()) {
                // Returns null when disabled or when the bundle is missing or empty, and an empty
                // string when the bundle lacks the endpoint key.
                hostName = bundle.getString("TunnelSdkSettingsEndpoint", "");
            }
        }
        return hostName;
    }

    @Override
    public ProxySetupType getProxySetupType() {

        int tunnelPolicy = SDKContextHolder.getInstance().getSdkSettings()
                .getInt("AppTunnelingPoliciesV2", "AppTunnelMode");

        // Only mode 1 maps to MAG and mode 3 to BASIC_USERNAME_PASSWORD; 2 and every other value
        // map to NONE.
        switch (tunnelPolicy) {
            case 1:
                return ProxySetupType.MAG;
            case 3:
                return ProxySetupType.BASIC_USERNAME_PASSWORD;
            case 2:
            default:
                return ProxySetupType.NONE;
        }
    }

    @Override
    public boolean isSetupPending() {
        // Setup is pending in any mode other than "sso" when the auth type is 1 and the session is
        // not valid.
        return !"sso".equals(getAuthMode())
                && (isDeviceCompromised() && !hasValidSession());
    }

    @Override
    public void setPasscodeSet(boolean passcodeSet) {
        getAccount().setPasscodeSet(passcodeSet);
    }

    @Override
    public void setAuthMode(String authMode) {
        getStorage().edit().putString("authentication_mode", authMode).apply();
    }

    @Override
    public EscrowRequestParams getEscrowRequestParams() {
        final String serverUrl = getServerUrl();
        final byte[] hmacToken = getHmacToken();
        final String consoleVersion = getConsoleVersion();
        final String userAgent = "";
        // The enrollment id defaults to 0 here, while getUserId defaults to -1; the user agent is
        // always empty.
        final long enrollmentId = getStorage().getLong("userId", 0L);
        return new EscrowRequestParams(serverUrl, hmacToken, consoleVersion, userAgent, enrollmentId);
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated, boolean setAuthTime) {
        getAccount().setUserAuthenticated(isAuthenticated);
        if (isAuthenticated) {
            // The auth time is updated only when authenticating, and setAuthTime is passed to the
            // helper as given.
            getAccount().setLastUserAuthTime(TokenUtil.currentUtcMillis(), setAuthTime);
        }
    }

    @Override
    public void invalidateSession() {
        getAccount().setUserAuthenticated(false);
    }

    protected TypedSettings getPolicies() {
        // Policy reads go through this method; subclasses may override it.
        return SDKContextHolder.getInstance().getSdkSettings();
    }

    @Override
    public boolean isRefreshDue(String settingKey, long checkTime, TimeUnit unit) {
        long checkTimeInMS = unit.toMillis(checkTime);
        long lastCheckTime = getStorage().getLong("awsdk_refresh_time_stamp" + settingKey, 0L);
        // Due when never stamped or when more time has passed than the interval. For example, 6
        // HOURS gives 21,600,000 ms, so a stamp 7 hours old is due.
        return lastCheckTime == 0 || ((TokenUtil.currentUtcMillis() - lastCheckTime) > checkTimeInMS);
    }

    @Override
    public void setRememberMe(boolean rememberMe) {
        getStorage().edit().putBoolean("remember_me", rememberMe).apply();
    }

    @Override
    public void setStepListener(SDKBaseHandler.StepListener listener) {
        this.stepListener = listener;
    }

    @Override
    public void setServerUrl(String serverUrl) {
        // The URL is lowercased and trimmed first, so " MyHost " becomes "myhost" before the
        // scheme check.
        serverUrl = serverUrl.toLowerCase().trim();
        if (!TextUtils.isEmpty(serverUrl) && !serverUrl.startsWith("http") && !serverUrl.startsWith("https")) {
            serverUrl = "https://" + serverUrl;
        }

        getStorage().edit().putString("host", serverUrl).apply();
        // Mirrored into the P2P channel preferences, as setGroupId does.
        AbstractP2PChannel.getSharedPrefs(SDKContextHolder.getInstance().getContext()).edit().putString("host", serverUrl).apply();
    }

    @Override
    public void setUserId(long userId) {
        getStorage().edit().putLong("userId", userId).commit();
    }

    @Override
    public String getOpDataUuid() {
        // Defaults to null, unlike most string getters here, which default to an empty string.
        return getStorage().getString("opdata_uuid", null);
    }

    @Override
    public void setFipsEnabledRotation(boolean enabled) {
        getStorage()
                .edit()
                .putBoolean("fipsEnabledRotation", enabled)
                .commit();
    }

    @Override
    public void setLocked(boolean locked) {
        this.isLocked = locked;
    }

    @Override
    public long getPasscodeTimeout() {
        return getAccount().getPasscodeTimeout();
    }

    @Override
    public boolean isSsoSettingEnabled() {
        SDKContext.State coreState = SDKContextHolder.getInstance().getState();
        // In IDLE the policy is read only when SDK settings are queued; otherwise the result is
        // false.
        return coreState != SDKContext.State.IDLE || pendingWrites.containsKey("sdkSettings")
                ? getPolicies().getBoolean("PasscodePoliciesV2", "EnableSingleSignOn")
                : false;
    }

    @Override
    public void setSsoStatus(boolean isActive) {
        getStorage()
                .edit()
                .putBoolean("current_sso_status", isActive)
                .commit();
    }

    @Override
    public String getCommonId() {
        return getStorage().getString("Analytics Common Identity", "");
    }

    @Override
    public void setEmail(String email) {
        getStorage().edit().putString("email", email).apply();
    }

    @Override
    public boolean hasHmacToken() {
        // Calls getHmacToken, which may decrypt from storage and fill the static cache as a side
        // effect.
        if (!ArrayUtils.isEmptyBytes(getHmacToken())) {
            return true;
        }

        return false;
    }

    @Override
    public ServerSource getServerSource() {
        // valueOf throws IllegalArgumentException if the stored text is not an enum constant name.
        return ServerSource.valueOf(getStorage().getString("srv_details_input_source", SDKDataModel.ServerSource.UNKNOWN.toString()));
    }

    @Override
    public void setMagCertData(String passcodeHint) {
        getStorage().edit().putString("mag_cert_data", passcodeHint).commit();
    }

    @Override
    public void setServerIdentity(final ServerIdentity serverIdentity) {
        SharedPreferences.Editor editor = getStorage().edit();
        // ServerIdentity holds the support e-mail and phone, as getServerIdentity reads them back.
        editor.putString("support_email", serverIdentity.supportEmail);
        editor.putString("support_phone", serverIdentity.supportPhone);
        // Both fields are written in one synchronous commit.
        editor.commit();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public boolean isUnifiedPinEnabled() {
        // Uses the stored context; a null stored context throws NullPointerException inside
        // isUnifiedPinDisabled.
        return !isUnifiedPinDisabled(context);
    }

    /**
     * The anchor app's single sign-on is in use when the stored authentication mode is "sso".
     */
    @Override
    public boolean isAnchorSsoAvailable() {
        return "sso".equals(getAuthMode());
    }

    /**
     * The user authenticated once but the passcode timeout has run out since.
     */
    @Override
    public boolean isAuthTimedOut() {
        // hasValidSession also requires authentication, so this is true only when the user is
        // authenticated and the timeout has expired.
        return getAccount().isAuthenticated() && !hasValidSession();
    }
}
