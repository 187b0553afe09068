/*
 * Declares screen calls to show text, map codes to messages, and change, reset, verify or check
 * passcodes.
 */
package com.lanrilor.login.ui.view;

public interface LoginScreen extends BaseView, SessionCallbacks
{
    void setPasscodeText(String text);
    String getMessage(int code);
    int changePasscode(char[] old, char[] newPassword);
    void resetPasscode();
    int verifyPasscode(char[] passcode);
    int checkPasscode(char[] passcode);
    int getPolicyMode();
    int getRetryCount();
}
