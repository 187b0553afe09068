/*
 * Declares the passcode state and policy accessors that SDKPasscodeHelper reads and updates:
 * attempt counters, validity and enabled flags, the policy objects, and login settings. The helper
 * takes its PasscodeRules once at construction. It reads and writes the failed-attempt count
 * through getAttempts and setAttempts. It gets fresh AuthMetaData from deriveAuthMetaData when a
 * passcode is changed.
 */
package com.lanrilor.sdk.context.awsdkcontext;

import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestParams;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.login.PasscodePolicy;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.login.ui.passcode.PasscodeHistoryManager;
import com.lanrilor.login.ui.passcode.PasscodeRules;
import com.lanrilor.sdk.configuration.TypedSettings;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;

public interface PasscodeContext {
    AuthMetaData deriveAuthMetaData(char[] currentPassword, int versionHint);

    void clearData(ClearReasonCode reasonCode);

    void setLocked(boolean b);

    boolean isPasscodeEnabled();

    PasscodeRules getPolicyStore();

    EscrowRequestParams getEscrowManager();

    int getMinLength();

    PasscodePolicy getPasscodePolicy();

    PasscodeHistoryManager getPasscodePolicyStore();

    int getAttemptLimitValue();

    int getAttempts();

    void setAttempts(int i);

    void setPasscodeValid(boolean b);

    int getHistoryCount();

    TypedSettings getConfiguration();

    SDKLoginSettingsHelper getLoginState();

    int getRemainingTries();

    void setEnabled(boolean enabled);
}
