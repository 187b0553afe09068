/*
 * Adds message display and retry to the session callbacks.
 */
package com.lanrilor.login.ui.view;

public interface PasscodeView extends SessionCallbacks
{
    void showMessage(String message);
    void onRetry();
}
