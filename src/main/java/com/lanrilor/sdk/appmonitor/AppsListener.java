package com.lanrilor.sdk.appmonitor;

/**
 * AppsListener interface
 */

public interface AppsListener {
    /**
     * Callback which shall be posted in the context of specified handler.
     */
    void onAppsChanged();
}
