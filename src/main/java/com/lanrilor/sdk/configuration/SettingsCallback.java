package com.lanrilor.sdk.configuration;

import android.os.Bundle;

/**
 * This interface should be implemented by something that will handle
 * an update to SDK and App settings.
 */
public interface SettingsCallback
{
    /**
     * settingsKey and packageName identify which app's settings arrived.
     */
    void onSettingsReceived(Settings settings, Bundle appConfigBundle, String url, String settingsKey, String packageName);
}
