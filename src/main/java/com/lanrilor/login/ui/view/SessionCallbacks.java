/*
 * Callbacks for session outcomes: the session cleared with a reason code, authentication
 * succeeded, or a username and password were supplied.
 */
package com.lanrilor.login.ui.view;

import com.lanrilor.sdk.shareddevice.ClearReasonCode;

public interface SessionCallbacks
{
    void onSessionCleared(ClearReasonCode disabledClear);

    void onAuthenticationSuccess();

    void onCredentials(String username, String password);
}
