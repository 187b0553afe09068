/*
 * Keeps one process-wide object that tracks passcode and biometric authentication state for the
 * SDK. getInstance rebinds context, settings and the current token, then refreshPolicy loads the
 * auth metadata from the token or from key storage. Getters prefer that stored metadata and fall
 * back to in-memory fields or TypedSettings values. Setters update both, and when the stored value
 * changes, saveAuthState writes the token or storage and pushes it over the P2P channel. The
 * context is cast to UnifiedPinComponent, ChannelProvider and SdkContextOperations.InitParams, so
 * the application context must implement whichever interfaces the called paths use.
 */
package com.lanrilor.login;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanrilor.keymanagement.unifiedpin.TokenRotator;
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinTokenChannel;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.MasterKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenUtil;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.WrappedKeyMaterial;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.login.ui.jsonmodel.PasscodeHistory;
import com.lanrilor.login.ui.jsonmodel.PasscodeMetadata;
import com.lanrilor.login.ui.jsonmodel.PasscodeSettingMetadata;
import com.lanrilor.login.ui.passcode.PasscodeHistoryManager;
import com.lanrilor.login.ui.passcode.PasscodeRules;
import com.lanrilor.sdk.configuration.TypedSettings;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.SDKPasscodeHelper;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKClearAppHandler;
import com.lanrilor.sdk.p2p.ChannelProvider;
import com.lanrilor.sdk.p2p.P2PChannel;
import com.lanrilor.sdk.p2p.P2PContext;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.util.ArrayUtils;
import com.lanrilor.util.LanriLorLog;
import com.google.gson.Gson;

import java.util.ArrayList;

public class SDKLoginSettingsHelper
{
    private static final String LOG_TAG = "SDKLoginSettingsHelper";
    private PasscodePolicy passcodePolicy;
    private PasscodeRules passcodeDetailsHelper;
    private PasscodeHistoryManager passcodeHistoryHelper;
    private UnifiedPinToken pinData;
    private AuthMetaData authMetaData;
    /**
     * Used only when authMetaData is null; the same applies to isPasscodeSet, lastUserAuthTime,
     * offlineAttempts and lastCredentialsEntryTime.
     */
    private boolean isUserAuthenticated = false;
    private boolean isPasscodeSet = false;
    private TypedSettings settings;
    /**
     * Shared by every getInstance call until resetInstance sets it back to null.
     */
    private static SDKLoginSettingsHelper instance;
    private Context context;
    private SDKDataModel dataModel;
    // process state
    private long lastUserAuthTime = 0;
    private int offlineAttempts = 0;
    private long lastCredentialsEntryTime = 0;
    private static final String SEPARATOR = " ";
    private static final String DEFAULT_APP_NAME = "LanriLor";

    private SDKLoginSettingsHelper() {
    }

    /**
     * Replaces the stored token with a default one and pushes it to peers. The app context is
     * cleared only when a channel exists, so without a channel the token is reset but clearContext
     * is never called.
     */
    public static void clearSession(Context context, ClearReasonCode reasonCode) {
        UnifiedPinToken emptyPinData = TokenUtil.createDefaultToken();
        ((UnifiedPinComponent) context).getTokenStore().setToken(emptyPinData);
        P2PChannel channel = ((ChannelProvider) context).getChannel(UnifiedPinTokenChannel.buildChannelId(context));
        if (channel != null) {
            channel.pushLocalData();
            clearContext(context, reasonCode);
        }
    }

    /**
     * Empty or null pins leave everything untouched. verifyPayload runs first, so if it throws, no
     * state is cleared and the error is only logged. On success, the PIN controller, escrow and
     * cached metadata are dropped, and the auth type is marked disabled in the data model.
     */
    private void rotateCredentials(byte[] oldPin, byte[] newPin) {
        try {
            if (ArrayUtils.isEmptyBytes(oldPin) || ArrayUtils.isEmptyBytes(newPin)) {
                return;
            }
            SDKContextHolder.getInstance().verifyPayload(context, oldPin, newPin);
            ((UnifiedPinComponent)context).getPinController().clearState();
            ((UnifiedPinComponent)context).getEscrowManager().reset();
            authMetaData = null;
            pinData = null;
            passcodePolicy = null;
            lastUserAuthTime = 0;
            dataModel.setAuthTypeDisabled(true);
        } catch (SDKContextException | IllegalArgumentException e) {
            LanriLorLog.error(LOG_TAG, "Rotation to disabled failed", e);
        }
    }

