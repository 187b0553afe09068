package com.lanrilor.sdk;

/**
 * Result of the single sign-on session calls answered by the broker (anchor) app.
 */
public enum SsoSessionReturnCode {
    SUCCESS,
    FAIL,
    SSO_MODE_DISABLED,
    AUTH_IN_PROGRESS,
    BROKER_APP_NOT_AVAILABLE,
    BROKER_APP_NOT_ENROLLED
}
