package com.lanrilor.sdk.configuration;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keys are addressed as a group or bundle ID plus a setting name.
 */
public interface Settings {
    /**
     * Returns the certificate bundle for the specified alias.
     *
     * @param aliasBundle the alias of the certificate bundle.
     */
    Bundle getCertificateBundle(String aliasBundle);

    /**
     * Returns the keys of all settings, each as group.key.
     *
     * @return the set of the settings keys that were found
     */
    @Deprecated
    Set<String> getKeys();

    /**
     * Adds a settings listener. The listener will be called whenever
     * loaded settings change.
     * @param listener the listener to register.
     */
    void addListener(SettingsListener listener);

    /**
     * Compares the old settings to the new settings and generates a list of keys
     * that were changed, added, or removed and sends it to the listeners.
     *
     * @param oldSettings the old map of settings
     * @param newSettings the new map of settings to compare
     */
    void notifyChanges(Map<String, String> oldSettings, Map<String, String> newSettings);

    /**
     * Removes a settings listener. The listener will no longer be
     * notified of changes to the settings.
     *
     * @param listener the listener to remove.
     */
    void removeListener(SettingsListener listener);

    /**
     * Applies and persists the settings, treating the new settings
     * XML as the canonical representation.
     *
     * @param settingsString the new settings to persist.
     */
    void applySettings(String settingsString);

    /**
     * Returns the settings as a map of keys and values.
     *
     * @return a map of keys and values for the settings.
     */
    @Deprecated
    Map<String, String> getAll();

    /**
     * Returns the attached {@link Context}
     *
     * @return The attached {@link Context}.
     */
    Context getContext();

    /**
     * Returns the stored, XML string persisted settings.
     *
     * @return the persisted settings.
     */
    String getRawSettings();

    /**
     * Returns a non-nested settings value.
     *
     * @param groupName   name of the bundle.
     * @param settingName name of the value in the bundle.
     */
    String getRawValue(String groupName, String settingName);

    /**
     * Returns the list of area entries.
     *
     * @return a list of area objects containing this setting
     */
    ArrayList<GeofenceArea> getEntries();

    /**
     * Changes the value of the setting.
     *
     * @param groupName The name of the group or bundle containing the given setting.
     * @param settingName   The name of the setting to change.
     * @param newValue      The new value of the setting.
     */
    void setValue(String groupName, String settingName, String newValue);

    /**
     * Returns the first bundle of every group, keyed by group ID.
     *
     * @return the first bundle of every group.
     */
    Map<String, Bundle> getAllBundles();

    /**
     * Retrieves the long settings value associated with the specified {bundle}.{key} or 0 if not found.
     *
     * @param bundle the bundle of the value to get.
     * @param key    the settings value id to retrieve.
     * @return the long settings value associated with the bundle and key or 0 if not found.
     */
    @Deprecated
    long getLong(String bundle, String key);

    /**
     * Clears the loaded settings and any overrides.
     */
    void reset();

    /**
     * Retrieves the string settings value associated with the specified {bundle}.{key}.
     *
     * @param bundle the bundle of the value to get.
     * @param key    the settings value id to retrieve.
     * @return the string settings value associated with the bundle and key or <code>null</code> if not found.
     */
    @Deprecated
    String getString(String bundle, String key);

    /**
     * Parses and stores the settings for future access.
     *
     * @param rawSettingsString The raw XML string to parse.
     */
    void load(String rawSettingsString);

    /**
     * Persist the settings string to the shared preference
     * @param settingString the settings to persist.
     */
    void persist(String settingString);

    /**
     * Retrieves the boolean settings value associated with the specified {bundle}.{key}.
     *
     * @param bundle the bundle of the value to get.
     * @param key    the settings value id to retrieve.
     * @return the boolean associated with the bundle and key or <code>false</code> if not found or if cannot
     *         be parsed as a boolean.
     */
    @Deprecated
    boolean getBoolean(String bundle, String key);

    /**
     * Retrieves all the bundles associated with the specified bundleId.
     *
     * @param bundleId The bundle id of the bundles to get.
     * @return the bundles or an empty list if not found.
     */
    List<Bundle> getBundleList(String bundleId);

    /**
     * Returns the number of app configuration items.
     *
     * @return the number of app configuration items.
     */
    @Deprecated
    int size();

    /**
     * Retrieves the bundle holding all entries associated with the specified bundle ID.
     *
     * @param bundleId The bundle ID of the bundle to get.
     * @return the bundle or an empty bundle if not found.
     */
    Bundle getBundles(String bundleId);

    /**
     * Retrieves the integer settings value associated with the specified {bundle}.{key}.
     *
     * @param bundle the bundle of the value to get.
     * @param key    the settings value id to retrieve.
     * @return the integer associated with the bundle and key or <code>Integer.MIN_VALUE</code> if not found or if cannot
     *         be parsed as an integer.
     */
    @Deprecated
    int getInt(String bundle, String key);

    /**
     * Retrieves the first bundle associated with a group that has the same bundle ID.
     * <p>
     * <p>The group is akin to a display set where multiple settings sets might
     * have the same bundle name.
     * </p>
     *
     * @param groupName the group name associated the settings to get.
     * @return the first bundle found for a display set.
     */
    Bundle getFirstBundle(String groupName);
}
