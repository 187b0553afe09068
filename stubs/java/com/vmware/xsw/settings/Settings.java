/*
 * Stand-in for the settings_jni native library (the settings system's Java binding, not served by
 * any registry). The native settings system routes each keypath to the providers configured for
 * its longest matching path; this Java replacement does the same in memory. The providers the
 * native side registers itself (override attributes, supercollider, operational data) are kept
 * as in-memory stores, and every request completes before its callback returns.
 */
package com.vmware.xsw.settings;

import com.vmware.xsw.settings.providers.MemoryProvider;
import com.vmware.xsw.settings.providers.Provider;
import com.vmware.xsw.settings.providers.RequestContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Settings {

    private static final String DOMAIN = "com.vmware.xsw.settings";
    private static final int ERROR_NO_PROVIDER = 1;
    private static final int ERROR_NOT_FOUND = 2;
    private static final int ERROR_UNKNOWN_PROVIDER = 3;

    private static final Map<String, Settings> BY_NAME = new HashMap<>();

    private final Map<String, Provider> attached = new HashMap<>();
    private final Map<String, List<String>> configured = new HashMap<>();

    protected Settings() {
    }

    public static synchronized Settings getByName(String name) {
        Settings settings = BY_NAME.get(name);
        if (settings == null) {
            settings = new Settings();
            BY_NAME.put(name, settings);
        }
        return settings;
    }

    public synchronized void attach(String key, Provider provider) {
        attached.put(key, provider);
    }

    /** Attaches one of the providers the native library registers by name. */
    public synchronized void attachFromRegister(String key, String registeredName) {
        if (!registeredName.startsWith("com.vmware.settings.providers.")) {
            throw new IllegalArgumentException("No registered provider " + registeredName);
        }
        attached.put(key, new MemoryProvider());
    }

    public synchronized void configure(String path, List<String> providerKeys) {
        configured.put(path, new ArrayList<>(providerKeys));
        for (String key : providerKeys) {
            Provider provider = attached.get(key);
            if (provider != null) {
                provider.configured(new RequestContext(this, "configure", path, path, null, ValueType.NIL));
            }
        }
    }

    private static final class Outcome {
        Value value;
        ASMError error;
    }

    private synchronized Outcome run(String command, String keypath, Value value, ValueType expected) {
        Outcome outcome = new Outcome();
        String schema = null;
        for (String path : configured.keySet()) {
            if ((keypath.equals(path) || keypath.startsWith(path + "."))
                    && (schema == null || path.length() > schema.length())) {
                schema = path;
            }
        }
        if (schema == null) {
            outcome.error = new ASMError(ERROR_NO_PROVIDER, DOMAIN, "No provider for " + keypath);
            return outcome;
        }
        boolean isSet = "set".equals(command);
        for (String key : configured.get(schema)) {
            Provider provider = attached.get(key);
            if (provider == null) {
                outcome.error = new ASMError(ERROR_UNKNOWN_PROVIDER, DOMAIN, "Provider " + key + " not attached");
                return outcome;
            }
            RequestContext context = new RequestContext(this, command, keypath, schema, value, expected);
            switch (command) {
                case "get": provider.get(context); break;
                case "set": provider.set(context); break;
                case "remove": provider.remove(context); break;
                case "exists": provider.exists(context); break;
                case "count": provider.count(context); break;
                default: provider.custom(context); break;
            }
            if (context.hasError()) {
                outcome.error = context.getError();
                return outcome;
            }
            // A set goes to every provider of the path; any other request ends at the first
            // provider that answers.
            if (!isSet && context.getResultState() == ResultState.MODIFIED) {
                outcome.value = context.getResult();
                return outcome;
            }
        }
        return outcome;
    }

    private Outcome get(String keypath, ValueType type) {
        Outcome outcome = run("get", keypath, null, type);
        if (outcome.error == null && outcome.value == null) {
            outcome.error = new ASMError(ERROR_NOT_FOUND, DOMAIN, "No value for " + keypath);
        }
        return outcome;
    }

    private ASMError set(String keypath, Value value) {
        return run("set", keypath, value, value.getType()).error;
    }

    public void setString(String keypath, String value) {
        set(keypath, Value.createWithString(value));
    }

    public void setBoolean(String keypath, boolean value) {
        set(keypath, Value.createWithBool(value));
    }

    public Value custom(String command, String keypath, Value argument) {
        return run(command, keypath, argument, argument == null ? ValueType.NIL : argument.getType()).value;
    }

    public void countWithCallback(String keypath, CountCallback callback) {
        Outcome o = run("count", keypath, null, ValueType.INT);
        callback.onCountComplete(keypath, o.value == null ? 0 : o.value.getInt(), o.error);
    }

    public void customWithCallback(String command, String keypath, Value argument, CustomCallback callback) {
        Outcome o = run(command, keypath, argument, argument == null ? ValueType.NIL : argument.getType());
        callback.onCustomComplete(keypath, o.value, o.error);
    }

    public void existsWithCallback(String keypath, ExistsCallback callback) {
        Outcome o = run("exists", keypath, null, ValueType.BOOLEAN);
        callback.onExistsComplete(keypath, o.value != null && o.value.getBoolean(), o.error);
    }

    public void getBooleanWithCallback(String keypath, boolean defaultValue, GetBoolCallback callback) {
        Outcome o = get(keypath, ValueType.BOOLEAN);
        callback.onGetComplete(keypath, o.value == null ? defaultValue : o.value.getBoolean(), o.error);
    }

    public void getDataWithCallback(String keypath, GetDataCallback callback) {
        Outcome o = get(keypath, ValueType.BLOB);
        callback.onGetComplete(keypath, o.value == null ? new byte[0] : o.value.getBlob(), o.error);
    }

    public void getDoubleWithCallback(String keypath, double defaultValue, GetDoubleCallback callback) {
        Outcome o = get(keypath, ValueType.DOUBLE);
        callback.onGetComplete(keypath, o.value == null ? defaultValue : o.value.getDouble(), o.error);
    }

    public void getFloatWithCallback(String keypath, float defaultValue, GetFloatCallback callback) {
        Outcome o = get(keypath, ValueType.FLOAT);
        callback.onGetComplete(keypath, o.value == null ? defaultValue : o.value.getFloat(), o.error);
    }

    public void getIntWithCallback(String keypath, int defaultValue, GetIntCallback callback) {
        Outcome o = get(keypath, ValueType.INT);
        callback.onGetComplete(keypath, o.value == null ? defaultValue : o.value.getInt(), o.error);
    }

    public void getStringWithCallback(String keypath, String defaultValue, GetStringCallback callback) {
        Outcome o = get(keypath, ValueType.STRING);
        callback.onGetComplete(keypath, o.value == null ? defaultValue : o.value.getString(), o.error);
    }

    public void removeWithCallback(String keypath, RemoveCallback callback) {
        callback.onRemoveComplete(keypath, run("remove", keypath, null, ValueType.NIL).error);
    }

    public void setBooleanWithCallback(String keypath, boolean value, SetCallback callback) {
        callback.onSetComplete(keypath, set(keypath, Value.createWithBool(value)));
    }

    public void setDataWithCallback(String keypath, byte[] value, SetCallback callback) {
        callback.onSetComplete(keypath, set(keypath, Value.createWithBlob(value)));
    }

    public void setDoubleWithCallback(String keypath, double value, SetCallback callback) {
        callback.onSetComplete(keypath, set(keypath, Value.createWithDouble(value)));
    }

    public void setFloatWithCallback(String keypath, float value, SetCallback callback) {
        callback.onSetComplete(keypath, set(keypath, Value.createWithFloat(value)));
    }

    public void setIntWithCallback(String keypath, int value, SetCallback callback) {
        callback.onSetComplete(keypath, set(keypath, Value.createWithInt(value)));
    }

    public void setStringWithCallback(String keypath, String value, SetCallback callback) {
        callback.onSetComplete(keypath, set(keypath, Value.createWithString(value)));
    }
}
