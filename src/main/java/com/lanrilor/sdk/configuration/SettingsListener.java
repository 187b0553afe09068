package com.lanrilor.sdk.configuration;

import androidx.annotation.Nullable;

import java.util.Set;

/**
 * The listener that will be informed on changes to settings.
 * <p>
 * Register the listener via {@link Settings#addListener(SettingsListener)}.
 */
public interface SettingsListener {
    /**
     * Informs the listener that settings have changed. Called on the main thread.
     *
     * @param changes                           The settings rows that have been added, changed, or removed.
     */
    void onSettingsChanged(@Nullable Set<String> changes);
}
