package com.lanrilor.login.ui.passcode;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestParams;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenUtil;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.login.PasscodePolicy;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.configuration.TypedSettings;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.PasscodeContext;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;

/**
 * Adapts the login settings and shared SDK state to PasscodeContext; most getters read through a
 * fresh SDKLoginSettingsHelper on every call.
 */
public class AuthSessionAdapter implements PasscodeContext
{
    private Context context;
    private PasscodeHistoryManager authPresenterHolder;
    private PasscodePolicy cachedPolicy;

    public AuthSessionAdapter(final Context context)
    {
        this.context = context;
    }

    private SharedPreferences getPreferences()
    {
        return SDKContextHolder.getInstance().getConsolePreferences();
    }

    /**
     * Prefers the current token and uses the fallback token only when the store has no current
     * one; the context must implement UnifiedPinComponent or the cast throws.
     */
    private UnifiedPinToken getSessionInfo() 
    {
        UnifiedPinToken tokenStoreInfo = ((UnifiedPinComponent) context).getTokenStore().getCurrentToken();
        if (tokenStoreInfo == null)
        {
            tokenStoreInfo = ((UnifiedPinComponent) context).getTokenStore().getFallbackToken();
        }
        return tokenStoreInfo;
    }

    @Override
    public SDKLoginSettingsHelper getLoginState()
    {
        // Built anew per call, so values read here reflect the current token and configuration at
        // that moment.
        return SDKLoginSettingsHelper.getInstance(getSessionInfo(), getConfiguration(), context);
    }

    @Override
    public EscrowRequestParams getEscrowManager()
    {
        // Missing preferences become an empty host or console version and a user id of 0; the
        // fourth argument is always empty.
        return new EscrowRequestParams(getPreferences().getString("host", ""), getLoginState().getSecretKey(), getPreferences().getString("console_version", ""), "", getPreferences().getLong("userId", 0));
    }

    @Override
    public int getAttempts()
    {
        return getLoginState().getOfflineAttempts();
    }

    @Override
    public int getRemainingTries()
    {
        return getLoginState().getBiometricMode();
    }

    @Override
    public PasscodeRules getPolicyStore()
    {
        return getLoginState().getPasscodeDetails();
    }

    @Override
    public int getMinLength()
    {
        return getLoginState().getAuthType();
    }

    @Override
    public int getHistoryCount()
    {
        return getPasscodePolicy().getPasscodeMode();
    }

    @Override
    public boolean isPasscodeEnabled() {
        return getLoginState().isPasscodeSetFlag();
    }

    /**
     * Cached after the first read, so later policy changes are not seen by this adapter instance.
     */
    @Override
    public PasscodePolicy getPasscodePolicy()
    {
        if (cachedPolicy == null)
        {
            cachedPolicy = getLoginState().getPasscodePolicy();
        }
        return cachedPolicy;
    }

    @Override
    public AuthMetaData deriveAuthMetaData(final char[] password, final int userId)
    {
        return getLoginState().newAuthMetaData(password, userId);
    }

    @Override
    public void clearData(ClearReasonCode code) {
        SDKLoginSettingsHelper.clearSession(this.context, code);
    }

    @Override
    public void setLocked(final boolean isLocked)
    {
        // The value is written as given under "IsUserLoggedIn", and commit() writes synchronously
        // before returning.
        getPreferences().edit().putBoolean("IsUserLoggedIn", isLocked).commit();
    }

    /**
     * Cached on first use, like the policy, so every caller shares one history list.
     */
    @Override
    public PasscodeHistoryManager getPasscodePolicyStore()
    {
        if (authPresenterHolder == null)
        {
            authPresenterHolder = getLoginState().getPasscodeHistory();
        }
        return authPresenterHolder;
    }

    @Override
    public TypedSettings getConfiguration()
    {
        return SDKContextHolder.getInstance().getSdkSettings();
    }

    @Override
    public void setEnabled(boolean ispasscodeSet)
    {
        getLoginState().setPasscodeSet(ispasscodeSet);
    }


    /**
     * The last-auth time is stamped only on success; clearing authentication leaves the previous
     * time in place.
     */
    @Override
    public void setPasscodeValid(final boolean isUserAuthenticated)
    {
        getLoginState().setUserAuthenticated(isUserAuthenticated);
        if(isUserAuthenticated)
        {
            getLoginState().setLastUserAuthTime(TokenUtil.currentUtcMillis(), true);
        }
    }

    @Override
    public void setAttempts(final int attempts)
    {
        getLoginState().setOfflineAttempts(attempts);
    }

    @Override
    public int getAttemptLimitValue() {
        return getPasscodePolicy().getMaxFailedAttempts();
    }
}