    /**
     * isPasscodeDisabled is evaluated first and, through &&, skips the other checks when a
     * passcode is required. The escrow password is passed as the old pin and the init password as
     * the new one.
     */
    private void rotateIfIdle() {
        if (isPasscodeDisabled() && ((UnifiedPinComponent)context).getKeyManager().isEp1Valid() && SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
            rotateCredentials(MasterKeyManager.getEscrowPassword(context), ((SdkContextOperations.InitParams)context).getPassword());
        }
    }

    /**
     * pinData must be non-null, because rebuildPinData reads its fields. One timestamp is used for
     * both the token and the storage user id, so they match.
     */
    private void persistState() {
        TokenKeyManager keyManager = ((UnifiedPinComponent)context).getKeyManager();
        AuthMetaData authMetaData = getAuthMetaData();
        long timestamp = TokenUtil.currentUtcMillis();
        UnifiedPinToken newPinData = rebuildPinData(pinData, authMetaData, timestamp);
        keyManager.getStorage().setAuthMetaData(authMetaData);
        keyManager.getStorage().setUserId(timestamp);
        ((UnifiedPinComponent) context).getTokenStore().setToken(newPinData);
    }

    /**
     * Metadata inside the token wins over metadata in key storage; when neither exists, both
     * metadata and policy become null. The cached rules and history helpers are cleared so the
     * next getter rebuilds them from the new metadata.
     */
    private void refreshPolicy() {
        if (pinData != null && pinData.getAuthMetaData() != null) {
            authMetaData = pinData.getAuthMetaData();
            passcodePolicy = new PasscodePolicy(authMetaData.passcodePolicy);
        } else {
            AuthMetaData policyData = null;
            if (context instanceof UnifiedPinComponent) {
                policyData = ((UnifiedPinComponent)context).getKeyManager().getStorage().getAuthMetaData();
            }
            if (policyData == null) {
                authMetaData = null;
                passcodePolicy = null;
            } else {
                authMetaData = policyData;
                passcodePolicy = new PasscodePolicy(authMetaData.passcodePolicy);
            }
        }
        rotateIfIdle();
        passcodeDetailsHelper = null;
        passcodeHistoryHelper = null;
    }

