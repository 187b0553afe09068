package com.lanrilor.sdk.configuration;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import app.profile.settings.ProfileBundleParser;

import com.lanrilor.sdk.context.SDKAction;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.state.ActionListener;
import com.lanrilor.util.LanriLorLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.xml.sax.SAXException;

/**
 * Basic implementation of Settings.  Contains code common to all Settings implementations.
 */
public abstract class BaseSettings implements Settings, ActionListener {
    /**
     * A placeholder value, since the listener map is used only as a weak set.
     */
    private static final Object SENTINEL = new Object();

    /**
     * A default handler that is used if the application does not provide its own.
     */
    private static SettingsCallback defaultHandler = new DefaultSettingsHandler();

    /**
     * This is the full raw sdk settings XML string.
     */
    private String settingsString;

    /**
     * Set of key=property mappings for the app settings.  As overrides are added via
     * setValue, they're added to this map (replacing any like-named keys if needed).
     */
    private final LinkedHashMap<String, Map<String, String>> sections = new LinkedHashMap<>();

    /**
     * A map of listeners to notify about changes in the settings.
     */
    private final WeakHashMap<SettingsListener, Object> listeners = new WeakHashMap<>();

    /**
     * The context to load the settings against.
     */
    protected final Context appContext;

    /**
     * Parser to pull in our settings.
     */
    private SettingsParser parser;


    /**
     * Default constructor.
     */
    @VisibleForTesting
    protected BaseSettings() {
        appContext = SDKContextHolder.getInstance().getContext();
        // Registering here means an SDK_RESET action clears these settings.
        SDKContextHolder.getInstance().getStateManager().registerListener(this);
    }

    /**
     * Instantiates a {@link BaseSettings} against the specified {@link Context}
     *
     * @param aContext The {@link Context} to instantiate against.
     */
    public BaseSettings(Context aContext) {
        appContext = aContext.getApplicationContext();
        SDKContextHolder.getInstance().getStateManager().registerListener(this);
    }


    /**
     * Checks for any modified settings that may override a specific bundle.
     *
     * @param bundleId    The bundle to check.
     * @param oldSettings The settings to modify with the overrides.
     * @return An overriden version of the provided settings.  If there were no overrides, the
     * incoming settings are returned.
     */
    private Bundle mergeOverrides(String bundleId, Bundle oldSettings) {
        // Override values are plain strings and replace parsed values with the same key.
        Map<String, String> entry = sections.get(bundleId);

        if (entry != null) {
            // A copy, so the parsed bundle keeps its original values.
            Bundle newSettings = new Bundle(oldSettings);

            // Replace settings with any values in the entry
            for (Map.Entry<String, String> nextOverride : entry.entrySet()) {
                newSettings.putString(nextOverride.getKey(), nextOverride.getValue());
            }

            return newSettings;
        }

        return oldSettings;
    }

