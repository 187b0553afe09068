/*
 * Declares one query that reports whether the SDK is active.
 */
package com.lanrilor.login.ui.activity;

public interface  SdkActiveCheck {
    boolean isSdkActive();
}