    public static void clearContext(Context context, ClearReasonCode reasonCode) {
        new SDKClearAppHandler(context, reasonCode).handle(new SDKDataModelImpl(context));
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * When the current method is passcode, the old wrapped key (slot 1, else slot 2), a space and
     * the unpadded salt are added to history. This happens before the new metadata is built, so
     * the replaced passcode becomes part of the history.
     */
    private AuthMetaData buildPasscodeAuthData(char passcode[], int authType) {
        PasscodeHistoryManager passcodeHistory = getPasscodeHistory();
        if (pinData != null && authMetaData != null && authMetaData.authType == PasscodePolicy.AUTH_TYPE_PASSCODE) {
            String passcodeData;
            if (!TextUtils.isEmpty(pinData.getWrappedMk(1)))
                passcodeData = pinData.getWrappedMk(1);
            else
                passcodeData = pinData.getWrappedMk(2);
            passcodeData += SEPARATOR + TokenUtil.encodeNoPadding(pinData.getDkSalt());
            // When the cached history helper is returned, this call changes that cached object as
            // well as the new metadata.
            passcodeHistory.addPasscode(passcodeData);
        }

        PasscodeMetadata details = null;
        if (authType == PasscodePolicy.AUTH_TYPE_PASSCODE) {
            // Complexity is 2 when the passcode mixes letters and digits and 1 otherwise, so
            // "ab12" gives 2 and "1234" gives 1.
            int complexity = SDKPasscodeHelper.hasLetterAndDigit(passcode) ? 2 : 1;
            boolean trivial = SDKPasscodeHelper.isTrivial(passcode);
            details = new PasscodeMetadata(complexity, trivial, passcode.length, TokenUtil.currentUtcMillis(), SDKPasscodeHelper.countSymbols(passcode));
        }

        // The new metadata starts authenticated with 0 offline attempts. isPasscodeSet is true
        // only for the passcode type, so biometric metadata carries no passcode details and
        // isPasscodeSet false.
        return new AuthMetaData(passcodeHistory.toPasscodeHistory(), details, getPasscodePolicy().getMetadata(),
                authType, true, TokenUtil.currentUtcMillis(), 0,
                (authType == PasscodePolicy.AUTH_TYPE_PASSCODE), TokenUtil.currentUtcMillis(), context.getPackageName(), getAppLabel(context), lastCredentialsEntryTime);
    }

    public static String getAppLabel(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        int labelRes = appInfo.labelRes;
        String label;
        // With no label resource, the literal manifest label is used; a null or empty result in
        // either branch falls back to DEFAULT_APP_NAME.
        if (labelRes == 0) { // in case of title="something" specified in AndroidManifest
            label = appInfo.nonLocalizedLabel == null ? null : appInfo.nonLocalizedLabel.toString();
        } else {
            label = context.getString(labelRes);
        }
        if (TextUtils.isEmpty(label)) {
            label = DEFAULT_APP_NAME;
        }
        return label;
    }

    /**
     * The data model is created only on the first call, with that call's context. Context,
     * settings and pinData are replaced on every call, and refreshPolicy reruns each time.
     */
    public static synchronized SDKLoginSettingsHelper getInstance(UnifiedPinToken pinData, TypedSettings settings, Context context) {
        if (instance == null) {
            instance = new SDKLoginSettingsHelper();
            instance.dataModel = new SDKDataModelImpl(context);
        }
        // process instance, repeatable initialization;
        instance.context = context.getApplicationContext();
        instance.settings = settings;
        instance.pinData = pinData;
        instance.refreshPolicy();
        return instance;
    }

    /**
     * Returns the stored metadata object itself, so callers that change it change this helper's
     * state. With no stored metadata, a new object is assembled from the in-memory fields.
     */
    private AuthMetaData buildCurrentAuthMetaData() {
        return authMetaData == null ? new AuthMetaData(getPasscodeHistory().toPasscodeHistory(), getPasscodeDetails() == null ? null : getPasscodeDetails().getMetadata(),
                getPasscodePolicy().getMetadata(), getAuthType(), isUserAuthenticated,
                lastUserAuthTime, offlineAttempts, isPasscodeSet,
                TokenUtil.currentUtcMillis(), context.getPackageName(), getAppLabel(context), lastCredentialsEntryTime) : authMetaData;
    }

    /**
     * Integer.MIN_VALUE means the AuthenticationType setting is absent and becomes 0; the other
     * values pass through unchecked.
     */
    private PasscodePolicy loadPasscodePolicy() {
        int authenticationType = settings.getInt("PasscodePoliciesV2", "AuthenticationType");
        if (authenticationType == Integer.MIN_VALUE) {
            authenticationType = 0;
        }
        int passcodeMode = settings.getInt("PasscodePoliciesV2", "PasscodeMode");
        int maxFailedAttempts = settings.getInt("PasscodePoliciesV2", "MaximumFailedAttempts");
        int minPasscodeLen = settings.getInt("PasscodePoliciesV2", "MinimumPasscodeLength");
        int minComplexChar = settings.getInt("PasscodePoliciesV2", "MinimumNumberComplexCharacters");
        boolean allSimple = settings.getBoolean("PasscodePoliciesV2", "AllowSimple");
        long maxPasscodeAge = settings.getLong("PasscodePoliciesV2", "MaximumPasscodeAge");
        int passcodeHistoryLimit = settings.getInt("PasscodePoliciesV2", "PasscodeHistory");
        // Integer division: a stored 900 becomes 15 and 90 becomes 1.
        long passcodeTimeout = settings.getLong("PasscodePoliciesV2", "PasscodeTimeout")/60;

        return new PasscodePolicy(authenticationType, passcodeMode, maxFailedAttempts,
                minPasscodeLen, minComplexChar, allSimple, maxPasscodeAge, passcodeHistoryLimit, passcodeTimeout);
    }

    /**
     * Copies every field of the current token except the timestamp and the auth metadata, which
     * are replaced.
     */
    private UnifiedPinToken rebuildPinData(UnifiedPinToken currentPinData, AuthMetaData newAuthMetaData, long timestamp) {
        return new WrappedKeyMaterial(
                currentPinData.getRs1(), timestamp, currentPinData.getWrappedMk(1),
                currentPinData.getEpSalt(1), currentPinData.getDkSalt(),
                currentPinData.getPzleBox(), newAuthMetaData, currentPinData.getWrappedMk(2),
                currentPinData.getEpSalt(2), currentPinData.getVersion());
    }

    /**
     * An empty preference gives 0; otherwise the JSON is parsed as AuthMetaData and only its
     * authType is kept.
     */
    public static int getStoredAuthType() {
        String json = PreferenceManager.getDefaultSharedPreferences(SDKContextHolder.getInstance().getContext()).getString("authType", "");
        int storedAuthType = 0;
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            storedAuthType = gson.fromJson(json, AuthMetaData.class).authType;
        }
        return storedAuthType;
    }

