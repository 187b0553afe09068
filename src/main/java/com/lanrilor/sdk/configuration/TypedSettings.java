package com.lanrilor.sdk.configuration;

/**
 * Typed settings are settings with statically specified types.
 */
public interface TypedSettings extends ManagedSettings {
    /**
     * Gets a value for the specified property having the specified default value if not found. The type of
     * the returned value is the same type as <code>defaultValue</code>.
     *
     * @param name name of the property.
     * @param defaultValue default value to return when the property is not found.
     * @param <T> the type of the default value.
     * @return the value associates with the specified property name or the default
     * value if the property is not found
     */
    <T> T getOrDefault(String name, T defaultValue);
}
