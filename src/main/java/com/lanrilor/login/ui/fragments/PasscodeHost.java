/*
 * Host contract EnterPasscodeFragment requires, extending SdkActiveCheck with a passcode-result
 * callback.
 */
package com.lanrilor.login.ui.fragments;

import com.lanrilor.login.ui.activity.SdkActiveCheck;

public interface PasscodeHost extends SdkActiveCheck {
    void onPasscodeResult(int passcodeError);
}