    private boolean isPasscodeDisabled() {
        // Besides answering, clears the data model's disabled flag whenever a passcode or
        // biometric type is in force.
        boolean isPasscodeDisabled = authMetaData == null || authMetaData.passcodePolicy.mAuthenticationType == 0;
        if (!isPasscodeDisabled) {
            dataModel.setAuthTypeDisabled(false);
        }
        return isPasscodeDisabled;
    }

    /**
     * Verifies if the passcode created before matches with settings.
     *
     * @return boolean denoting if current passcode is valid.
     */
    public boolean matchesPasscodePolicy() {
        // Checks the metadata inside the token, not the refreshed field; with no token metadata,
        // or an auth type other than biometric or passcode, it reports a match.
        if (pinData != null && pinData.getAuthMetaData() != null) {
            AuthMetaData info = pinData.getAuthMetaData();
            PasscodePolicy curentSettings = new PasscodePolicy(info.passcodePolicy);
            if (info.authType == PasscodePolicy.AUTH_TYPE_BIOMETRIC) {
                return curentSettings.getAuthenticationType() == info.authType;
            } else if (info.authType == PasscodePolicy.AUTH_TYPE_PASSCODE) {
                PasscodeRules passcodeDetails = new PasscodeRules(info.passcodeDetails);
                return passcodeDetails.isPasscodeValid(curentSettings);
            }
        }
        return true;
    }

    public boolean isAuthenticated() {
        // Either a token exists or the auth type is 0. The stored policy must still match, and the
        // authenticated flag is read from metadata when present.
        return (pinData != null || getAuthType() == 0) &&
                matchesPasscodePolicy() &&
                (authMetaData == null ? isUserAuthenticated : authMetaData.isUserAuthenticated);
    }

    /**
     * With a token, a rebuilt token is saved; with only metadata, storage is updated; with
     * neither, nothing is saved or pushed.
     */
    public void saveAuthState() {
        TokenKeyManager keyManager = ((UnifiedPinComponent)context).getKeyManager();
        if (pinData != null) {
            persistState();
        } else if (authMetaData != null) {
            keyManager.getStorage().setAuthMetaData(getAuthMetaData());
            keyManager.getStorage().setUserId(TokenUtil.currentUtcMillis());
        } else {
            return;
        }
        P2PChannel channel = ((ChannelProvider) context).getChannel(UnifiedPinTokenChannel.buildChannelId(context));
        if (channel != null) {
            channel.pushLocalData();
        }
    }

    /**
     * The in-memory value always changes, but a save happens only when metadata exists and the
     * value actually differs, which avoids redundant writes and pushes.
     */
    public void setOfflineAttempts(int offlineAttempts) {
        this.offlineAttempts = offlineAttempts;
        if (authMetaData != null && authMetaData.currentOfflineAttempts != offlineAttempts) {
            authMetaData.currentOfflineAttempts = offlineAttempts;
            saveAuthState();
        }
    }

