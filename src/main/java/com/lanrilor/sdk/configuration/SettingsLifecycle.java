package com.lanrilor.sdk.configuration;

/**
 * Represents a managed component whose lifecycle is managed via {@link #setEnabled(boolean)},
 * {@link #start()} and {@link #stop()}.
 */
public interface SettingsLifecycle {
    /**
     * Starts managing the resource.
     */
    void start();

    /**
     * Stops managing the resource.
     */
    void stop();

    /**
     * Enables or disables the component.
     */
    void setEnabled(boolean enabled);
}
