package com.lanrilor.sdk.configuration;

/**
 * Managed settings stored in XML format.
 */
public interface ManagedSettings extends Settings {
}