    public void setPasscodeSet(boolean isPasscodeSet) {
        this.isPasscodeSet = isPasscodeSet;
        if (authMetaData != null && authMetaData.isPasscodeSet != isPasscodeSet) {
            authMetaData.isPasscodeSet = isPasscodeSet;
            saveAuthState();
        }
    }

    public void setUserAuthenticated(boolean isUserAuthenticated) {
        this.isUserAuthenticated = isUserAuthenticated;
        if (authMetaData != null && authMetaData.isUserAuthenticated != isUserAuthenticated) {
            authMetaData.isUserAuthenticated = isUserAuthenticated;
            saveAuthState();
        }
    }

    /**
     * When persist is false, persistState writes locally without pushing over the channel; it
     * needs pinData to be non-null.
     */
    public void setLastUserAuthTime(long lastUserAuthTime, boolean persist) {
        this.lastUserAuthTime = lastUserAuthTime;
        if (authMetaData != null && authMetaData.lastUserAuthTime != lastUserAuthTime) {
            authMetaData.lastUserAuthTime = lastUserAuthTime;
            if (persist) {
                saveAuthState();
            } else {
                persistState();
            }
        }
    }

    /**
     * The preference is written on every call, but metadata keeps the larger time and no save is
     * triggered here.
     */
    public void setLastCredentialsEntryTime(long lastCredentialsEntryTime) {
        this.lastCredentialsEntryTime = lastCredentialsEntryTime;
        SDKContextHolder.getInstance().getConsolePreferences().edit()
                .putLong("lastCredEntryTimeCurrentApp", lastCredentialsEntryTime).apply();
        if (authMetaData != null && lastCredentialsEntryTime > authMetaData.lastCredentialsEntryTime) {
            authMetaData.lastCredentialsEntryTime = lastCredentialsEntryTime;
        }
    }

