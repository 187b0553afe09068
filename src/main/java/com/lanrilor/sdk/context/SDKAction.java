package com.lanrilor.sdk.context;

/**
 * Actions published through SDKStateManager.publishAction to the registered ActionListeners.
 */
public enum SDKAction {
    APP_START,
    AUTHENTICATION_SUCCESS,
    ERROR,
    SDK_RESET
}