    /**
     * Informs listeners that settings have been modified.
     *
     * @param listeners The set of listners to inform.
     * @param changes   A set of changes.
     */
    private void notifyListeners(final Set<SettingsListener> listeners, final Set<String> changes) {
        // Notify listeners on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The set is the caller's private copy, so listeners can add or remove listeners
            // while being notified.
            for (SettingsListener next : listeners) {
                if (next != null) {
                    next.onSettingsChanged(changes);
                }
            }
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            // Called again on the main thread, where the first branch runs.
            handler.post(() -> notifyListenersDeferred(listeners, changes));
        }

    }

    /**
     * Sets the default handler for callbacks to handle settings.
     *
     * @param handler The default settings handler.
     */
    public static void setDefaultHandler(SettingsCallback handler) {
        BaseSettings.defaultHandler = handler;
    }

    /**
     * Gets the handler to handle settings callbacks.
     *
     * @return the settings handler.
     */
    private SettingsCallback getHandler() {
        SettingsCallback callback;

        if (appContext instanceof ConfigurationProvider) {
            callback = ((ConfigurationProvider) appContext).getHandler();
        } else {
            callback = defaultHandler;
        }

        // Never null; a fresh default handler is used if the chosen one is null.
        return callback == null ? new DefaultSettingsHandler() : callback;
    }


    private void notifyListenersDeferred(Set listenersSet, Set settingsRowsSet) {
        notifyListeners(listenersSet, settingsRowsSet);
    }


    @Override
    public Bundle getCertificateBundle(String alias) {
        Bundle result;
        try {
            if (parser != null) {
                result = parser.getEntryBundle(alias);
            } else {
                result = Bundle.EMPTY;
            }
        } catch (SAXException e) {
            // A parse failure is rethrown unchecked, like the other parser reads.
            throw new IllegalStateException("could not parse sdk settings", e);
        }
        return result;
    }

    @Override
    public synchronized void addListener(SettingsListener listener) {
        listeners.put(listener, SENTINEL);
    }

    @Override
    public void notifyChanges(Map<String, String> oldSettings, Map<String, String> newSettings) {
        // Nothing is compared when no listener is registered.
        if (!listeners.keySet().isEmpty()) {
            Set<String> settingsChanges = new HashSet<>();

            for (Map.Entry<String, String> nextNewSetting : newSettings.entrySet()) {
                String newSettingKey = nextNewSetting.getKey();
                String newSettingVal = nextNewSetting.getValue();

                // Compare new setting with old value
                if (!oldSettings.containsKey(newSettingKey) ||
                        !oldSettings.get(newSettingKey).equals(newSettingVal)) {
                    settingsChanges.add(newSettingKey);
                }

                // Remove nodes we've already seen, so we can see which rows were removed
                oldSettings.remove(newSettingKey);
            }

            // Any additional rows were deleted
            if (!oldSettings.isEmpty()) {
                settingsChanges.addAll(oldSettings.keySet());
            }

            if (!settingsChanges.isEmpty()) {
                final Set<SettingsListener> listenersCopy;
                synchronized (this) {
                    listenersCopy = new HashSet<>(listeners.keySet());
                }
                notifyListeners(listenersCopy, settingsChanges);
            }
        }
    }

    @Override
    public synchronized void removeListener(SettingsListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void applySettings(String settings) {
        // Loaded before persisting; if parsing throws, nothing is persisted.
        load(settings);
        persist(settings);
    }

    @Override
    public Set<String> getKeys() {
        Set<String> result = new LinkedHashSet<>();
        for (Map.Entry<String, Bundle> entry : getAllBundles().entrySet()) {
            String group = entry.getKey();
            Bundle bundle = entry.getValue();
            for (String setting : bundle.keySet()) {
                // Keys take the form group.key, for example "app.timeout".
                result.add(group + "." + setting);
            }
        }

        return result;
    }

    @Override
    public Map<String, String> getAll() {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, Bundle> groupEntry : getAllBundles().entrySet()) {
            String group = groupEntry.getKey();
            Bundle bundle = groupEntry.getValue();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Any value is turned into a string; a nested bundle or null becomes its text
                // form.
                result.put(group + "." + key, "" + value);
            }
        }

        return result;
    }

    @Override
    public Context getContext() {
        return appContext;
    }

    @Override
    public String getRawSettings() {
        return settingsString;
    }

    @Override
    public void setValue(String group, String key, String value) {
        // Overrides live apart from the parsed XML; they last through load() but are cleared by
        // reset().
        Map<String, String> section = sections.get(group);
        if (section == null) {
            section = new LinkedHashMap<>();
            sections.put(group, section);
        }

        section.put(key, value);
    }

    @Override
    public Map<String, Bundle> getAllBundles() {
        Map<String, Bundle> result = Collections.emptyMap();
        try {
            if (parser != null) {
                Set<String> groupIds = parser.getGroupIds();
                result = new LinkedHashMap<>(groupIds.size());
                for (String groupId : groupIds) {
                    result.put(groupId, getFirstBundle(groupId));
                }
            }

        } catch (SAXException e) {
            throw new IllegalStateException("could not parse sdk settings", e);
        }
        return result;
    }

    @Override
    public long getLong(String bundleId, String settingId) {

        // A missing, empty or unparseable value gives 0.
        long result = 0;
        final String settingAsLongAsString = getString(bundleId, settingId);
        try {
            if (!TextUtils.isEmpty(settingAsLongAsString)) {
                result = Long.parseLong(settingAsLongAsString);
            }
        } catch (NumberFormatException e) {
            LanriLorLog.error("SDKConfiguration: the value is " + bundleId + "." + settingId + " is null or not long formatted returning 0");
        }
        return result;
    }

    @Override
    public void reset() {
        // Listeners are not told about a reset.
        settingsString = "";
        sections.clear();
        parser = null;
    }

    @Override
    public void onAction(@NonNull SDKAction action, @Nullable Map<String, Object> properties) {
        switch (action) {
            case SDK_RESET:
                reset();
                //fall through
            default:
                //No-Op
        }
    }

    @Override
    public String getString(String bundleId, String settingId) {
        final Bundle bundleToRead = getFirstBundle(bundleId);
        // Null when the group or key is missing, because an empty bundle is read.
        return bundleToRead.getString(settingId);
    }

    /**
     * Parses and stores the settings for future access.
     *
     * @param rawSettingsString The raw XML string to parse.
     */
    @Override
    public synchronized void load(final String rawSettingsString) {

        // Empty input or the fetch-failure marker leaves the current settings as they are.
        if (TextUtils.isEmpty(rawSettingsString) ||
                "Unable to fetch settings".equalsIgnoreCase(rawSettingsString)) { // ignore when fetching settings fails and doesn't return valid XML
            return;
        }

        settingsString = rawSettingsString;
        // Read before the new parser replaces the old one, so the diff is against the previous
        // settings.
        final Map<String, String> oldSettings = getAll();
        parser = new SettingsParser(appContext, rawSettingsString);

        try {
            parser.parse();
        } catch (SAXException e) {
            // On failure the previous settings are lost as well, not restored.
            settingsString = "";
            parser = null;
            throw new IllegalStateException("could not parse sdk settings", e);
        }

        notifyChanges(oldSettings, getAll());
    }

    @Override
    public boolean getBoolean(String bundleId, String settingId) {
        // Anything except a case-insensitive "true", including null, gives false.
        return Boolean.parseBoolean(getString(bundleId, settingId));
    }

    @Override
    public List<Bundle> getBundleList(String bundleId) {
        List<Bundle> result = new ArrayList<>();
        try {
            if (parser != null) {
                List<Bundle> bundles = parser.getGroupBundleList(bundleId);
                if (bundles != null) {
                    for (Bundle next : bundles) {
                        // Apply any overrides for the bundle
                        result.add(mergeOverrides(bundleId, next));
                    }
                }
            }
        } catch (SAXException e) {
            throw new IllegalStateException("could not parse sdk settings", e);
        }
        return result;
    }

    @Override
    public int size() {
        return getKeys().size();
    }

    @Override
    public Bundle getBundles(String bundleId) {
        Bundle result;

        try {
            if (parser != null) {
                result = parser.getGroupBundle(bundleId);
                // Apply any overrides for the bundle
                for (String key : result.keySet()) {
                    Bundle newValue = mergeOverrides(bundleId, result.getBundle(key));

                    // Apply overrides
                    result.putBundle(key, newValue);
                }
            } else {
                result = Bundle.EMPTY;
            }
        } catch (SAXException e) {
            throw new IllegalStateException("could not parse sdk settings", e);
        }
        return result;
    }

    @Override
    public String toString() {
        if (parser != null) {
            Map<String, String> allKeyVal = getAll();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> next : allKeyVal.entrySet()) {
                sb.append(next.getKey()).append(" : ").append(next.getValue()).append("\n");
            }
            return sb.toString();
        } else return "The map is empty.";
    }

    @Override
    public int getInt(String bundleId, String settingId) {
        // A missing or unparseable value gives Integer.MIN_VALUE, not the -1 the log message says.
        int result = Integer.MIN_VALUE;
        final String settingAsInteger = getString(bundleId, settingId);

        try {
            if (!TextUtils.isEmpty(settingAsInteger)) {
                result = Integer.parseInt(settingAsInteger);
            }
        } catch (NumberFormatException e) {
            LanriLorLog.error("SDKConfiguration: the value is " + bundleId + "." + settingId + " is null or not integer formatted returning -1");
        }
        return result;
    }

    @Override
    public Bundle getFirstBundle(String groupName) {
        final Bundle settings = getBundles(groupName);
        final Bundle result;
        if (!settings.isEmpty()) {
            // Takes the first key in the bundle's key order.
            List<String> keys = new ArrayList<>(settings.keySet());
            result = settings.getBundle(keys.get(0));
        } else {
            result = settings;
        }
        return result;
    }

    class SettingsParser extends ProfileBundleParser {
        private final SettingsCallback handler;

        SettingsParser(Context context, String data) {
            super(context, data);
            // Chosen once when the parser is created, from the provider context or the static
            // default.
            handler = BaseSettings.this.getHandler();
        }

        @Override
        protected void applyAttribute(Bundle settings, String attributeName, String key, String value) {
            // Lets the handler resolve special attributes such as device ID or certificate alias
            // while parsing.
            handler.onSettingsReceived(BaseSettings.this, settings, attributeName, key, value);
        }
    }
}
