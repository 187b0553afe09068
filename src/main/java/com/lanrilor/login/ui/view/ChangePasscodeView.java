/*
 * Adds to the passcode view progress, cancel, hint, last-attempt reminder and validity-check
 * operations.
 */
package com.lanrilor.login.ui.view;

public interface ChangePasscodeView extends PasscodeView
{
    void showProgressDialog(int messageResId);
    void showCancel();
    void showHint(String hint);
    void onLastAttemptReminder();
    boolean isPasscodeValid();
}