    public void applySettings(TypedSettings settings) {
        // Ignored while the SDK is IDLE or when the settings are empty; in that case even the
        // stored settings stay unchanged.
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE && settings.size() > 0) {
            this.settings = settings;
            if (pinData != null && authMetaData != null) {
                passcodePolicy = loadPasscodePolicy();
                // This local shadows the field and holds only the new policy's metadata for
                // comparison.
                PasscodeSettingMetadata passcodePolicy = this.passcodePolicy.getMetadata();
                // Only a policy that differs from the stored one is saved and may trigger
                // rotation; an equal policy causes no write.
                if (!passcodePolicy.equals(authMetaData.passcodePolicy)) { // changes found
                    authMetaData.passcodePolicy = passcodePolicy;
                    // persist state without updating last auth time
                    saveAuthState();
                    // done, see if we need to rotate state
                    rotateIfIdle();
                }
            }
            // With SSO off, the status preference is cleared and peer identities are unregistered;
            // with SSO on, tokens rotate only on first-time initialization.
            if (!settings.getBoolean("PasscodePoliciesV2", "EnableSingleSignOn")) {
                SDKContextHolder.getInstance().getConsolePreferences().edit()
                        .putBoolean("current_sso_status", false).apply();
                P2PContext.unregisterIdentities(context);
            } else if (dataModel.isFirstTimeInitialized()) {
                new TokenRotator(context, dataModel, null).rotate();
            }
        }
    }

    public AuthMetaData newAuthMetaData(char passcode[], int authType) {
        return buildPasscodeAuthData(passcode, authType);
    }

    public AuthMetaData getAuthMetaData() {
        return buildCurrentAuthMetaData();
    }

    /**
     * Used to fetch the auth type.
     *
     * @return INT Authentication type (ex., 0 - Disabled, 1 - Passcode, 2 - Biometric)
     */
    public int getAuthType() {
        // Stored metadata takes priority. Otherwise a missing setting (Integer.MIN_VALUE) or a
        // data model marked disabled both give 0.
        if (authMetaData != null)
            return authMetaData.authType;

        int value = settings.getInt("PasscodePoliciesV2", "AuthenticationType");
        if (value == Integer.MIN_VALUE || dataModel.isAuthTypeDisabled()) {
            value = 0;
        }
        return value;
    }

    /**
     * Used to fetch the biometric mode.
     *
     * @return INT biometric mode
     */
    public int getBiometricMode() {
        return SDKContextHolder.getInstance().getConsolePreferences().getInt("biometric_mode", 0);
    }

    public int getOfflineAttempts() {
        // Reads from metadata when present, so the field value is ignored once metadata exists.
        return this.authMetaData == null ? this.offlineAttempts : authMetaData.currentOfflineAttempts;
    }

    public byte[] getSecretKey() {
        return dataModel.getHmacToken();
    }

    public long getLastUserAuthTime() {
        return authMetaData != null ? authMetaData.lastUserAuthTime : lastUserAuthTime;
    }

    public long getLastCredentialsEntryTime() {
        return authMetaData != null ? authMetaData.lastCredentialsEntryTime : lastCredentialsEntryTime;
    }

    public int getMaxFailedAttempts() {
        // Falls back to the raw setting, which may be Integer.MIN_VALUE when absent.
        return passcodePolicy != null ? passcodePolicy.getMaxFailedAttempts() :
                settings.getInt("PasscodePoliciesV2", "MaximumFailedAttempts");
    }

    /**
     * The rules helper is built once and reused until refreshPolicy clears it.
     */
    public PasscodeRules getPasscodeDetails() {
        if (authMetaData != null && authMetaData.passcodeDetails != null) {
            if (passcodeDetailsHelper == null)
                passcodeDetailsHelper = new PasscodeRules(authMetaData.passcodeDetails);
            return passcodeDetailsHelper;
        }
        return null;
    }

    public PasscodeHistoryManager getPasscodeHistory() {
        // Cached only for a stored passcode method with a token. Every other case returns a new
        // empty history on each call, so additions to it are not kept.
        if (pinData != null && authMetaData != null && authMetaData.authType == PasscodePolicy.AUTH_TYPE_PASSCODE) {
            if (passcodeHistoryHelper == null) {
                passcodeHistoryHelper = new PasscodeHistoryManager(authMetaData.passcodeHistory, getPasscodePolicy().getPasscodeHistoryLimit());
            }
            return passcodeHistoryHelper;
        }
        return new PasscodeHistoryManager(new PasscodeHistory(new ArrayList<String>()), getPasscodePolicy().getPasscodeHistoryLimit());
    }

    public PasscodePolicy getPasscodePolicy() {
        // When no policy is cached, it is rebuilt from settings on every call and is not stored.
        return passcodePolicy != null ? passcodePolicy : loadPasscodePolicy();
    }

    public long getPasscodeTimeout() {
        // Uses the same seconds-to-minutes division as loadPasscodePolicy.
        return passcodePolicy != null ? passcodePolicy.getPasscodeTimeoutInMinutes() :
                settings.getLong("PasscodePoliciesV2", "PasscodeTimeout")/60;
    }

    // true when the stored auth type is biometric while the policy asks for a passcode,
    // or, with no stored data, when the policy asks for a passcode
    public boolean isBiometricAuthType() {
        if (authMetaData != null) {
            return (authMetaData.authType == PasscodePolicy.AUTH_TYPE_BIOMETRIC) && authMetaData.passcodePolicy.mAuthenticationType == PasscodePolicy.AUTH_TYPE_PASSCODE;
        }
        return getPasscodePolicy().getAuthenticationType() == PasscodePolicy.AUTH_TYPE_PASSCODE;
    }

    // true when the stored auth type is passcode while the policy asks for biometrics,
    // or, with no stored data, when the policy asks for biometrics
    public boolean isPasscodeAuthType() {
        if (authMetaData != null) {
            return (authMetaData.authType == PasscodePolicy.AUTH_TYPE_PASSCODE) && authMetaData.passcodePolicy.mAuthenticationType == PasscodePolicy.AUTH_TYPE_BIOMETRIC;
        }
        return getPasscodePolicy().getAuthenticationType() == PasscodePolicy.AUTH_TYPE_BIOMETRIC;
    }

    public boolean isPasscodeSetFlag() {
        // The metadata flag overrides the field once metadata exists.
        return authMetaData == null ? isPasscodeSet : authMetaData.isPasscodeSet;
    }
}
