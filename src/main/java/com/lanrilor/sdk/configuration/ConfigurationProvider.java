package com.lanrilor.sdk.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An interface that allows clients or third party applications to provide their own settings.
 * Settings can be extended or overridden by providing your own configuration provider.
 */
public interface ConfigurationProvider {
    /**
     * Version identifiers shared by providers.
     */
    String VERSION_21 = "21";
    String VERSION_22 = "22";


    /**
     * Gets the settings config type, such as VERSION_21.
     *
     * @return the settings config type.
     */
    @NonNull
    public String getConfigType();

    /**
     * Gets the org group ID.
     *
     * @return the org group ID.
     */
    @Nullable
    public String getGroupId();

    /**
     * Gets the settings endpoint path.
     *
     * @return the settings endpoint path.
     */
    @Nullable
    public String getSettingsEndpointPath();

    /**
     * Gets the delegate to notify when settings are received.
     *
     * @return the delegate to be notified if new settings are received.
     */
    @NonNull
    public SettingsCallback getHandler();

    /**
     * Returns true if the app is enrolled
     *
     * @return true if the app is enrolled
     */
    public boolean isEnrolled();

    /**
     * Returns the optional customized configuration settings for the SDK.
     */
    @Nullable
    public ConfigurationFlags getFlags();

}
