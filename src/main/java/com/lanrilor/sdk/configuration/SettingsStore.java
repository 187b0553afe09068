package com.lanrilor.sdk.configuration;

/**
 * Stores settings from the additional settings api.
 */
public interface SettingsStore extends ManagedSettings {
}
